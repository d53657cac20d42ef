// Stands in for the Pixabay, OpenClipart and Unsplash APIs, the app maker's cache server and the
// image hosts: one in-process HTTP server on 127.0.0.1 that answers from the image records in
// images.tsv (searching, paging, rate limits, error bodies), generates the images, and keeps the
// cache server's entries in memory. JDK only.
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

public final class ReplacementServer {

    static final String CACHE_PATH = "/freepics_cache/cache_v1.php";
    static final String IMAGE_CACHE_PATH = "/image_cache/cache_v1.php";
    /** Keys the cache server uses when the app leaves key / client_id empty. */
    static final String CACHE_PIXABAY_KEY = "replacement-cache-key";
    static final String CACHE_UNSPLASH_CLIENT = "replacement-cache-client";
    static final int PIXABAY_LIMIT = 100;      // requests per key per 60 s
    static final int UNSPLASH_LIMIT = 5000;    // requests per client per hour
    static final long CACHE_MAX_AGE = 86400;   // s
    static final Pattern USER_PHOTOS = Pattern.compile("^/users/([^/]+)/photos/?$");
    static final String PAGE_ERROR = "[ERROR 400] \"page\" is out of valid range.";

    static final class Rec {
        String id, source, title, user, colour;
        List<String> tags;
        int width, height, likes, downloads, favorites;
        boolean editorsChoice, illustration;
    }

