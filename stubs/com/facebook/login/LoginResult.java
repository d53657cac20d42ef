// Stand-in for the Facebook SDK login result (com.facebook.login.LoginResult). Sign-in stays signed
// out, so none is ever created.
package com.facebook.login;

public class LoginResult {
    private LoginResult() {
    }
}
