/*
 * Builds a single process-wide Retrofit client for the OpenClipart search API and exposes its
 * OpenClipartService proxy. initialize must run before getInstance, which returns null until then.
 * The JSON converter maps snake_case keys to Java fields. A timed OkHttp client is used unless
 * debugConfig is set. In that case a second client with a body-level logging interceptor that
 * writes to Log.d replaces it as the call factory.
 */
package biz.lanverel.openimagegallery.openclipart;

import android.util.Log;

import biz.lanverel.openimagegallery.AppConfig;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class OCWebServiceClient {
    private static final String TAG = OCWebServiceClient.class.getSimpleName();

    private static OCWebServiceClient instance;

    private OpenClipartService service;
    private final boolean debugConfig;

    OCWebServiceClient(boolean debugConfig) {
        this.debugConfig = debugConfig;
        internalInitialize();
    }

    /**
     * Returns null until initialize has been called.
     */
    public static OCWebServiceClient getInstance() {
        return instance;
    }

    /**
     * Only the first call creates the instance; later calls are ignored, including any different
     * debugConfig value.
     */
    public static void initialize(boolean debugConfig) {
        if (instance == null) {
            instance = new OCWebServiceClient(debugConfig);
        }
    }

    private void internalInitialize() {
        // LOWER_CASE_WITH_UNDERSCORES maps a Java field such as currentPage to the JSON key
        // current_page.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        // Both timeouts use AppConfig.RequestTimeout in seconds.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(AppConfig.RequestTimeout, TimeUnit.SECONDS)
                .readTimeout(AppConfig.RequestTimeout, TimeUnit.SECONDS)
                .build();

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(AppConfig.openClipartApiUrl)
                .addConverterFactory(GsonConverterFactory.create(gson));

        if (debugConfig) {

            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(

                    new HttpLoggingInterceptor.Logger() {
                        @Override
                        public void log(String message) {
                            Log.d(TAG, message);
                        }
                    });

            // This client comes from a fresh builder, so it carries the logging interceptor but
            // none of the settings applied to the client above.
            okHttpClient = new OkHttpClient.Builder().addInterceptor(loggingInterceptor).build();
            // callFactory takes the place of the client passed to client(...), so debug requests
            // go through the logging client.
            retrofitBuilder.callFactory(okHttpClient);

            // BODY level logs request and response lines, headers and bodies.
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        }

        Retrofit retrofit = retrofitBuilder.build();

        // The proxy is created once here, and getService returns this same object.
        service = retrofit.create(OpenClipartService.class);
    }

    public OpenClipartService getService() {
        return service;
    }

}
