/*
 * A callback base class whose methods all do nothing. Callers subclass it and override only the
 * callbacks they expect, as getFriendInfo does with stringCallback.
 */
package plugin.firebase;

import com.google.firebase.database.DataSnapshot;

public class FirebaseCallbackManager {

    public void queryCallback(Object data) {
    }

    public void queryCallback(DataSnapshot dataSnapshot) {
    }

    public void authFirebaseCallback(boolean success) {
    }

    public void authFirebaseCallback(boolean success, DataSnapshot dataSnapshot) {
    }

    public void loginCallback(boolean successSignIn, boolean success, DataSnapshot dataSnapshot) {

    }

    public void stringCallback(String string) {

    }
}
