/*
 * Shared helpers and database key names for the Firebase plugin classes. It covers key sanitizing,
 * number conversions from host-app params, time until the next midnight, one process-wide progress
 * dialog, play-level names and snapshot-to-map conversion. Every member is static except the
 * KEYNAME constants, which are protected so that subclasses such as FirebaseController can use
 * them.
 */
package plugin.firebase;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;

import java.util.Calendar;
import java.util.HashMap;

public class FirebaseUtils {
    private static final String TAG = "Firebase";

    /**
     * Static, so one dialog is shared by every caller and every activity.
     */
    private static ProgressDialog mProgressDialog;

    protected static final String KEYNAME_USER = "Users";
    protected static final String KEYNAME_UPDATED_AT = "updatedAt";
    protected static final String KEYNAME_EXP = "exp";
    protected static final String KEYNAME_RUBY = "ruby";
    protected static final String KEYNAME_SCORE_VIOLIN = "scoreViolin";
    protected static final String KEYNAME_CHANGELOG = "changeLogs";
    protected static final String KEYNAME_UID = "uid";
    protected static final String KEYNAME_ID_REF = "IdReference";
    protected static final String KEYNAME_DEVICEID_REF = "DeviceIdReference";

    protected static final String KEYNAME_SONGS = "Songs";
    protected static final String KEYNAME_RECORD = "Records";
    protected static final String KEYNAME_RECORD_LIST = "recordList";
    protected static final String KEYNAME_SONGID = "songId";
    protected static final String KEYNAME_VERSION = "Versions";
    protected static final String KEYNAME_VERSION_NAME = "versionName";
    protected static final String KEYNAME_VERSION_CODE = "versionCode";
    protected static final String KEYNAME_DIFFICULT = "difficult";
    protected static final String KEYNAME_PURCHASED_SONG = "purchasedSongs";
    protected static final String KEYNAME_CATLIST = "Categories";
    protected static final String KEYNAME_CATEGORIES = "categories";

    protected static final String KEYNAME_CHALLENGE_SONG = "ChallengeSong";
    protected static final String KEYNAME_LAST_SONG = "LastChallengeSong";
    protected static final String KEYNAME_CHALLENGE_RESULT = "DailyChallengeResult";

    // Characters replaced with "_" so the string can be used as a database key
    private static final String invalidSymbols[] = { ".", "#", "$", "]" };

    /**
     * Wraps each symbol in a regex character class and replaces each match with "_". For example,
     * "a.b#c" becomes "a_b_c".
     */
    public static String removeInvalidSymbol(String string) {

        String newStr = string;

        for (int i = 0; i < invalidSymbols.length; i++) {
            newStr = newStr.replaceAll("[" + invalidSymbols[i] + "]", "_");
        }
        Log.d(TAG, "removeInvalidSymbol:");
        Log.d(TAG, "from: " + string);
        Log.d(TAG, "to: " + newStr);

        return newStr;
    }

    /**
     * Keeps only the low 32 bits. For example, 4294967297L becomes 1.
     */
    public static int castLongToInteger(long longValue) {
        return (int) longValue;
    }


    public static String getUid(){
        // Throws a NullPointerException when no user is signed in, because getCurrentUser then
        // returns null.
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /**
     * The object must be a Double, which is how numbers arrive in the params. Any fraction is cut
     * off, so 3.7 gives 3.
     */
    public static Long getLongFromParams(Object obj) {
        return ((Double) obj).longValue();
    }

    /**
     * Moves a Calendar to the next local midnight and subtracts the current time. It then adds the
     * zone's raw offset and converts milliseconds to seconds. For example, in UTC+7 at 23:00 local
     * time it gives 3600 + 25200 = 28800.
     */
    public static Long getDayRemainInSecond() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return (c.getTimeInMillis() - System.currentTimeMillis() + c.getTimeZone().getRawOffset()) / 1000L;
    }

    /**
     * The dialog is built only on the first call, so later calls reuse the first activity and
     * message, and a new message is ignored.
     */
    public static void showProgressDialog(Activity coronaActivity, String message) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(coronaActivity);
            if (message != null)
                mProgressDialog.setMessage(message);
            mProgressDialog.setIndeterminate(true);
        }
        mProgressDialog.show();
    }

    public static void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            // hide keeps the dialog object, so the next showProgressDialog can show it again.
            mProgressDialog.hide();
        }
    }

    /**
     * 2 maps to "medium" and 3 to "hard". Any other value, including 1, 0 or a negative number,
     * falls back to "easy".
     */
    public static String getPlayLevelKeyname(long playLevel) {
        String playLevelStr = "easy";

        if (playLevel == 2L) {
            playLevelStr = "medium";
        } else if (playLevel == 3L) {
            playLevelStr = "hard";
        }

        return playLevelStr;
    }

    /**
     * A mutable counter object. Anonymous callbacks can change it through a final reference, which
     * a captured local long would not allow.
     */
    public static class CountData {

        private long count;

        public CountData() {
            count = 0L;
        }

        public void addCount() {
            ++count;
        }

        public void resetCount() {
            count = 0L;
        }

        public long getCount() {
            return count;
        }
    }

    /**
     * Flattens only the direct children into key to toString() pairs. A nested child becomes its
     * value's toString text, and a child with a null value throws a NullPointerException.
     */
    public static HashMap<String, String> pushDataSnapshotToMap(DataSnapshot ds) {
        HashMap<String, String> map = new HashMap<String, String>();

        for (DataSnapshot child : ds.getChildren()) {
            map.put(child.getKey(), child.getValue().toString());
        }

        return map;
    }

    protected static final long topHitTimeRange = 172800000;    // two days in milliseconds

}