    static final class Resp {
        final int code;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Resp(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    static final class Cached {
        final String json;
        final long timestamp;
        final Map<String, String> rateLimit;

        Cached(String json, long timestamp, Map<String, String> rateLimit) {
            this.json = json;
            this.timestamp = timestamp;
            this.rateLimit = rateLimit;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final List<Rec> records;
    private final List<String> served = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Cached> cache = new ConcurrentHashMap<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final Map<String, long[]> rateWindows = new HashMap<>();

    private ReplacementServer(List<Rec> records) throws IOException {
        this.records = records;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::exchange);
    }

    public static ReplacementServer start() {
        System.setProperty("java.awt.headless", "true");
        try {
            final ReplacementServer server = new ReplacementServer(loadRecords());
            // The dispatcher thread takes its daemon flag from the thread that starts it.
            Thread starter = new Thread(server.http::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            return server;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("replacement server did not start", e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void pointAppAtThis() {
        String hostPort = "127.0.0.1:" + http.getAddress().getPort();
        biz.lanverel.openimagegallery.AppConfig.pixabayApiUrl = baseUrl();
        biz.lanverel.openimagegallery.AppConfig.openClipartApiUrl = baseUrl();
        biz.lanverel.openimagegallery.AppConfig.unsplashApiUrl = baseUrl();
        biz.lanverel.openimagegallery.AppConfig.cacheServerUrl = "http://" + hostPort;
        biz.lanverel.openimagegallery.AppConfig.imageCacheHost = hostPort;
        biz.lanverel.openimagegallery.AppConfig.imageServerHost = hostPort;
    }

    /** Path and query (as sent) of every request served, in order. */
    public List<String> requests() {
        synchronized (served) {
            return new ArrayList<>(served);
        }
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // ---------------------------------------------------------------- HTTP

    private void exchange(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            served.add(uri.getRawQuery() == null ? uri.getRawPath() : uri.getRawPath() + "?" + uri.getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String path = uri.getPath();
            Map<String, String> query = params(uri.getRawQuery());
            Resp resp;
            if (CACHE_PATH.equals(path) && "POST".equals(ex.getRequestMethod())) {
                // The app always sends "Authorization: Basic ..."; a request without it is served too.
                resp = cacheServer(new String(body, StandardCharsets.UTF_8));
            } else if (CACHE_PATH.equals(path) || IMAGE_CACHE_PATH.equals(path)) {
                resp = cachedImage(query);
            } else {
                resp = dispatch(path, query);
            }
            for (Map.Entry<String, String> h : resp.headers.entrySet()) {
                ex.getResponseHeaders().set(h.getKey(), h.getValue());
            }
            ex.getResponseHeaders().set("Content-Type", resp.type);
            ex.sendResponseHeaders(resp.code, resp.body.length == 0 ? -1 : resp.body.length);
            if (resp.body.length > 0) {
                OutputStream out = ex.getResponseBody();
                out.write(resp.body);
                out.close();
            }
        } catch (RuntimeException e) {
            byte[] msg = ("server error: " + e).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, msg.length);
            ex.getResponseBody().write(msg);
        } finally {
            ex.close();
        }
    }

    /** The API and image part; the cache server calls it directly for the URLs it is asked for. */
    Resp dispatch(String path, Map<String, String> q) {
        if (path.startsWith("/img/")) return image(path);
        String p = path.endsWith("/") ? path : path + "/";
        if (p.equals("/api/")) return pixabay(q);
        if (p.equals("/search/json/")) return openClipart(q);
        if (p.equals("/photos/")) return unsplash(q, null, false);
        if (p.equals("/search/photos/")) return unsplash(q, null, true);
        Matcher m = USER_PHOTOS.matcher(path);
        if (m.matches()) return unsplash(q, m.group(1), false);
        return text(404, "Not found");
    }

    // ---------------------------------------------------------------- Pixabay

    private Resp pixabay(Map<String, String> q) {
        String key = q.get("key");
        // Any non-empty key except "bad" is accepted, while Pixabay rejects keys it does not know.
        if (key == null || key.isEmpty() || key.equals("bad")) return text(400, "[ERROR 400] Invalid or missing API key");
        long[] rl = countRequest("pixabay:" + key, PIXABAY_LIMIT, 60);
        Map<String, String> rate = new LinkedHashMap<>();
        rate.put("X-RateLimit-Limit", Long.toString(rl[0]));
        rate.put("X-RateLimit-Remaining", Long.toString(rl[1]));
        rate.put("X-RateLimit-Reset", Long.toString(rl[2]));
        if (rl[3] != 0) return withHeaders(text(429, "[ERROR 429] Too Many Requests"), rate);

        Integer page = intParam(q, "page", 1);
        Integer perPage = intParam(q, "per_page", 20);
        if (perPage == null || perPage < 3 || perPage > 200) return withHeaders(text(400, "[ERROR 400] \"per_page\" is out of valid range."), rate);
        if (page == null || page < 1) return withHeaders(text(400, PAGE_ERROR), rate);

        // Only editors_choice, id and q narrow the results; other Pixabay parameters such as
        // image_type, orientation, category or safesearch are ignored here, though the API applies
        // them.
        boolean editorsChoice = "true".equals(q.get("editors_choice"));
        String id = q.get("id");
        List<Rec> found = new ArrayList<>();
        for (Rec r : bySource("pixabay")) {
            if (editorsChoice && !r.editorsChoice) continue;
            if (id != null && !id.isEmpty() ? !r.id.equals(id) : !matches(r, q.get("q"), false)) continue;
            found.add(r);
        }
        // The order parameter is ignored and hits always come most-downloaded first; Pixabay also
        // offers order=latest.
        found.sort(Comparator.comparingInt((Rec r) -> r.downloads).reversed()); // order=popular
        int totalHits = Math.min(found.size(), 500);
        if (page > 1 && (long) (page - 1) * perPage >= totalHits) return withHeaders(text(400, PAGE_ERROR), rate);

        List<Object> hits = new ArrayList<>();
        for (Rec r : slice(found.subList(0, totalHits), page, perPage)) {
            int[] preview = size(r, "150"), web = size(r, "640");
            // views and comments are derived from the counts, e.g. 300 downloads and 24 likes give
            // 1224 views and 2 comments, userImageURL is always empty and pageURL points at a path
            // this server answers with 404; Pixabay reports real figures and links its own pages.
            hits.add(Json.obj("id", Integer.parseInt(r.id),
                    "pageURL", baseUrl() + "web/pixabay/photos/" + slug(r) + "-" + r.id + "/",
                    "type", r.illustration ? "illustration" : "photo",
                    "tags", String.join(", ", r.tags),
                    "previewURL", imageUrl(r, "150"), "previewWidth", preview[0], "previewHeight", preview[1],
                    "webformatURL", imageUrl(r, "640"), "webformatWidth", web[0], "webformatHeight", web[1],
                    "largeImageURL", imageUrl(r, "1280"),
                    "imageWidth", r.width, "imageHeight", r.height,
                    "views", r.downloads * 4 + r.likes, "downloads", r.downloads, "favorites", r.favorites,
                    "likes", r.likes, "comments", r.likes / 12,
                    "user_id", userId(r.user), "user", r.user, "userImageURL", ""));
        }
        return withHeaders(json(200, Json.obj("total", found.size(), "totalHits", totalHits, "total_hits", totalHits, "hits", hits)), rate);
    }

    // ---------------------------------------------------------------- OpenClipart

    private Resp openClipart(Map<String, String> q) {
        String query = q.get("query") == null ? "" : q.get("query").trim();
        Integer amount = intParam(q, "amount", 10);
        Integer page = intParam(q, "page", 1);
        if (amount == null || amount < 1) amount = 10;
        if (page == null || page < 1) page = 1;
        boolean editorsChoice = query.equalsIgnoreCase("gdj");
        List<Rec> found = new ArrayList<>();
        for (Rec r : bySource("openclipart")) {
            if (editorsChoice ? r.editorsChoice : matches(r, query, true)) found.add(r);
        }
        List<Object> payload = new ArrayList<>();
        for (Rec r : slice(found, page, amount)) {
            int id = Integer.parseInt(r.id);
            int[] thumb = size(r, "250"), full = size(r, "800");
            // created is derived from the id, e.g. id 25 gives 2019-02-26 12:00:00, and
            // description repeats the title; OpenClipart returns the actual upload date and the
            // uploader's description.
            payload.add(Json.obj("id", id, "title", r.title, "description", r.title, "uploader", r.user,
                    "created", String.format("2019-%02d-%02d 12:00:00", 1 + id % 12, 1 + id % 28),
                    "svg", Json.obj("url", baseUrl() + "img/openclipart/" + r.id + ".svg",
                            "png_thumb", imageUrl(r, "250"), "png_full_lossy", imageUrl(r, "800"),
                            "png2400px", imageUrl(r, "2400")),
                    "svg_filesize", svg(r).length,
                    "dimensions", Json.obj("png_thumb", Json.obj("width", thumb[0], "height", thumb[1]),
                            "png_full_lossy", Json.obj("width", full[0], "height", full[1])),
                    "detail_link", baseUrl() + "web/openclipart/detail/" + r.id + "/" + slug(r),
                    "tags_array", r.tags, "tags", String.join(", ", r.tags),
                    "downloaded_by", r.downloads, "total_favorites", r.favorites));
        }
        return json(200, Json.obj("msg", "success",
                "info", Json.obj("results", found.size(), "pages", (found.size() + amount - 1) / amount, "current_page", page),
                "payload", payload));
    }

    // ---------------------------------------------------------------- Unsplash

    private Resp unsplash(Map<String, String> q, String user, boolean search) {
        String client = q.get("client_id");
        // Any non-empty client_id except "bad" is accepted, while Unsplash answers unknown access
        // keys with this 401.
        if (client == null || client.isEmpty() || client.equals("bad")) {
            return json(401, Json.obj("errors", Collections.singletonList("OAuth error: The access token is invalid")));
        }
        long[] rl = countRequest("unsplash:" + client, UNSPLASH_LIMIT, 3600);
        Map<String, String> rate = new LinkedHashMap<>();   // Unsplash sends no reset header
        rate.put("X-Ratelimit-Limit", Long.toString(rl[0]));
        rate.put("X-Ratelimit-Remaining", Long.toString(rl[1]));
        if (rl[3] != 0) return withHeaders(text(403, "Rate Limit Exceeded"), rate);

        Integer page = intParam(q, "page", 1), perPage = intParam(q, "per_page", 10);
        if (page == null || page < 1) page = 1;
        if (perPage == null || perPage < 1) perPage = 10;
        perPage = Math.min(perPage, 30);   // the API serves at most 30 per page
        String query = q.get("query");
        if (search && (query == null || query.trim().isEmpty())) {
            return withHeaders(json(400, Json.obj("errors", Collections.singletonList("query is missing"))), rate);
        }
        List<Rec> found = new ArrayList<>();
        for (Rec r : bySource("unsplash")) {
            if (user != null ? r.user.equalsIgnoreCase(user) : !search || matches(r, query, true)) found.add(r);
        }
        if (user != null && found.isEmpty()) {
            return withHeaders(json(404, Json.obj("errors", Collections.singletonList("Couldn't find User"))), rate);
        }
        // Only order_by=popular reorders, by likes; latest and oldest, which Unsplash sorts by
        // date, keep the order of images.tsv here.
        if (user == null && !search && "popular".equals(q.get("order_by"))) {
            found.sort(Comparator.comparingInt((Rec r) -> r.likes).reversed());
        }
        List<Object> photos = new ArrayList<>();
        for (Rec r : slice(found, page, perPage)) photos.add(photo(r));
        if (!search) return withHeaders(json(200, photos), rate);
        return withHeaders(json(200, Json.obj("total", found.size(), "total_pages", (found.size() + perPage - 1) / perPage,
                "per_page", perPage, "results", photos)), rate);
    }

    private Map<String, Object> photo(Rec r) {
        String userLink = baseUrl() + "web/unsplash/@" + r.user;
        // raw and full share one URL and every size is a generated one-colour PNG; on Unsplash raw
        // is the unprocessed original meant for adding size parameters, and each URL serves the
        // real photo.
        return Json.obj("id", r.id, "width", r.width, "height", r.height, "color", r.colour, "likes", r.likes,
                "description", r.title, "alt_description", r.title,
                "user", Json.obj("id", "u" + userId(r.user), "username", r.user, "name", displayName(r.user),
                        "portfolio_url", null,
                        "links", Json.obj("self", baseUrl() + "users/" + r.user, "html", userLink,
                                "photos", baseUrl() + "users/" + r.user + "/photos")),
                "urls", Json.obj("raw", imageUrl(r, "full"), "full", imageUrl(r, "full"), "regular", imageUrl(r, "1080"),
                        "small", imageUrl(r, "400"), "thumb", imageUrl(r, "200")),
                "links", Json.obj("self", baseUrl() + "photos/" + r.id, "html", baseUrl() + "web/unsplash/photos/" + r.id,
                        "download", imageUrl(r, "full")),
                "current_user_collections", new ArrayList<Object>(), "categories", new ArrayList<Object>());
    }

    // ---------------------------------------------------------------- cache server

    private Resp cacheServer(String body) {
        Map<?, ?> req;
        try {
            Object parsed = Json.parse(body);
            if (!(parsed instanceof Map)) return text(400, "Bad request");
            req = (Map<?, ?>) parsed;
        } catch (IllegalArgumentException e) {
            return text(400, "Bad request");
        }
        List<?> entries = req.get("request_urls") instanceof List ? (List<?>) req.get("request_urls") : Collections.emptyList();
        Object reply;
        if ("get_cache".equals(req.get("action"))) {
            List<Object> results = new ArrayList<>();
            for (Object e : entries) results.add(getCache(e instanceof Map ? (Map<?, ?>) e : Collections.emptyMap()));
            reply = Json.obj("x_overload_delay_min", "0", "x_overload_delay_max", "0", "results", results);
        } else if ("put_cache".equals(req.get("action"))) {
            boolean ok = true;
            for (Object e : entries) ok &= e instanceof Map && putCache((Map<?, ?>) e);
            reply = Json.obj("error", ok ? "ok" : "dberror");
        } else {
            return text(400, "Unknown action");
        }
        // Raw DEFLATE, which the app inflates itself; no Content-Encoding.
        return new Resp(200, "application/octet-stream", deflate(Json.write(reply).getBytes(StandardCharsets.UTF_8)));
    }

    private Map<String, Object> getCache(Map<?, ?> entry) {
        String url = str(entry.get("url")), raw = str(entry.get("url_raw"));
        if (url.isEmpty() || raw.isEmpty()) return Json.obj("error", "requesterror", "msg", "url or url_raw missing");
        long now = System.currentTimeMillis() / 1000;
        Cached c = cache.get(url);
        if (c == null || now - c.timestamp >= CACHE_MAX_AGE) {
            URI u;
            try {
                u = new URI(raw);
            } catch (URISyntaxException e) {
                return Json.obj("error", "requesterror", "msg", "bad url_raw");
            }
            Map<String, String> q = params(u.getRawQuery());
            if ("".equals(q.get("key"))) q.put("key", CACHE_PIXABAY_KEY);
            if ("".equals(q.get("client_id"))) q.put("client_id", CACHE_UNSPLASH_CLIENT);
            Resp r = u.getPath() == null || u.getPath().startsWith("/img/") ? text(404, "Not found") : dispatch(u.getPath(), q);
            if (r.code != 200) return Json.obj("error", "requesterror", "msg", new String(r.body, StandardCharsets.UTF_8));
            Map<String, String> rate = new LinkedHashMap<>();
            if (r.headers.containsKey("X-RateLimit-Reset")) {
                for (String h : Arrays.asList("X-RateLimit-Limit", "X-RateLimit-Remaining", "X-RateLimit-Reset")) rate.put(h, r.headers.get(h));
            }
            c = new Cached(new String(r.body, StandardCharsets.UTF_8), now, rate);
            cache.put(url, c);
        }
        Map<String, Object> result = Json.obj("response", Base64.getEncoder().encodeToString(gzip(c.json)),
                "request_url", url, "timestamp", c.timestamp, "age", now - c.timestamp, "api_key_id", 0);
        result.putAll(c.rateLimit);
        return Json.obj("error", "ok", "result", result);
    }

    private boolean putCache(Map<?, ?> entry) {
        String url = str(entry.get("request_url"));
        if (url.isEmpty()) return false;
        try {
            byte[] data = Base64.getDecoder().decode(str(entry.get("response")));
            cache.put(url, new Cached(new String(gunzip(data), StandardCharsets.UTF_8), System.currentTimeMillis() / 1000,
                    Collections.<String, String>emptyMap()));
            return true;
        } catch (IllegalArgumentException | IOException e) {
            return false;
        }
    }

    /** GET .../cache_v1.php?action=get_image&image_id=..&api_name=..&api_key_id=..&image_width=..&image_url=.. */
    private Resp cachedImage(Map<String, String> q) {
        Resp r = null;
        String url = q.get("image_url");
        if ("get_image".equals(q.get("action")) && url != null) {
            try {
                String path = new URI(url).getPath();
                if (path != null && path.startsWith("/img/")) r = image(path);
            } catch (URISyntaxException e) {
                r = null;
            }
        }
        if (r == null || r.code != 200) r = text(400, "Bad image request");
        r.headers.put("x_overload_delay_min", "0");
        r.headers.put("x_overload_delay_max", "0");
        return r;
    }

    // ---------------------------------------------------------------- images

    private String imageUrl(Rec r, String label) {
        String url = baseUrl() + "img/" + r.source + "/" + r.id + "_" + label + ".png";
        return r.source.equals("unsplash") ? url + "?fm=png" : url;
    }

    /** Pixel size of an image variant, or null for a label this source does not hand out. */
    static int[] size(Rec r, String label) {
        List<String> labels;
        boolean longestSide = false;
        switch (r.source) {
            case "pixabay": labels = Arrays.asList("150", "640", "960", "1280"); longestSide = true; break;
            case "openclipart": labels = Arrays.asList("250", "800", "2400"); break;
            default: labels = Arrays.asList("200", "400", "1080", "full");
        }
        if (!labels.contains(label)) return null;
        if (label.equals("full")) return new int[]{r.width, r.height};
        int n = Integer.parseInt(label);
        double scale = longestSide ? Math.min(1.0, (double) n / Math.max(r.width, r.height)) : (double) n / r.width;
        return new int[]{Math.max(1, (int) Math.round(r.width * scale)), Math.max(1, (int) Math.round(r.height * scale))};
    }

    private Resp image(String path) {
        String[] parts = path.split("/");   // "", "img", source, file
        if (parts.length != 4) return text(404, "Not found");
        String source = parts[2], file = parts[3];
        if (source.equals("openclipart") && file.endsWith(".svg")) {
            Rec r = find(source, file.substring(0, file.length() - 4));
            return r == null ? text(404, "Not found") : new Resp(200, "image/svg+xml", svg(r));
        }
        int us = file.lastIndexOf('_');
        if (!file.endsWith(".png") || us < 0) return text(404, "Not found");
        final Rec r = find(source, file.substring(0, us));
        final int[] size = r == null ? null : size(r, file.substring(us + 1, file.length() - 4));
        if (size == null) return text(404, "Not found");
        // Each variant is drawn once as a PNG filled with the record's colour and kept in memory
        // for later requests; the real hosts serve the actual picture.
        byte[] png = images.computeIfAbsent(source + "/" + file, k -> png(r.colour, size[0], size[1]));
        return new Resp(200, "image/png", png);
    }

    /** A PNG of the given size in one colour (1-bit palette, so large sizes stay small in memory). */
    static byte[] png(String colour, int width, int height) {
        int rgb = Integer.parseInt(colour.substring(1), 16);
        byte[] r = {(byte) (rgb >> 16), (byte) (rgb >> 16)}, g = {(byte) (rgb >> 8), (byte) (rgb >> 8)}, b = {(byte) rgb, (byte) rgb};
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(1, 2, r, g, b));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static byte[] svg(Rec r) {
        // A single rectangle in the record's colour at the record's size, where OpenClipart serves
        // the artist's drawing.
        return ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + r.width + "\" height=\"" + r.height + "\">"
                + "<rect width=\"100%\" height=\"100%\" fill=\"" + r.colour + "\"/></svg>").getBytes(StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- records and helpers

    static List<Rec> loadRecords() throws IOException {
        InputStream in = ReplacementServer.class.getResourceAsStream("images.tsv");
        if (in == null) throw new IOException("replacement/images.tsv is not on the classpath");
        List<Rec> list = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\t", -1);
                Rec r = new Rec();
                r.id = f[0];
                r.source = f[1];
                r.title = f[2];
                r.tags = new ArrayList<>();
                for (String t : f[3].split(",")) if (!t.trim().isEmpty()) r.tags.add(t.trim());
                r.user = f[4];
                r.width = Integer.parseInt(f[5]);
                r.height = Integer.parseInt(f[6]);
                r.colour = f[7];
                r.likes = Integer.parseInt(f[8]);
                r.downloads = Integer.parseInt(f[9]);
                r.favorites = Integer.parseInt(f[10]);
                List<String> flags = Arrays.asList(f[11].split(","));
                r.editorsChoice = flags.contains("ec");
                r.illustration = flags.contains("illustration");
                list.add(r);
            }
        }
        return list;
    }

    private List<Rec> bySource(String source) {
        List<Rec> list = new ArrayList<>();
        for (Rec r : records) if (r.source.equals(source)) list.add(r);
        return list;
    }

    private Rec find(String source, String id) {
        for (Rec r : records) if (r.source.equals(source) && r.id.equals(id)) return r;
        return null;
    }

    /**
     * Every word of the query must be one of the record's tag words (or title words), a simple
     * plural either way also counts; "user:NAME" must name the record's user.
     */
    static boolean matches(Rec r, String query, boolean titleToo) {
        if (query == null) return true;
        Set<String> words = new HashSet<>();
        for (String t : r.tags) words.addAll(Arrays.asList(t.toLowerCase().split("\\s+")));
        if (titleToo) words.addAll(Arrays.asList(r.title.toLowerCase().split("\\s+")));
        for (String w : query.toLowerCase().trim().split("[\\s,+]+")) {
            if (w.isEmpty()) continue;
            if (w.startsWith("user:")) {
                if (!r.user.equalsIgnoreCase(w.substring(5))) return false;
            } else if (!words.contains(w) && !words.contains(w + "s")
                    && !(w.endsWith("s") && words.contains(w.substring(0, w.length() - 1)))) {
                return false;
            }
        }
        return true;
    }

    static <T> List<T> slice(List<T> list, int page, int perPage) {
        long from = (long) (page - 1) * perPage;
        if (from >= list.size()) return Collections.emptyList();
        return list.subList((int) from, (int) Math.min(list.size(), from + perPage));
    }

    /** {limit, remaining, reset seconds, 1 if over the limit} for one more request of this key. */
    private long[] countRequest(String who, int limit, long windowSeconds) {
        synchronized (rateWindows) {
            long now = System.currentTimeMillis();
            long[] w = rateWindows.get(who);
            if (w == null || now >= w[0] + windowSeconds * 1000) {
                w = new long[]{now, 0};
                rateWindows.put(who, w);
            }
            w[1]++;
            return new long[]{limit, Math.max(0, limit - w[1]), (w[0] + windowSeconds * 1000 - now + 999) / 1000, w[1] > limit ? 1 : 0};
        }
    }

    static int userId(String user) {
        return (user.hashCode() & 0x7fffffff) % 9000000 + 1000000;
    }

    static String displayName(String user) {
        StringBuilder b = new StringBuilder();
        for (String part : user.split("[_.]")) {
            if (part.isEmpty()) continue;
            if (b.length() > 0) b.append(' ');
            b.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return b.toString();
    }

    static String slug(Rec r) {
        return r.title.toLowerCase().replace(' ', '-');
    }

    static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    static Integer intParam(Map<String, String> q, String name, int dflt) {
        String v = q.get(name);
        if (v == null || v.isEmpty()) return dflt;
        try {
            return Integer.valueOf(v.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Map<String, String> params(String rawQuery) {
        Map<String, String> m = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) return m;
        for (String part : rawQuery.split("&")) {
            int eq = part.indexOf('=');
            m.put(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    static Resp text(int code, String body) {
        return new Resp(code, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static Resp json(int code, Object value) {
        return new Resp(code, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    static Resp withHeaders(Resp r, Map<String, String> headers) {
        r.headers.putAll(headers);
        return r;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream dos = new DeflaterOutputStream(out, deflater)) {
            dos.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            deflater.end();
        }
        return out.toByteArray();
    }

    static byte[] gzip(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Gunzips gzip data; anything else is taken as plain bytes. */
    static byte[] gunzip(byte[] data) throws IOException {
        if (data.length < 2 || (data[0] & 0xff) != 0x1f || (data[1] & 0xff) != 0x8b) return data;
        return readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
    }
}
