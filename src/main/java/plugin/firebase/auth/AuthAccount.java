package plugin.firebase.auth;

import com.ansca.corona.CoronaActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;

import java.util.Hashtable;

import plugin.firebase.FirebaseCallbackManager;
import plugin.firebase.database.DatabaseUtils;
import plugin.firebase.model.User;

/**
 * Firebase sign-in without Google: anonymously, or with a Facebook access token (params hold token
 * and facebookId). The signed-in user is stored in Users before the result is reported.
 */
public class AuthAccount {
    // Task listeners run later on the main thread by themselves: the activity is not needed.
    public AuthAccount(CoronaActivity coronaActivity) {
    }

    public void authFirebaseAnonymously(final FirebaseCallbackManager callbackManager) {
        FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    newUser();
                    DatabaseUtils.updateBaseInfoToUser();
                }
                callbackManager.authFirebaseCallback(task.isSuccessful());
            }
        });
    }

    public void authFirebaseWithFacebook(Hashtable params, FirebaseCallbackManager callbackManager) {
        reportFacebookSignIn(FirebaseAuth.getInstance().signInWithCredential(
                FacebookAuthProvider.getCredential((String) params.get("token"))), params, callbackManager);
    }

    public void linkAnonymouslyWithFacebook(Hashtable params, FirebaseCallbackManager callbackManager) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            callbackManager.authFirebaseCallback(false, null);
            return;
        }
        reportFacebookSignIn(user.linkWithCredential(FacebookAuthProvider.getCredential((String) params.get("token"))),
                params, callbackManager);
    }

    private void reportFacebookSignIn(Task<AuthResult> task, Hashtable params, final FirebaseCallbackManager callbackManager) {
        final String facebookId = (String) params.get("facebookId");
        task.addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> t) {
                if (t.isSuccessful()) {
                    newUser();
                    DatabaseUtils.addFacebookAccountInfo(facebookId);
                    DatabaseUtils.updateBaseInfoToUser();
                    callbackManager.authFirebaseCallback(true, null);
                } else {
                    findUserById(facebookId, new FirebaseCallbackManager() {
                        @Override
                        public void queryCallback(DataSnapshot dataSnapshot) {
                            callbackManager.authFirebaseCallback(false, dataSnapshot);
                        }
                    });
                }
            }
        });
    }

    /**
     * Starts the shared User afresh, so that the ids and ruby of an earlier sign-in are not stored
     * for this one.
     */
    public static User newUser() {
        User user = User.getInstance();
        user.addGoogleAccountInfo(null, null, null, null);
        user.facebookId = null;
        user.ruby = -1;
        return user;
    }

    /**
     * Gives queryCallback(DataSnapshot) the Users record of the user holding a Google or Facebook
     * id, found through IdReference, or null.
     */
    public static void findUserById(String id, final FirebaseCallbackManager callbackManager) {
        DatabaseUtils.getIdReference(id, new FirebaseCallbackManager() {
            @Override
            public void stringCallback(String uid) {
                if (uid != null)
                    DatabaseUtils.queryUserInfo(uid, callbackManager);
                else
                    callbackManager.queryCallback((DataSnapshot) null);
            }
        });
    }

    public static void signOut() {
        FirebaseAuth.getInstance().signOut();
    }
}
