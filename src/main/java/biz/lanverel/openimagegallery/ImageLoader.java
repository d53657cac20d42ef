package biz.lanverel.openimagegallery;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import biz.lanverel.openimagegallery.util.Base64Encoder;

import c.aa;
import c.ac;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ImageLoader {

    static final String TAG = ImageLoader.class.getSimpleName();

    private static ImageLoader instance;

    Context context;
    private com.e.b.t picasso;
    private c.c_2 cache;
    private List<WeakReference<com.e.b.t.c_2>> listeners = new ArrayList<>();

    ConcurrentHashMap<String, ResponseInfo> responseInfos = new ConcurrentHashMap<>();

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

    public static ImageLoader getInstance(Context context) {
        if(instance == null) {
            synchronized (ImageLoader.class) {
                if(instance == null) {
                    instance = new ImageLoader();
                    instance.init(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private void init(Context context) {
        this.context = context.getApplicationContext();

        cache = new c.c_2(new File(this.context.getCacheDir(), "picasso_responses"), 16 * 1024 * 1024);

        c.k spec1 = new c.k.a_2(c.k.b).a()
                .b().a(true).c();
        c.k spec2 = new c.k.a_2(c.k.a).a()
                .b().a(true).a(true).c();
        c.k spec3 = new c.k.a_2(c.k.c_4).c();

        c.x clientOkHttp = new c.x.a_2()
                .a(cache)
                .a(c.a.c_2.a(new c.k[]{spec1, spec2, spec3}))
                .a(new c.u() {
                    @Override
                    public ac a(c.u.a_2 chain) throws IOException {
                        c.t url = chain.a().a();
                        String scheme = url.b();

                        if ("file".equals(scheme)) {
                            String destinationUrl = url.c("url");
                            return chain.a(chain.a().e().a(destinationUrl).a());
                        }
                        else if ("regular".equals(url.f())) {
                            String destinationUrl = url.c("url");

                            aa.a_2 builder = chain.a().e().a(destinationUrl);

                            ac response = chain.a(builder.a());

                            long len = response.h().b();

                            ResponseInfo responseInfo;
                            boolean isBadRequest = false;
                            // a small unsuccessful body is consumed; HTTP 400 marks a bad request
                            if(!response.d() && response.h().b() < 16 * 1024) {
                                response.h().f();

                                if(response.c() == 400) {
                                    isBadRequest = true;
                                }
                            }

                            responseInfo = new ResponseInfo(response.c(), isBadRequest, len);
                            String urlStr = url.toString();
                            responseInfos.put(urlStr, responseInfo);

                            SharedPreferences prefs = context.getSharedPreferences(AppConfig.requestResultsFile, Context.MODE_PRIVATE);

                            synchronized (ImageLoader.class) {
                                prefs.edit().putLong(urlStr, len).commit();
                            }

                            return response;
                        }
                        else if("get_pixabay_image".equals(url.f())) {
                            String username = "USERNAME", pass = "PASSWORD";
                            String authorization = username + ":" + pass;
                            String base64String = Base64Encoder.encodeToString(
                                    authorization.getBytes(),
                                    3);

                            authorization = "Basic " + base64String;

							// wait the overload delay stored from earlier server responses
							int delay = PrefsHelper.getServerOverloadDelay(ImageLoader.this.context);
                            if(delay != 0) {
								SystemClock.sleep(delay);
							}
                            Uri.Builder builder = new Uri.Builder().scheme("http").authority("imageserver.example").path("/image_cache/cache_v1.php");
                            builder
                                    .appendQueryParameter("action", "get_image")
                                    .appendQueryParameter("image_id", url.c("image_id"))
                                    .appendQueryParameter("api_name", url.c("api_name"))
                                    .appendQueryParameter("api_key_id", url.c("api_key_id"))
                                    .appendQueryParameter("image_width", url.c("image_width"))
                                    .appendQueryParameter("image_url", url.c("image_url"));

                            Uri result = builder.build();

                            aa.a_2 builder1 = chain.a().e()
                                    .a(result.toString())
                                    .b("Authorization", authorization)
                                    .b("Content-Type", "application/json")
                                    .b("Accept", "text/plain, application/octet-stream");

                            String host = "";
                            if(!TextUtils.isEmpty(host))
                                builder1.b("Host", host);
                            ac response = chain.a(builder1.a());

                            String xOverloadDelayMin = response.a("x_overload_delay_min");
                            String xOverloadDelayMax = response.a("x_overload_delay_max");

							long len = response.h().b();

							FirebaseAnalytics firebaseInst = FirebaseAnalytics.getInstance(ImageLoader.this.context);

							Bundle analyticsBundle = new Bundle();
							analyticsBundle.putString("image_name", url.c("image_id"));
							firebaseInst.a("cached_image", analyticsBundle);

							try {
                                PrefsHelper.setServerOverloadDelay(ImageLoader.this.context, Integer.parseInt(xOverloadDelayMin), Integer.parseInt(xOverloadDelayMax));
                            }
                            catch (NumberFormatException ex) {
                                com.crashlytics.android.a_2.a(ex);
                            }

                            ResponseInfo responseInfo;

                            responseInfo = new ResponseInfo(response.c(), false, len);
                            String urlStr = url.toString();
                            responseInfos.put(urlStr, responseInfo);

                            SharedPreferences prefs = context.getSharedPreferences(AppConfig.requestResultsFile, Context.MODE_PRIVATE);

                            synchronized (ImageLoader.class) {
                                prefs.edit().putLong(urlStr, len).commit();
                            }

                            return response;
                        }
                        else
                            throw new IllegalStateException("Wrong scheme");
                    }
                })
                .a();

        com.c.a.a_2 downloader = new com.c.a.a_2(clientOkHttp);

        com.e.b.t.a_2 btn = new com.e.b.t.a_2(this.context);
        btn.a(new com.e.b.t.c_2() {
            @Override
            public void a(com.e.b.t picasso, Uri uri, Exception e) {
                List<WeakReference<com.e.b.t.c_2>> toRemove = new ArrayList<>();
                for(WeakReference<com.e.b.t.c_2> listener : listeners) {
                    com.e.b.t.c_2 target = listener.get();
                    if(target == null)
                        toRemove.add(listener);
                    else
                        target.a(picasso, uri, e);
                }

                listeners.removeAll(toRemove);
            }
        });
        btn.a(downloader);

        picasso = btn.a();
    }

    public ImageRequest buildPixabayRequest(String imageId, String apiName, int apiKeyId, int imageWidth, String imageUrl) {
        ImageRequest request = new ImageRequest();
        String queryString = "?action=get_image" + "=1&id=" + imageId;
        String destUrl = "http://imageserver.example/image_cache/cache_v1.php" + queryString;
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
        request.creator = picasso.a(uri);
        request.url = c.t.f(uri.toString());

        return request;
    }

	ResponseInfo getResponseInfo(Context context, String url) {
        ResponseInfo info = responseInfos.get(url);
        if(info == null) {
            SharedPreferences prefs = context.getSharedPreferences(AppConfig.requestResultsFile, Context.MODE_PRIVATE);
            synchronized (ImageLoader.class) {
                long len = prefs.getLong(url, 0);

                info = new ResponseInfo(0, false, len);
            }
        }

        return info;
	}

    public void clearCache() {
        if(cache != null) {
            try {
                cache.a();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    static class ImageRequest {
        public com.e.b.x creator;
        public c.t url;
        public Uri uri;
    }

    public synchronized void addListener(com.e.b.t.c_2 listener) {
        for(WeakReference<com.e.b.t.c_2> ref : listeners) {
            if(ref.get() == listener)
                return;
        }
        listeners.add(new WeakReference<>(listener));
    }

    void removeResponse(String url) {
        responseInfos.remove(url);
    }

    public ImageRequest buildRegularRequest(String fileUrl) {
        ImageRequest request = new ImageRequest();

        Uri uri = new Uri.Builder().scheme("http").authority("regular")
                .appendQueryParameter("url", fileUrl)
                .build();
        request.uri = uri;

        removeResponse(request.uri.toString());
        request.creator = picasso.a(request.uri);
        request.url = c.t.f(request.uri.toString());

        return request;
    }

    public ImageRequest buildFileRequest(String fileUrl) {
		ImageRequest request = new ImageRequest();

		Uri uri = new Uri.Builder().scheme("file").path(fileUrl)
				.build();
		request.uri = uri;

		removeResponse(request.uri.toString());
		request.creator = picasso.a(request.uri);

		return request;
	}
}
