/*
 * Hosts the Lua plug-ins on a simulated Android device. start builds a CoronaActivity, a Lua state
 * and a CoronaRuntime over them, installs a require that loads each module's LuaLoader class, and
 * adds a Google account to the device. run executes a chunk and returns its results as Java
 * values, then calls pump. pump drives the main looper and plays the part of Android for the
 * activities the plug-ins start, permission dialogs included, until nothing is left to do.
 * deliverPushMessage and refreshToken start the messaging services, and exit tells the runtime
 * listeners that the app is closing.
 */
package com.fenlaro.example;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import plugin.firebase.message.MyFirebaseInstanceIDService;
import plugin.firebase.message.MyFirebaseMessagingService;

/**
 * Plays Corona and Android for the plug-ins under Robolectric: the example's start, and the tests' host.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    // require "a.b" creates a.b.LuaLoader once and invokes it with the name at index 1.
    private static final String REQUIRE = "local load = ... function require(name) "
            + "if package.loaded[name] == nil then package.loaded[name] = load(name) end "
            + "return package.loaded[name] end";

    /**
     * The bottom activity: pump launches from it while started is empty.
     */
    private CoronaActivity activity;
    private CoronaRuntime runtime;
    private LuaState L;
    /**
     * Activities opened by launch, in the order they were opened. The last one is treated as the
     * one on top, and an entry is removed once its activity is finishing.
     */
    private final List<Started> started = new ArrayList<>();

    /** An activity the app started, with its caller and request code. */
    private static class Started {
        /**
         * caller is the activity that receives the result when activity finishes.
         */
        Activity activity, caller;
        /**
         * A negative code means no result is sent back when the activity finishes.
         */
        int requestCode;
    }

    public static ExampleHost start() {
        ExampleHost host = new ExampleHost();
        host.activity = Robolectric.buildActivity(CoronaActivity.class).setup().get();
        host.L = new LuaState();
        host.runtime = new CoronaRuntime(host.activity, host.L);
        // The chunk's ... is the loader pushed next, and calling the chunk with that one argument
        // defines the global require. Example: require 'plugin.firebase' builds
        // plugin.firebase.LuaLoader once and caches what it returns in package.loaded.
        host.L.load(REQUIRE, "require");
        host.L.pushJavaFunction(L -> {
            try {
                // Index 1 holds the module name. The loader's invoke pushes the module, and its
                // return value is the count of results handed back to Lua.
                return ((JavaFunction) Class.forName(L.toString(1) + ".LuaLoader").getDeclaredConstructor().newInstance()).invoke(L);
            } catch (ReflectiveOperationException e) {
                // Reflection failures, such as a module with no LuaLoader class, are rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        });
        // One argument and no results: this runs the chunk so that require exists before any
        // module is loaded.
        host.L.call(1, 0);
        shadowOf(AccountManager.get(host.activity)).addAccount(new Account("player@example.com", "com.google"));
        return host;
    }

    public Object[] run(String chunk) {
        // Results are counted from the stack height before the call, so values already on the
        // stack are left out.
        int base = L.getTop();
        L.load(chunk, "chunk");
        // MULTRET keeps every value the chunk returns. For example, return 1, 'a' leaves two
        // values above base.
        L.call(0, LuaState.MULTRET);
        Object[] results = new Object[L.getTop() - base];
        for (int i = 0; i < results.length; i++) {
            int index = base + i + 1;
            // Nil stays null, and numbers come back as Double, so return 1 gives 1.0. Tables,
            // functions and the other types are turned into strings by Lua's tostring.
            switch (L.type(index)) {
                case NIL: break;
                case BOOLEAN: results[i] = L.toBoolean(index); break;
                case NUMBER: results[i] = L.toNumber(index); break;
                case STRING: results[i] = L.toString(index); break;
                default:
                    L.getGlobal("tostring");
                    L.pushValue(index);
                    L.call(1, 1);
                    // The tostring result stays on the stack. The indexes used here are absolute,
                    // and setTop below drops it.
                    results[i] = L.toString(-1);
            }
        }
        // Restores the stack to its height before the call.
        L.setTop(base);
        // Pumping after the chunk lets posted callbacks and started activities run, so listeners
        // fire before run returns.
        pump();
        return results;
    }

    public void pump() {
        // Loops until a pass idles the main looper, launches no activity and finds no finishing
        // one, since each of these can queue more work.
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // Launches from the topmost started activity, or from the host activity when none is
            // open.
            busy = launch(started.isEmpty() ? activity : started.get(started.size() - 1).activity);
            // Iterates over a copy because entries are removed inside the loop.
            for (Started s : new ArrayList<>(started)) {
                if (s.activity.isFinishing()) {
                    started.remove(s);
                    busy = true;
                    // Only a start that asked for a result hands the finished activity's code and
                    // data back to its caller, which may in turn start or finish more.
                    if (s.requestCode >= 0) {
                        ShadowActivity finished = shadowOf(s.activity);
                        shadowOf(s.caller).internalCallDispatchActivityResult(null, s.requestCode, finished.getResultCode(), finished.getResultIntent());
                    }
                }
            }
        }
    }

    // Launches the activities started so far by caller, and those they start in turn; false if none.
    private boolean launch(Activity caller) {
        List<ShadowActivity.IntentForResult> intents = new ArrayList<>();
        // Drains the start requests recorded on the host activity's shadow. Inserting each one at
        // the front reverses the order they are yielded in.
        for (ShadowActivity.IntentForResult i; (i = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            intents.add(0, i);
        }
        try {
            for (ShadowActivity.IntentForResult i : intents) {
                // A permission request opens no activity. It is answered at once through the
                // caller's result dispatch, under the key Android uses for permission results.
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.intent.getAction())) {
                    // The system dialog's answer: every asked permission granted (PERMISSION_GRANTED is 0).
                    String[] names = i.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
                    Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]);
                    shadowOf(caller).internalCallDispatchActivityResult("@android:requestPermissions:", i.requestCode, Activity.RESULT_OK, answer);
                    continue;
                }
                Started s = new Started();
                s.caller = caller;
                s.requestCode = i.requestCode;
                // The target class is found by the intent's component name and built with the
                // intent, so it reads the same extras it would get on a device.
                Class<? extends Activity> cls = Class.forName(i.intent.getComponent().getClassName()).asSubclass(Activity.class);
                s.activity = Robolectric.buildActivity(cls, i.intent).setup().get();
                started.add(s);
                // Recurses so that activities the new one starts during setup are launched before
                // the next intent.
                launch(s.activity);
            }
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        // True when at least one intent was taken, which keeps pump looping.
        return !intents.isEmpty();
    }

    public void exit() {
        // Tells each registered listener that the runtime is exiting, then clears the shared list
        // so that a later host does not notify these listeners again.
        for (CoronaRuntimeListener listener : CoronaEnvironment.getRuntimeListeners()) {
            listener.onExiting(runtime);
        }
        CoronaEnvironment.getRuntimeListeners().clear();
    }

    public void deliverPushMessage(String from, String body) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", from).putExtra("body", body);
        // The intent action selects the event. create and then startCommand, with flags 0 and
        // start id 1, play the service's start, and pump runs what it posts.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        pump();
    }

    public void refreshToken() {
        Intent intent = new Intent("com.google.firebase.INSTANCE_ID_EVENT");
        Robolectric.buildService(MyFirebaseInstanceIDService.class, intent).create().startCommand(0, 1);
        pump();
    }

    /** The start: runs the script named by args[0] (example/main.lua by default) under Robolectric. */
    public static void main(String[] args) {
        // The script path is passed in a system property because JUnit builds its own instance to
        // run runScript.
        System.setProperty("example.script", args.length > 0 ? args[0] : "example/main.lua");
        Result result = JUnitCore.runClasses(ExampleHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 0 only when every test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void runScript() throws Exception {
        // Sends Robolectric's log to standard output so the plug-ins' log lines are visible.
        ShadowLog.stream = System.out;
        ExampleHost host = start();
        host.run(new String(Files.readAllBytes(Paths.get(System.getProperty("example.script"))), "UTF-8"));
        // After the script, a push message to a topic and a token refresh exercise the messaging
        // services, and exit then runs the listeners.
        host.deliverPushMessage("/topics/enabled", "A new song is waiting for you");
        host.refreshToken();
        host.exit();
    }
}
