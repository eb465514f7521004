/*
 * Wraps the Firebase Analytics SDK so callers can log events without building Bundles themselves.
 * init must run first because it fetches the shared FirebaseAnalytics instance into the field that
 * every other method reads. logEvent maps its generic category, action, label and value arguments
 * onto custom keys. The logEventX methods fill the SDK's predefined event names and parameter
 * keys.
 */
package plugin.firebase;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyticsController {

    private static final String TAG = "Fenlaro";

    /**
     * Stays null until init runs.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    public void init(Context context) {

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

    }

    public void logEvent(String eventName, String category, String action, String label, Double value) {
        // Before init this drops the event silently instead of throwing.
        if (mFirebaseAnalytics != null) {
            Log.d(TAG, "logEvent Analytics: " + eventName + " " + category + " " + action);
            Bundle params = new Bundle();
            params.putString("action", action);
            params.putString("category", category);
            params.putString("label", label);
            // A null value is left out of the event.
            if (value != null)
                params.putDouble("value", value);
            mFirebaseAnalytics.logEvent(eventName, params);
        }
    }

    /**
     * Unlike logEvent, this and the logEventX methods below have no null check, so calling them
     * before init throws a NullPointerException.
     */
    public void setUserProperty(String name, String value) {
        mFirebaseAnalytics.setUserProperty(name, value);
    }

    /**
     * The level goes in as a long under a custom "level" key, while the character uses the SDK's
     * predefined parameter.
     */
    public void logEventLevelUp(long level, String characterStr) {
        Bundle params = new Bundle();
        params.putLong("level", level);
        params.putString(FirebaseAnalytics.Param.CHARACTER, characterStr);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, params);
    }

    public void logEventSelectContent(String type, String id) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        params.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    /**
     * An empty Bundle is passed because these predefined events carry no parameters here.
     */
    public void logEventTutorialBegin() {
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_BEGIN, new Bundle());
    }

    public void logEventTutorialComplete() {
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, new Bundle());
    }

    public void logEventShare(String contentType, String itemId) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        params.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, params);
    }

    /**
     * The amount is logged as a double under the SDK's VALUE parameter, alongside the item and
     * virtual currency names.
     */
    public void logEventSpendMoney(String itemName, String currencyName, double value) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        params.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, currencyName);
        params.putDouble(FirebaseAnalytics.Param.VALUE, value);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, params);
    }

}
