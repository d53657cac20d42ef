// Stand-in for the Facebook SDK access token (com.facebook.AccessToken). Sign-in stays signed out,
// so there is never a current token.
package com.facebook;

public final class AccessToken {
    private AccessToken() {
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }
}
