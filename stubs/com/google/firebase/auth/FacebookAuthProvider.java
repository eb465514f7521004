// Stand-in of Firebase Auth's FacebookAuthProvider for this project: the access token names the account.
package com.google.firebase.auth;

public class FacebookAuthProvider {
    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential("facebook.com", accessToken, null, null);
    }
}
