/*
 * Gives the host app one facade for Firebase analytics, sign-in, database and storage work. Most
 * methods pass their arguments straight to static helpers in DatabaseUtils, StorageUtils,
 * AuthAccount or GoogleSignIn. Results come back asynchronously through the
 * FirebaseCallbackManager that the caller supplies. Google sign-in works by writing static
 * settings into LoginData and then starting the GoogleSignIn activity. Analytics calls go through
 * one FirebaseAnalyticsController, which analyticsInit must set up first.
 */
package plugin.firebase;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ansca.corona.CoronaActivity;

import java.util.Hashtable;

import plugin.firebase.auth.AuthAccount;
import plugin.firebase.database.DatabaseUtils;
import plugin.firebase.login.GoogleSignIn;
import plugin.firebase.login.LoginData;
import plugin.firebase.storage.StorageUtils;

public class FirebaseController extends FirebaseUtils {
    private static final String TAG = "Firebase";

    /**
     * A single instance per controller, so analyticsInit and every analytics call on this
     * controller share the same initialized SDK handle.
     */
    private FirebaseAnalyticsController mAnalytics = new FirebaseAnalyticsController();

    /**
     * Passed to LoginData on every Google login, before the sign-in activity starts.
     */
    private static final String client_id = "YOUR_CLIENT_ID.apps.googleusercontent.com";

    public void analyticsInit(Context context) {
        mAnalytics.init(context);
    }

    /**
     * A null value is left out of the event.
     */
    public void analyticsLogEvent(String eventName, String category, String action, String label, Double value) {
        mAnalytics.logEvent(eventName, category, action, label, value);
    }

    /**
     * Writes the callback, client id and link options into LoginData's static state, then starts
     * GoogleSignIn. The order matters: everything is set before startActivity. linkWithAnonymous
     * wins when both keys are present, so the Facebook params are then ignored. Its value must be
     * a Boolean and the Facebook value a Hashtable, or the casts throw ClassCastException.
     * LoginData.linkWithFacebook is only ever set to true here, never cleared.
     */
    public void loginGoogle(Hashtable params, CoronaActivity coronaActivity,
                            FirebaseCallbackManager mCallbackManager) {
        LoginData.setGoogleSignInCallback(mCallbackManager);
        Log.d(TAG, "set client id");
        LoginData.setGoogleClientId(client_id);
        Log.d(TAG, "loginGoogle: linkWithAnonymous = " + params.get("linkWithAnonymous"));
        Log.d(TAG, "loginGoogle: linkWithFacebook = " + params.get("linkWithFacebook"));
        if (params.get("linkWithAnonymous") != null) {
            LoginData.linkWithAnonymous = (Boolean) params.get("linkWithAnonymous");
        } else if (params.get("linkWithFacebook") != null) {
            LoginData.linkWithFacebook = true;
            Hashtable facebookParams = (Hashtable) params.get("linkWithFacebook");
            Log.d(TAG, "loginGoogle: facebookParams = " + facebookParams.get("displayName"));
            LoginData.setFacebookParams(facebookParams);
        }
        Log.d(TAG, "call google signIn from firebase controller");
        Intent intent = new Intent(coronaActivity, GoogleSignIn.class);
        coronaActivity.startActivity(intent);
    }

    /**
     * Wraps the Facebook params under "linkWithFacebook" so loginGoogle takes its Facebook branch.
     */
    public void linkGoogleWithFacebook(CoronaActivity coronaActivity, Hashtable params, FirebaseCallbackManager callbackManager) {
        Hashtable loginParams = new Hashtable();
        loginParams.put("linkWithFacebook", params);
        loginGoogle(loginParams, coronaActivity, callbackManager);
    }

    public void getUserInfoById(String id, final FirebaseCallbackManager mCallbackManager) {
        DatabaseUtils.getUserInfoById(id, mCallbackManager);
    }

    public void authFirebaseWithFacebook(CoronaActivity coronaActivity, Hashtable params, FirebaseCallbackManager mCallbackManager) {
        // A fresh AuthAccount is built for each call, so no auth object is kept between calls.
        AuthAccount mAuth = new AuthAccount(coronaActivity);
        mAuth.authFirebaseWithFacebook(params, mCallbackManager);
    }

    public void authFirebaseAnonymously(CoronaActivity coronaActivity, FirebaseCallbackManager mCallbackManager) {
        AuthAccount mAuth = new AuthAccount(coronaActivity);
        mAuth.authFirebaseAnonymously(mCallbackManager);
    }

