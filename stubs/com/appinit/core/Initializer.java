// Stand-in for com.appinit.core.Initializer, an outside start-up library that no package registry
// serves here. Only the member the app calls: init(Application) records the application and logs
// it; it starts nothing and installs no handler.
package com.appinit.core;

import android.app.Application;
import android.util.Log;

public final class Initializer {
    private static Application application;

    private Initializer() {
    }

    public static synchronized void init(Application app) {
        application = app;
        Log.i("Initializer", "init " + app.getPackageName());
    }
}
