/*
 * Builds the one shared Retrofit UnsplashService that the app uses to reach the Unsplash API. Gson
 * maps underscore-separated JSON keys onto camel-case fields, and OkHttp applies the configured
 * timeouts. initialize must run before getInstance, which returns null until then. Only the first
 * initialize call creates the instance, so its debugMode flag is the one that stays in effect.
 */
package biz.lanverel.openimagegallery.unsplash;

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

public class UnsplashApiClient {

    /**
     * Set once by initialize and never replaced or cleared afterwards.
     */
    private static UnsplashApiClient instance;
    private static final String TAG = "e";
    private UnsplashService service;

    private final boolean debugMode;

    /**
     * Builds the service eagerly, so getService is non-null for any constructed client.
     */
    UnsplashApiClient(final boolean debugMode) {
        this.debugMode = debugMode;
        createService();
    }

    public static UnsplashApiClient getInstance() {
        return instance;
    }

    public static void initialize(boolean debugMode) {
        if (instance == null) {
            instance = new UnsplashApiClient(debugMode);
        }
    }

    private void createService() {
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(AppConfig.RequestTimeout, TimeUnit.SECONDS)
                .readTimeout(AppConfig.RequestTimeout, TimeUnit.SECONDS)
                .build();

        Retrofit.Builder builder = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(AppConfig.unsplashApiUrl)
                .addConverterFactory(GsonConverterFactory.create(gson));

        if (debugMode) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                @Override
                public void log(String message) {
                    Log.d(TAG, message);
                }
            });

            // in debug mode the calls go through a client with the logging interceptor instead
            builder.callFactory(new OkHttpClient.Builder().addInterceptor(logging).build());

            // The debug client already holds this same interceptor object, so setting its level
            // after the build still applies to every logged call; BODY logs headers and bodies.
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        }

        this.service = builder.build().create(UnsplashService.class);
    }

    public UnsplashService getService() {
        return service;
    }

}
