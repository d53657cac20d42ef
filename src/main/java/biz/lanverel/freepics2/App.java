/*
 * Application class that runs the Initializer library at startup and then installs an
 * uncaught-exception handler that passes every crash on to the default handler that was in place.
 */
package biz.lanverel.freepics2;

import android.app.Application;
import android.content.Context;

import com.appinit.core.Initializer;

public class App extends Application {

    private String tag = App.class.getSimpleName();

    private Thread.UncaughtExceptionHandler defaultHandler;
    private Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            defaultHandler.uncaughtException(thread, ex);
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Initializer.init(this);
        // Captured after Initializer.init, so any default handler installed during init is the one
        // crashes are forwarded to.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }
}
