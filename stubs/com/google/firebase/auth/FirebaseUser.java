// Stand-in of Firebase Auth's FirebaseUser for this project: an in-memory account.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;
    boolean anonymous;
    private String email;
    private String displayName;

    FirebaseUser(String uid, boolean anonymous) {
        this.uid = uid;
        this.anonymous = anonymous;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    // Accounts here carry no photo.
    public Uri getPhotoUrl() {
        return null;
    }

    public String getEmail() {
        return email;
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        FirebaseUser holder = FirebaseAuth.getInstance().holders.get(credential.key());
        if (holder != null && holder != this)
            return Tasks.forException(new IllegalStateException(
                    "This credential is already associated with a different user account."));
        link(credential);
        return FirebaseAuth.result();
    }

    // Profile fields the user lacks are taken from the credential, as Firebase does.
    void link(AuthCredential credential) {
        FirebaseAuth.getInstance().holders.put(credential.key(), this);
        anonymous = false;
        if (email == null)
            email = credential.email;
        if (displayName == null)
            displayName = credential.displayName;
    }
}
