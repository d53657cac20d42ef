// Stand-in for the Facebook SDK login manager (com.facebook.login.LoginManager). Sign-in is not
// available: a login attempt ends as cancelled and the user stays signed out.
package com.facebook.login;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new LinkedHashMap<>();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public synchronized void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks.put(callbackManager, callback);
    }

    public synchronized void unregisterCallback(CallbackManager callbackManager) {
        callbacks.remove(callbackManager);
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        FacebookCallback<LoginResult>[] registered;
        synchronized (this) {
            registered = callbacks.values().toArray(new FacebookCallback[0]);
        }
        // Cancels at once on the calling thread, ignoring the fragment and permissions; the SDK
        // opens a login screen and reports later.
        for (FacebookCallback<LoginResult> callback : registered)
            callback.onCancel();
    }
}
