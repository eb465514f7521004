/*
 * Wraps Firebase Cloud Messaging for the host app: it logs the extras of the Corona activity's
 * launch intent, subscribes to or unsubscribes from topics, and reads the instance ID token. The
 * methods share no state; each call fetches the messaging singletons or the activity afresh.
 */
package plugin.firebase.message;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

public class CloudMessage{
    private static final String TAG = "CloudMessage";

    public void logNotificationMessage() {
        Intent intent = CoronaEnvironment.getCoronaActivity().getIntent();

        // getExtras returns null when the intent carries no extras, and the loop is then skipped.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                // getString yields null for an extra that is not a String, so such values log as
                // null.
                String value = bundle.getString(key);
                Log.d(TAG, "Key: " + key + " Value: " + value);
            }
        }
    }

    public void setSubscription(boolean enable) {
        // A single fixed topic named "enabled" works as an on/off switch: true subscribes and
        // false unsubscribes.
        if (enable) {
            FirebaseMessaging.getInstance().subscribeToTopic("enabled");
            Log.d(TAG, "subscribeToTopic: enabled");
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("enabled");
            Log.d(TAG, "unsubscribeFromTopic: enabled");
        }
    }

    public void setTopic(String topicName) {
        FirebaseMessaging.getInstance().subscribeToTopic(topicName);
    }

    public void unsetTopic(String topicName) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName);
    }

    public String getToken() {
        // Get token
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token may still be null if none has been generated yet; it is logged and returned
        // unchanged.
        Log.d(TAG, "InstanceID token: " + token);
        return token;
    }
}
