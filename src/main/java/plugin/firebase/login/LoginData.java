package plugin.firebase.login;

import java.util.Hashtable;

import plugin.firebase.FirebaseCallbackManager;

/**
 * Static hand-over from FirebaseController.loginGoogle to the GoogleSignIn activity, which clears
 * the link flags once it has read them.
 */
public class LoginData {
    public static boolean linkWithAnonymous;
    public static boolean linkWithFacebook;

    static FirebaseCallbackManager callback;
    static String clientId;
    static Hashtable facebookParams;

    public static void setGoogleSignInCallback(FirebaseCallbackManager callbackManager) {
        callback = callbackManager;
    }

    public static void setGoogleClientId(String googleClientId) {
        clientId = googleClientId;
    }

    // Holds token and facebookId.
    public static void setFacebookParams(Hashtable params) {
        facebookParams = params;
    }
}
