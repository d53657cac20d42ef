/*
 * Builds one process-wide Retrofit service for the Pixabay API and hands it out through a static
 * holder. initialize must run before getInstance, which otherwise returns null. The constructor
 * sets up Gson, OkHttp timeouts from AppConfig and, when the debug flag is set, HTTP body logging,
 * then stores the generated PixabayService for getService.
 */
package biz.lanverel.openimagegallery.Pixabay;

import android.util.Log;

import biz.lanverel.openimagegallery.AppConfig;

import okhttp3.OkHttpClient;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.Retrofit;
import okhttp3.logging.HttpLoggingInterceptor;

import java.util.concurrent.TimeUnit;

public class PBWebServiceClient {
    private static PBWebServiceClient instance = null;
    private final boolean debugConfig;
    private PixabayService service;

    PBWebServiceClient(boolean debugConfig) {
        this.debugConfig = debugConfig;
        internalInitialize();
    }

    public static PBWebServiceClient getInstance() {
        return instance;
    }

    /**
     * Only the first call builds the client; later calls, even with a different debug flag, leave
     * the existing instance untouched.
     */
    public static void initialize(boolean debugConfig) {
        if (instance == null) {
            instance = new PBWebServiceClient(debugConfig);
        }
    }

    private void internalInitialize() {
        // Gson maps a Java field such as fooBar to the JSON key foo_bar, so response classes are
        // read with this naming rule.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        OkHttpClient okclient = new OkHttpClient.Builder()
                .connectTimeout(AppConfig.RequestTimeout, TimeUnit.SECONDS)
                .readTimeout(AppConfig.RequestTimeout, TimeUnit.SECONDS)
                .build();

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                .client(okclient)
                .baseUrl(AppConfig.pixabayApiUrl)
                .addConverterFactory(GsonConverterFactory.create(gson));

        // With the debug flag, a logging interceptor writes full request and response bodies to
        // Logcat under this class's tag, using a separate call factory.
        if (debugConfig) {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                @Override
                public void log(String message) {
                    Log.d(PBWebServiceClient.getTag(), message);
                }
            });

            retrofitBuilder.callFactory(new OkHttpClient.Builder()
                    .addInterceptor(loggingInterceptor).build());

            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        }

        Retrofit retrofit = retrofitBuilder
                .build();
        service = retrofit.create(PixabayService.class);
    }

    static String getTag() {
        return TAG;
    }

    private static final String TAG = PBWebServiceClient.class.getSimpleName();

    public PixabayService getService() {
        return service;
    }
}
