/*
 * Holds the player's profile as one shared static instance, filled from Google sign-in data and a
 * Firebase uid, and converts it to a map for database writes. Fields that were never set are left
 * out of the map.
 */
package plugin.firebase.model;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;

@IgnoreExtraProperties
public class User {
    @Exclude
    private static User user = new User();

    public String googleId;
    public String email;
    public String displayName;
    public String photoURL;
    public String firebaseId;
    public String facebookId;
    /**
     * -1 means no ruby count is known; toMap omits it, so a count of 0 is written but -1 never is.
     */
    public int ruby = -1;

    @Exclude
    public static User getInstance() {
        return user;
    }

    @Exclude
    public void addGoogleAccountInfo(String googleId, String email, String displayName, String photoURL){
        this.googleId = googleId;
        this.email = email;
        this.displayName = displayName;
        this.photoURL = photoURL;
    }

    @Exclude
    public void addFirebaseId(String uid) {
        this.firebaseId = uid;
    }

    @Exclude
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();

        if (googleId != null) {
            result.put("googleId", googleId);
        }
        if (displayName != null) {
            result.put("displayName", displayName);
        }
        if (email != null) {
            result.put("email", email);
        }
        if (photoURL != null) {
            result.put("photoURL", photoURL);
        }
        // The Firebase id is stored under the key "uid", not under its field name. After only
        // addFirebaseId("abc"), the map is {uid=abc}.
        if (firebaseId != null) {
            result.put("uid", firebaseId);
        }
        if (facebookId != null) {
            result.put("facebookId", facebookId);
        }
        if (ruby != -1) {
            result.put("ruby", ruby);
        }
        return result;
    }

}
