// Stand-in of Firebase Auth's FirebaseAuth for this project: in-memory accounts, one per credential.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    // Who holds each credential, by "provider:id"
    final Map<String, FirebaseUser> holders = new HashMap<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    // As Firebase does, a signed-in anonymous user is kept. Completed Tasks run their listeners
    // later on the main thread.
    public Task<AuthResult> signInAnonymously() {
        if (currentUser == null || !currentUser.anonymous)
            currentUser = new FirebaseUser(UUID.randomUUID().toString(), true);
        return result();
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        FirebaseUser user = holders.get(credential.key());
        if (user == null) {
            user = new FirebaseUser(UUID.randomUUID().toString(), false);
            user.link(credential);
        }
        currentUser = user;
        return result();
    }

    public void signOut() {
        currentUser = null;
    }

    static Task<AuthResult> result() {
        return Tasks.forResult(new AuthResult() {
        });
    }
}
