/*
 * Tests the sign-in calls of the plugin.firebase Lua module end to end on the host: anonymous
 * sign-in, Google through the GoogleSignIn activity, Facebook tokens, and links between them. Each
 * test starts signed out, with a global Lua listener, on, that keeps the last event in ev. ask
 * runs a call and then reads fields of that event, since host.run pumps until callbacks and
 * activities are done.
 */
package plugin.firebase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.fenlaro.example.ExampleHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccountManager;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private ExampleHost host;

    @Before
    public void setUp() {
        host = ExampleHost.start();
        // Signs out of Google and Firebase so that each test starts with no user.
        host.run("f = require 'plugin.firebase' f.logoutGoogle() f.logoutFirebase() function on(e) ev = e end");
    }

    // Runs a call that reports to on, then returns these fields of its event.
    private Object[] ask(String call, String fields) {
        // ev is cleared first, so a call that never reports leaves nil fields rather than an
        // earlier event.
        host.run("ev = nil " + call);
        // The fields are read in a second run, after the first run has pumped the callbacks.
        return host.run("return " + fields);
    }

    private Object anonymous() {
        return ask("f.authFirebaseAnonymously(on)", "ev.firebaseId")[0];
    }

    private void setDeviceAccount(String name) {
        ShadowAccountManager accounts = shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()));
        // A null name leaves the device with no Google account.
        accounts.removeAllAccounts();
        if (name != null)
            accounts.addAccount(new Account(name, "com.google"));
    }

    @Test
    public void anonymousSignInStoresUserWithRuby() {
        Object[] r = ask("f.authFirebaseAnonymously(on)", "ev.isError, ev.firebaseId");
        assertEquals(false, r[0]);
        // A new anonymous user is stored with ruby 100, which is read back as a string.
        assertEquals("100", ask("f.getUserInfoById('" + r[1] + "', on)", "ev.result.user.ruby")[0]);
    }

    @Test
    public void loginGoogleGivesAccountAndFirebaseIds() {
        Object[] r = ask("f.loginGoogle({}, on)", "ev.result.email, ev.result.firebaseId, ev.result.googleId");
        // The email is that of the account start adds to the device.
        assertEquals("player@example.com", r[0]);
        assertNotNull(r[1]);
        assertNotNull(r[2]);
    }

    @Test
    public void linkWithAnonymousKeepsUidAndIsUsedOnce() {
        setDeviceAccount("keeper@example.com");
        Object uid = anonymous();
        // Linking keeps the anonymous uid.
        assertEquals(uid, ask("f.loginGoogle({linkWithAnonymous = true}, on)", "ev.result.firebaseId")[0]);
        // The next plain login signs in to that user instead of linking again.
        host.run("f.logoutFirebase()");
        // After a new anonymous sign-in, a plain login returns the uid the Google account was
        // linked to.
        anonymous();
        assertEquals(uid, ask("f.loginGoogle({}, on)", "ev.result.firebaseId")[0]);
    }

    @Test
    public void googleIdHeldByAnotherUserGivesLinkedUser() {
        Object holder = ask("f.loginGoogle({}, on)", "ev.result.firebaseId")[0];
        host.run("f.logoutFirebase()");
        anonymous();
        // The Google id already belongs to holder, so linking fails. Sign-in counts as done,
        // successAuthFirebase is false, and the holder's record comes back as linkedUser.
        assertArrayEquals(new Object[] {false, holder}, ask("f.loginGoogle({linkWithAnonymous = true}, on)",
                "ev.result.successAuthFirebase, ev.result.linkedUser.uid"));
    }

    @Test
    public void facebookTokenGivesSameUserAndKeepsRuby() {
        String call = "f.authFirebaseWithFacebook({token = 'tok-same', facebookId = 'fb-same'}, on)";
        Object[] r = ask(call, "ev.isError, ev.firebaseId");
        assertEquals(false, r[0]);
        // Adds 25 to the starting 100.
        ask("f.updateRuby({uid = '" + r[1] + "', amount = 25}, on)", "ev.ruby");
        host.run("f.logoutFirebase()");
        // Signing in with the same token again gives the same uid, and ruby stays 125 rather than
        // being reset.
        assertEquals(r[1], ask(call, "ev.firebaseId")[0]);
        assertEquals("125", ask("f.getUserInfoById('" + r[1] + "', on)", "ev.result.user.ruby")[0]);
    }

    @Test
    public void linkAnonymousWithFacebookKeepsUidOrGivesHolder() {
        Object uid = anonymous();
        String link = "f.linkAnonymousWithFacebook({token = 'tok-link', facebookId = 'fb-link'}, on)";
        // Linking a signed-in anonymous user keeps its uid.
        assertArrayEquals(new Object[] {false, uid}, ask(link, "ev.isError, ev.firebaseId"));
        host.run("f.logoutFirebase()");
        anonymous();
        // A new anonymous user that links the same Facebook id fails and gets the first user as
        // linkedUser.
        assertArrayEquals(new Object[] {true, uid, "fb-link"},
                ask(link, "ev.isError, ev.linkedUser.uid, ev.linkedUser.facebookId"));
        host.run("f.logoutFirebase()");
        // With no signed-in user, the link reports an error at once.
        assertEquals(true, ask(link, "ev.isError")[0]);
    }

    @Test
    public void linkGoogleWithFacebookGivesBothIds() {
        // Google sign-in followed by a Facebook link puts both ids on the result.
        Object[] r = ask("f.linkGoogleWithFacebook({token = 'tok-both', facebookId = 'fb-both'}, on)",
                "ev.result.successAuthFirebase, ev.result.googleId, ev.result.facebookId");
        assertEquals(true, r[0]);
        assertNotNull(r[1]);
        assertEquals("fb-both", r[2]);
    }

    @Test
    public void loginGoogleWithoutDeviceAccountFails() {
        setDeviceAccount(null);
        // Google sign-in fails when the device has no account.
        assertEquals(true, ask("f.loginGoogle({}, on)", "ev.isError")[0]);
    }

    @Test
    public void logoutThenAnonymousSignInGivesNewUid() {
        Object uid = anonymous();
        // Signing in anonymously again keeps the current user.
        assertEquals(uid, anonymous());
        host.run("f.logoutGoogle() f.logoutFirebase()");
        // After signing out, a new anonymous user gets a new uid.
        assertNotEquals(uid, anonymous());
    }
}
