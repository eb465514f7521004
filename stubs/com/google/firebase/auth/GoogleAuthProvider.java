// Stand-in of Firebase Auth's GoogleAuthProvider for this project: reads the stand-in Google ID
// token (a query string with sub, email and name).
package com.google.firebase.auth;

import android.net.Uri;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        Uri token = Uri.parse("?" + idToken);
        return new AuthCredential("google.com", token.getQueryParameter("sub"),
                token.getQueryParameter("email"), token.getQueryParameter("name"));
    }
}
