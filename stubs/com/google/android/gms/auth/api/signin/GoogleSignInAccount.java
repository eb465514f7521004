// Stand-in of Google sign-in's GoogleSignInAccount for this project: a device account's profile.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final String displayName;
    private final String idToken;

    // The id is derived from the account name; the ID token, given only when a client id was
    // asked for, is a query string that the Firebase Auth stand-in reads.
    GoogleSignInAccount(String email, String clientId) {
        this.email = email;
        id = Long.toString(email.hashCode() & 0xffffffffL);
        displayName = email.substring(0, email.indexOf('@'));
        idToken = clientId == null ? null : new Uri.Builder().appendQueryParameter("aud", clientId)
                .appendQueryParameter("sub", id).appendQueryParameter("email", email)
                .appendQueryParameter("name", displayName).build().getEncodedQuery();
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    // Device accounts carry no photo.
    public Uri getPhotoUrl() {
        return null;
    }

    public String getIdToken() {
        return idToken;
    }
}
