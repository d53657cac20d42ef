// The tests' shared wiring: one replacement server per Robolectric sandbox (started on first use,
// left running), the app's per-process singletons reset before a test, and the context, preference
// and main-looper helpers.
package biz.lanverel.openimagegallery;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import biz.lanverel.openimagegallery.Pixabay.PBWebServiceClient;
import biz.lanverel.openimagegallery.openclipart.OCWebServiceClient;
import biz.lanverel.openimagegallery.unsplash.UnsplashApiClient;
import biz.lanverel.openimagegallery.util.NetworkUtils;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import replacement.ReplacementServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

final class TestHosts {
    private static ReplacementServer server;
    private static int firstRequestOfTest;

    private TestHosts() {
    }

    static synchronized ReplacementServer server() {
        if (server == null) server = ReplacementServer.start();
        return server;
    }

    /**
     * A fresh process as the app sees it: hosts on the server, and no API client, image loader,
     * network check or broadcast manager (with receivers of earlier screens) left from before.
     */
    static void freshProcess() throws Exception {
        server().pointAppAtThis();
        for (Class<?> c : new Class<?>[]{PBWebServiceClient.class, OCWebServiceClient.class, UnsplashApiClient.class, ImageLoader.class})
            setStatic(c, "instance", null);
        setStatic(NetworkUtils.class, "connectivityManager", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        firstRequestOfTest = server().requests().size();
    }

    /** What the server was asked since the given count of requests. */
    static List<String> requestsSince(int before) {
        List<String> all = server().requests();
        return all.subList(before, all.size());
    }

    /** What the server was asked since the last freshProcess(). */
    static List<String> requestsThisTest() {
        return requestsSince(firstRequestOfTest);
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void setPref(int key, Object value) {
        String k = context().getString(key);
        if (value instanceof Boolean) PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean(k, (Boolean) value).commit();
        else PreferenceManager.getDefaultSharedPreferences(context()).edit().putInt(k, (Integer) value).commit();
    }

    /** Idles the main looper (advancing the clock, letting background loads run) until the condition holds (30 s bound). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
