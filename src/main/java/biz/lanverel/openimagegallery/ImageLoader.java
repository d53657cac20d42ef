/*
 * Loads images through a single process-wide Picasso instance whose OkHttp client has a 16 MiB
 * disk cache and an interceptor that turns the pseudo-URLs made by the build*Request methods into
 * real requests. A request's scheme "file", or its host "regular" or "get_pixabay_image", picks
 * the interceptor branch; any other request throws IllegalStateException. The last two branches
 * record each response's code and body length in responseInfos and store the length in
 * SharedPreferences, which getResponseInfo falls back to. Load failures reported by Picasso are
 * forwarded to weakly held listeners registered through addListener.
 */
package biz.lanverel.openimagegallery;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import android.util.Base64;

import okhttp3.Request;
import okhttp3.Response;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ImageLoader {

    static final String TAG = ImageLoader.class.getSimpleName();

    /**
     * Volatile so the double-checked locking in getInstance never hands out a loader whose init
     * has not finished.
     */
    private static volatile ImageLoader instance;

    Context context;
    private com.squareup.picasso.Picasso picasso;
    private okhttp3.Cache cache;
    /**
     * Weak references let registered listeners be collected without unregistering; cleared entries
     * are pruned on the next load failure.
     */
    private List<WeakReference<com.squareup.picasso.Picasso.Listener>> listeners = new ArrayList<>();

    /**
     * Keyed by the intercepted pseudo-URL string, not the rewritten destination, so it matches the
     * URL a builder method handed out.
     */
    ConcurrentHashMap<String, ResponseInfo> responseInfos = new ConcurrentHashMap<>();

	/**
	 * A code of 0 marks info rebuilt from preferences rather than seen in a response this session.
	 */
	static class ResponseInfo {
		int code;
		boolean isBadRequest;
		private long contentLength;

        public ResponseInfo(int code, boolean isBadRequest, long contentLength) {
            this.code = code;
            this.isBadRequest = isBadRequest;
            this.contentLength = contentLength;
        }

        public long getContentLength() {
			return contentLength;
		}
	}

    /**
     * init runs on a local before it is assigned to instance, so other threads see either null or
     * a fully built loader; only the application context is kept, so no Activity is held.
     */
    public static ImageLoader getInstance(Context context) {
        if(instance == null) {
            synchronized (ImageLoader.class) {
                if(instance == null) {
                    ImageLoader loader = new ImageLoader();
                    loader.init(context.getApplicationContext());
                    instance = loader;
                }
            }
        }
        return instance;
    }

    private void init(Context context) {
        this.context = context.getApplicationContext();

        // 16 * 1024 * 1024 bytes = 16 MiB, kept in its own subfolder of the app cache directory.
        cache = new okhttp3.Cache(new File(this.context.getCacheDir(), "picasso_responses"), 16 * 1024 * 1024);

        okhttp3.ConnectionSpec spec1 = new okhttp3.ConnectionSpec.Builder(okhttp3.ConnectionSpec.COMPATIBLE_TLS).allEnabledCipherSuites()
                .allEnabledTlsVersions().supportsTlsExtensions(true).build();
        okhttp3.ConnectionSpec spec2 = new okhttp3.ConnectionSpec.Builder(okhttp3.ConnectionSpec.MODERN_TLS).allEnabledCipherSuites()
                .allEnabledTlsVersions().supportsTlsExtensions(true).supportsTlsExtensions(true).build();
        // Cleartext stays allowed because the pixabay branch always rebuilds its request with the
        // http scheme.
        okhttp3.ConnectionSpec spec3 = new okhttp3.ConnectionSpec.Builder(okhttp3.ConnectionSpec.CLEARTEXT).build();

        okhttp3.OkHttpClient clientOkHttp = new okhttp3.OkHttpClient.Builder()
                .cache(cache)
                .connectionSpecs(okhttp3.internal.Util.immutableList(new okhttp3.ConnectionSpec[]{spec1, spec2, spec3}))
                .addInterceptor(new okhttp3.Interceptor() {
                    @Override
                    public Response intercept(okhttp3.Interceptor.Chain chain) throws IOException {
                        okhttp3.HttpUrl url = chain.request().url();
                        String scheme = url.scheme();

                        // The real target travels in the "url" query parameter; nothing is
                        // recorded for this branch.
                        if ("file".equals(scheme)) {
                            String destinationUrl = url.queryParameter("url");
                            return chain.proceed(chain.request().newBuilder().url(destinationUrl).build());
                        }
                        else if ("regular".equals(url.host())) {
                            String destinationUrl = url.queryParameter("url");

                            Request.Builder builder = chain.request().newBuilder().url(destinationUrl);

                            Response response = chain.proceed(builder.build());

                            // OkHttp reports -1 when the length is unknown, and that -1 is what
                            // gets stored.
                            long len = response.body().contentLength();

                            ResponseInfo responseInfo;
                            boolean isBadRequest = false;
                            // a small unsuccessful body is consumed; HTTP 400 marks a bad request
                            if(!response.isSuccessful() && response.body().contentLength() < 16 * 1024) {
                                response.body().string();

                                if(response.code() == 400) {
                                    isBadRequest = true;
                                }
                            }

                            responseInfo = new ResponseInfo(response.code(), isBadRequest, len);
                            String urlStr = url.toString();
                            // Any entry cleared by a builder for the same pseudo-URL is replaced
                            // here once the response arrives.
                            responseInfos.put(urlStr, responseInfo);

                            SharedPreferences prefs = context.getSharedPreferences(AppConfig.defaultPicassoRequestResults, Context.MODE_PRIVATE);

                            // commit() writes synchronously; writes and the read in
                            // getResponseInfo share the class lock.
                            synchronized (ImageLoader.class) {
                                prefs.edit().putLong(urlStr, len).commit();
                            }

                            return response;
                        }
                        else if("get_pixabay_image".equals(url.host())) {
                            String username = "USERNAME", pass = "PASSWORD";
                            String authorization = username + ":" + pass;
                            String base64String = Base64.encodeToString(
                                    authorization.getBytes(),
                                    3);

                            authorization = "Basic " + base64String;

							// wait the overload delay stored from earlier server responses
							int delay = PrefsHelper.getServerOverloadDelay(ImageLoader.this.context);
                            if(delay != 0) {
								SystemClock.sleep(delay);
							}
                            // The real request is rebuilt from the pseudo-URL's own query
                            // parameters; its "url" parameter is not used in this branch.
                            Uri.Builder builder = new Uri.Builder().scheme("http").encodedAuthority(AppConfig.imageServerHost).path("/image_cache/cache_v1.php");
                            builder
                                    .appendQueryParameter("action", "get_image")
                                    .appendQueryParameter("image_id", url.queryParameter("image_id"))
                                    .appendQueryParameter("api_name", url.queryParameter("api_name"))
                                    .appendQueryParameter("api_key_id", url.queryParameter("api_key_id"))
                                    .appendQueryParameter("image_width", url.queryParameter("image_width"))
                                    .appendQueryParameter("image_url", url.queryParameter("image_url"));

                            Uri result = builder.build();

                            Request.Builder builder1 = chain.request().newBuilder()
                                    .url(result.toString())
                                    .addHeader("Authorization", authorization)
                                    .addHeader("Content-Type", "application/json")
                                    .addHeader("Accept", "text/plain, application/octet-stream");

                            String host = "";
                            if(!TextUtils.isEmpty(host))
                                builder1.addHeader("Host", host);
                            Response response = chain.proceed(builder1.build());

                            // A missing header gives null, so parseInt throws
                            // NumberFormatException below; it is logged and the stored delay is
                            // left unchanged by this response.
                            String xOverloadDelayMin = response.header("x_overload_delay_min");
                            String xOverloadDelayMax = response.header("x_overload_delay_max");

							long len = response.body().contentLength();

							FirebaseAnalytics firebaseInst = FirebaseAnalytics.getInstance(ImageLoader.this.context);

							Bundle analyticsBundle = new Bundle();
							analyticsBundle.putString("image_name", url.queryParameter("image_id"));
							firebaseInst.logEvent("cached_image", analyticsBundle);

							try {
                                PrefsHelper.setServerOverloadDelay(ImageLoader.this.context, Integer.parseInt(xOverloadDelayMin), Integer.parseInt(xOverloadDelayMax));
                            }
                            catch (NumberFormatException ex) {
                                com.crashlytics.android.Crashlytics.logException(ex);
                            }

                            ResponseInfo responseInfo;

                            // Unlike the regular branch, the body is never drained here and the
                            // request is never marked bad.
                            responseInfo = new ResponseInfo(response.code(), false, len);
                            String urlStr = url.toString();
                            responseInfos.put(urlStr, responseInfo);

                            SharedPreferences prefs = context.getSharedPreferences(AppConfig.defaultPicassoRequestResults, Context.MODE_PRIVATE);

                            synchronized (ImageLoader.class) {
                                prefs.edit().putLong(urlStr, len).commit();
                            }

                            return response;
                        }
                        else
                            throw new IllegalStateException("Wrong scheme");
                    }
                })
                .build();

        com.jakewharton.picasso.OkHttp3Downloader downloader = new com.jakewharton.picasso.OkHttp3Downloader(clientOkHttp);

        com.squareup.picasso.Picasso.Builder btn = new com.squareup.picasso.Picasso.Builder(this.context);
        // Picasso accepts one listener, so this one fans out to every live registered listener;
        // dead references are collected first and removed after the loop, so the list is never
        // modified while it is being iterated.
        btn.listener(new com.squareup.picasso.Picasso.Listener() {
            @Override
            public void onImageLoadFailed(com.squareup.picasso.Picasso picasso, Uri uri, Exception e) {
                List<WeakReference<com.squareup.picasso.Picasso.Listener>> toRemove = new ArrayList<>();
                for(WeakReference<com.squareup.picasso.Picasso.Listener> listener : listeners) {
                    com.squareup.picasso.Picasso.Listener target = listener.get();
                    if(target == null)
                        toRemove.add(listener);
                    else
                        target.onImageLoadFailed(picasso, uri, e);
                }

                listeners.removeAll(toRemove);
            }
        });
        btn.downloader(downloader);

        picasso = btn.build();
    }

    /**
     * Packs all parameters into an http URL with host "get_pixabay_image" for the interceptor.
     * Example: apiKeyId 3 and imageWidth 640 become api_key_id=3 and image_width=640. The old
     * responseInfos entry is dropped first, so a caller does not read the previous load's result.
     */
    public ImageRequest buildPixabayRequest(String imageId, String apiName, int apiKeyId, int imageWidth, String imageUrl) {
        ImageRequest request = new ImageRequest();
        String queryString = "?action=get_image" + "=1&id=" + imageId;
        String destUrl = "http://" + AppConfig.imageServerHost + "/image_cache/cache_v1.php" + queryString;
        Uri uri = new Uri.Builder().scheme("http").authority("get_pixabay_image")
                .appendQueryParameter("url", destUrl)
                .appendQueryParameter("action", "get_image")
                .appendQueryParameter("image_id", imageId)
                .appendQueryParameter("api_name", apiName)
                .appendQueryParameter("api_key_id", Integer.toString(apiKeyId))
                .appendQueryParameter("image_width", Integer.toString(imageWidth))
                .appendQueryParameter("image_url", imageUrl)
                .build();
        request.uri = uri;

        removeResponse(uri.toString());
        request.creator = picasso.load(uri);
        request.url = okhttp3.HttpUrl.parse(uri.toString());

        return request;
    }

	/**
	 * Never returns null: a URL missing from memory gets code 0 and the length stored in
	 * preferences, or 0 when none was stored.
	 */
	ResponseInfo getResponseInfo(Context context, String url) {
        ResponseInfo info = responseInfos.get(url);
        if(info == null) {
            SharedPreferences prefs = context.getSharedPreferences(AppConfig.defaultPicassoRequestResults, Context.MODE_PRIVATE);
            synchronized (ImageLoader.class) {
                long len = prefs.getLong(url, 0);

                info = new ResponseInfo(0, false, len);
            }
        }

        return info;
	}

    /**
     * Only the OkHttp disk cache is evicted; responseInfos and the stored lengths remain.
     */
    public void clearCache() {
        if(cache != null) {
            try {
                cache.evictAll();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    static class ImageRequest {
        public com.squareup.picasso.RequestCreator creator;
        public okhttp3.HttpUrl url;
        public Uri uri;
    }

    /**
     * Compares by identity so the same listener is not wrapped twice; entries whose referent is
     * already collected never match.
     */
    public synchronized void addListener(com.squareup.picasso.Picasso.Listener listener) {
        for(WeakReference<com.squareup.picasso.Picasso.Listener> ref : listeners) {
            if(ref.get() == listener)
                return;
        }
        listeners.add(new WeakReference<>(listener));
    }

    void removeResponse(String url) {
        responseInfos.remove(url);
    }

    /**
     * The real URL rides in the "url" parameter of an http URL with host "regular", which the
     * interceptor unpacks and records.
     */
    public ImageRequest buildRegularRequest(String fileUrl) {
        ImageRequest request = new ImageRequest();

        Uri uri = new Uri.Builder().scheme("http").authority("regular")
                .appendQueryParameter("url", fileUrl)
                .build();
        request.uri = uri;

        removeResponse(request.uri.toString());
        request.creator = picasso.load(request.uri);
        request.url = okhttp3.HttpUrl.parse(request.uri.toString());

        return request;
    }

    /**
     * Unlike the other builders, request.url is left null.
     */
    public ImageRequest buildFileRequest(String fileUrl) {
		ImageRequest request = new ImageRequest();

		Uri uri = new Uri.Builder().scheme("file").path(fileUrl)
				.build();
		request.uri = uri;

		removeResponse(request.uri.toString());
		request.creator = picasso.load(request.uri);

		return request;
	}
}
