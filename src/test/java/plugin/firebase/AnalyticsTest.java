/*
 * Tests the analytics calls of the plugin.firebase Lua module by reading the messages logged under
 * the FirebaseAnalytics tag, one per event or user property. Each test starts a host and inits the
 * plug-in, and exit runs the runtime listeners afterwards.
 */
package plugin.firebase;

import static org.junit.Assert.assertEquals;

import com.fenlaro.example.ExampleHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private ExampleHost host;

    @Before public void setUp() {
        host = ExampleHost.start();
        host.run("f = require 'plugin.firebase' f.init()");
    }

    @After public void tearDown() {
        host.exit();
    }

    private List<String> logged(String chunk) {
        return logged(() -> host.run(chunk));
    }

    private List<String> logged(Runnable action) {
        // Clears earlier messages so that only the action's own messages are returned.
        ShadowLog.reset();
        action.run();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) messages.add(item.msg);
        return messages;
    }

    @Test public void eachCallLogsItsEventWithTheValuesGiven() {
        // A bare name gets the default category, action and label, and value 1. Given values go in
        // the order category, action, label, value, so 'game', 'end', 'lvl', 3 logs category=game,
        // action=end, label=lvl, value=3.0.
        assertEquals(Arrays.asList(
                "logEvent: play {action=default_action, category=default_category, label=default_label, value=1.0}",
                "logEvent: win {action=end, category=game, label=lvl, value=3.0}",
                "logEvent: select_content {content_type=song, item_id=s1}",
                "logEvent: spend_virtual_currency {item_name=hint, value=5.0, virtual_currency_name=ruby}",
                "logEvent: tutorial_begin {}",
                "logEvent: tutorial_complete {}",
                "setUserProperty: level=7"),
                logged("f.logEvent('play') f.logEvent('win', 'game', 'end', 'lvl', 3)"
                        + " f.logEventSelectContent('song', 's1') f.logEventSpendMoney('hint', 'ruby', 5)"
                        + " f.logEventTutorialBegin() f.logEventTutorialComplete() f.setUserProperty('level', '7')"));
    }

    @Test public void eventWithoutAValueIsLoggedWithoutIt() {
        // Calls the controller directly with a null value, and the event is logged with no value
        // key.
        FirebaseAnalyticsController analytics = new FirebaseAnalyticsController();
        analytics.init(RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList("logEvent: quit {action=back, category=menu, label=home}"),
                logged(() -> analytics.logEvent("quit", "menu", "back", "home", null)));
    }

    @Test public void callsMissingAnArgumentLogNothing() {
        // A call that lacks a required argument logs nothing rather than a partial event.
        assertEquals(Arrays.asList(), logged("f.logEventSelectContent('song') f.logEventSelectContent(nil, 's1')"
                + " f.logEventSpendMoney('hint', 'ruby') f.logEventSpendMoney('hint', nil, 5)"
                + " f.setUserProperty('level') f.setUserProperty(nil, '7')"));
    }
}
