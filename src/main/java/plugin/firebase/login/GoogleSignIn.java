/*
 * Signs in with the account chosen in Google's sign-in activity, then signs that account in to
 * Firebase. It links the account to the current Firebase user instead when LoginData asks for it
 * and a user exists. After a successful Firebase step it may also link a Facebook token and stores
 * the user record. Each path ends by calling loginCallback and finishing. The loginCallback flags
 * tell apart a Google failure (false, false), full success (true, true), and an id held by another
 * user (true, false, with that user's record).
 */
package plugin.firebase.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;

import java.util.Hashtable;

import plugin.firebase.FirebaseCallbackManager;
import plugin.firebase.auth.AuthAccount;
import plugin.firebase.database.DatabaseUtils;

/**
 * Started by FirebaseController.loginGoogle: signs in with Google, then to Firebase with that
 * account (or links it to the current user), reports through loginCallback and finishes.
 */
public class GoogleSignIn extends Activity {
    private static final String TAG = "Firebase";

    /**
     * Read from LoginData in onCreate, and done reports through it.
     */
    private FirebaseCallbackManager mCallback;
    private boolean linkWithAnonymous;
    /**
     * Null unless the hand-over asked for a Facebook link. It holds token and facebookId.
     */
    private Hashtable facebookParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Take the hand-over and clear its flags, so that the next sign-in starts plain.
        mCallback = LoginData.callback;
        linkWithAnonymous = LoginData.linkWithAnonymous;
        facebookParams = LoginData.linkWithFacebook ? LoginData.facebookParams : null;
        LoginData.linkWithAnonymous = false;
        LoginData.linkWithFacebook = false;

        // Asks for an id token for the configured client id, which the Firebase credential needs,
        // and for the email.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(LoginData.clientId)
                .requestEmail()
                .build();
        // Request code 1. onActivityResult does not check the code, because this is the only
        // request made.
        startActivityForResult(com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(this, gso)
                .getSignInIntent(), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final GoogleSignInAccount account;
        try {
            // getResult throws ApiException when Google sign-in failed, and that path ends the
            // activity with both flags false.
            account = com.google.android.gms.auth.api.signin.GoogleSignIn
                    .getSignedInAccountFromIntent(data).getResult(ApiException.class);
        } catch (ApiException e) {
            Log.d(TAG, "google sign in failed: " + e.getStatusCode());
            done(false, false, null);
            return;
        }
        Uri photo = account.getPhotoUrl();
        // Resets the shared User and fills its Google fields before the Firebase step, so
        // updateBaseInfoToUser stores this account's data. The photo may be absent.
        AuthAccount.newUser().addGoogleAccountInfo(account.getId(), account.getEmail(),
                account.getDisplayName(), photo == null ? null : photo.toString());

        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        FirebaseUser current = FirebaseAuth.getInstance().getCurrentUser();
        // Links only when linking was asked for and a Firebase user is signed in. With no user, a
        // link request falls back to a plain sign-in.
        Task<AuthResult> task = linkWithAnonymous && current != null
                ? current.linkWithCredential(credential)
                : FirebaseAuth.getInstance().signInWithCredential(credential);
        task.addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> t) {
                // A failed sign-in or link is taken to mean that another user holds the Google id,
                // and that user's record is reported.
                if (!t.isSuccessful())
                    reportLinkedUser(account.getId());
                else if (facebookParams != null)
                    linkFacebook((String) facebookParams.get("token"), (String) facebookParams.get("facebookId"));
                else
                    signedIn();
            }
        });
    }

    private void linkFacebook(String token, final String facebookId) {
        // Runs only after the Firebase step succeeded, so the current user is the one just signed
        // in or linked.
        FirebaseAuth.getInstance().getCurrentUser()
                .linkWithCredential(FacebookAuthProvider.getCredential(token))
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> t) {
                        if (t.isSuccessful()) {
                            DatabaseUtils.addFacebookAccountInfo(facebookId);
                            signedIn();
                        } else {
                            // On failure, the holder of the Facebook id is reported instead.
                            reportLinkedUser(facebookId);
                        }
                    }
                });
    }

    private void signedIn() {
        DatabaseUtils.updateBaseInfoToUser();
        done(true, true, null);
    }

    // Another user holds the id: report that user's record.
    private void reportLinkedUser(String id) {
        AuthAccount.findUserById(id, new FirebaseCallbackManager() {
            @Override
            public void queryCallback(DataSnapshot dataSnapshot) {
                // Sign-in counts as done but not successful. The snapshot is null when no user
                // holds the id.
                done(true, false, dataSnapshot);
            }
        });
    }

    private void done(boolean successSignIn, boolean success, DataSnapshot dataSnapshot) {
        // The callback runs first, then the activity finishes.
        mCallback.loginCallback(successSignIn, success, dataSnapshot);
        finish();
    }

    public static void signOut() {
        // Signs out of Google only. AuthAccount.signOut ends the Firebase session.
        com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(CoronaEnvironment.getCoronaActivity(),
                GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
    }
}
