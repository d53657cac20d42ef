package biz.lanverel.openimagegallery.Pixabay;

import android.util.Log;

import biz.lanverel.openimagegallery.AppConfig;

import c.e_2;
import c.x;

import com.google.a.d_2;
import com.google.a.f_2;
import com.google.a.g;

import f.a.a.a_2;
import f.m;

import java.util.concurrent.TimeUnit;

/**
 * Process-wide holder of the Pixabay service. getInstance returns null until initialize has run.
 */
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
     * Only the first call builds the client; later calls are ignored, whatever debugConfig they
     * pass.
     */
    public static void initialize(boolean debugConfig) {
        if (instance == null) {
            instance = new PBWebServiceClient(debugConfig);
        }
    }

    private void internalInitialize() {
        // The naming policy maps a field such as totalHits to the JSON key total_hits.
        f_2 gson = new g()
                .a(d_2.LOWER_CASE_WITH_UNDERSCORES)
                .a();

        x okclient = new x.a_2()
                .b(AppConfig.requestTimeout, TimeUnit.SECONDS)
                .a(AppConfig.requestTimeout, TimeUnit.SECONDS)
                .a();

        m.a_2 retrofitBuilder = new m.a_2()
                .a(okclient)
                .a("https://pixabay.com/")
                .a(a_2.a(gson));

        // Debug builds only: full message bodies are logged under this class's tag.
        if (debugConfig) {
            c.b.a_2 loggingInterceptor = new c.b.a_2(new c.b.a_2.b_2() {
                @Override
                public void log(String message) {
                    Log.d(PBWebServiceClient.getTag(), message);
                }
            });

            retrofitBuilder.a((e_2.a_2) new x.a_2()
                    .b(loggingInterceptor).a());

            loggingInterceptor.a(c.b.a_2.a_3.BODY);
        }

        m retrofit = retrofitBuilder
                .a();
        service = retrofit.a(PixabayService.class);
    }

    static String getTag() {
        return TAG;
    }

    private static final String TAG = PBWebServiceClient.class.getSimpleName();

    public PixabayService getService() {
        return service;
    }
}
