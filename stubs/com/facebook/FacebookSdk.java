// Stand-in for the Facebook SDK entry point (com.facebook.FacebookSdk). Nothing is contacted;
// initialisation completes at once and sign-in stays signed out.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public interface InitializeCallback {
        void onInitialized();
    }

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext, InitializeCallback callback) {
        if (callback != null)
            callback.onInitialized();
    }
}