    public void linkAnonymousWithFacebook(Hashtable params, CoronaActivity coronaActivity, FirebaseCallbackManager callbackManager) {
        AuthAccount mAuth = new AuthAccount(coronaActivity);
        mAuth.linkAnonymouslyWithFacebook(params, callbackManager);
    }

    public void updateScore(Hashtable params, FirebaseCallbackManager callbackManager) {
        DatabaseUtils.updateScore(params, callbackManager);
    }

    public void updateExp(Hashtable params, FirebaseCallbackManager callbackManager) {
        DatabaseUtils.updateExp(params, callbackManager);
    }

    public void updateRuby(Hashtable params, FirebaseCallbackManager callbackManager) {
        DatabaseUtils.updateRuby(params, callbackManager);
    }

    public void uploadToFirebase(Hashtable params, FirebaseCallbackManager callbackManager) {
        StorageUtils.uploadFile(params, callbackManager);
    }

    public void getFileURLByPath(String path, FirebaseCallbackManager mCallbackManager) {
        StorageUtils.getFileURLByPath(path, mCallbackManager);
    }

    /**
     * A missing "songId" or "instrument" key reaches StorageUtils as null.
     */
    public void getFileURLBySongId(Hashtable params, FirebaseCallbackManager mCallbackManager) {
        String songId = (String)params.get("songId");
        String instrument = (String)params.get("instrument");
        StorageUtils.getFileURLBySongId(songId, instrument, mCallbackManager);
    }

    public void getAllSongPath(FirebaseCallbackManager mCallbackManager) {
        DatabaseUtils.getAllSongPath(mCallbackManager);
    }

    public void getLinkSoundfont(FirebaseCallbackManager mCallbackManager) {
        DatabaseUtils.getLinkSoundfont(mCallbackManager);
    }

    public void signOutGoogle() {
        GoogleSignIn.signOut();
    }

    public void signOutFirebase() {
        AuthAccount.signOut();
    }

    /**
     * Looks up the user in two steps. First the device id resolves to a uid through
     * getIdReference, and then that uid's user info is fetched with the caller's callback.
     */
    public void getFriendInfo(String deviceId, final FirebaseCallbackManager callbackManager) {

        FirebaseCallbackManager idCallback = new FirebaseCallbackManager() {
            @Override
            public void stringCallback(String uid) {
                // With no uid the caller still gets a reply, a null queryCallback. The cast to
                // Object is needed because a bare null would pick the more specific DataSnapshot
                // overload.
                if (uid != null)
                    getUserInfoById(uid, callbackManager);
                else
                    callbackManager.queryCallback((Object) null);
            }
        };

        DatabaseUtils.getIdReference(deviceId, idCallback);
    }

    public void getSongList(FirebaseCallbackManager callbackManager) {
        DatabaseUtils.getSongList(callbackManager);
    }

    public void addSongToUser(Hashtable params, FirebaseCallbackManager callbackManager) {
        DatabaseUtils.addSongToUser(params, callbackManager);
    }

    public void getSongRecords(Hashtable params, FirebaseCallbackManager callbackManager) {
        DatabaseUtils.getSongRecords(params, callbackManager);
    }

    public void getCategoryList(FirebaseCallbackManager callbackManager){
        DatabaseUtils.getCategoryList(callbackManager);
    }

    public void getTopHitSonglist(FirebaseCallbackManager callbackManager){
        DatabaseUtils.getTopHitSonglist(callbackManager);
    }

    /**
     * No callback is taken, so the caller gets no result or error.
     */
    public void putDeviceId(Hashtable params) {
        DatabaseUtils.putDeviceId(params);
    }

    public void getLastUserForDevice(String deviceId, FirebaseCallbackManager callbackManager) {
        DatabaseUtils.getLastUserForDevice(deviceId, callbackManager);
    }

    public void logEventTutorialBegin() {
        mAnalytics.logEventTutorialBegin();
    }

    public void logEventTutorialComplete() {
        mAnalytics.logEventTutorialComplete();
    }

    public void logEventSelectContent(String type, String id) {
        mAnalytics.logEventSelectContent(type, id);
    }

    public void setUserProperty(String name, String value) {
        mAnalytics.setUserProperty(name, value);
    }

    public void logEventSpendMoney(String itemName, String currencyName, double value) {
        mAnalytics.logEventSpendMoney(itemName, currencyName, value);
    }

}
