// Stand-in of Firebase Auth's AuthCredential for this project: a provider's account id and profile.
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    final String id;
    final String email;
    final String displayName;

    AuthCredential(String provider, String id, String email, String displayName) {
        this.provider = provider;
        this.id = id;
        this.email = email;
        this.displayName = displayName;
    }

    String key() {
        return provider + ":" + id;
    }
}
