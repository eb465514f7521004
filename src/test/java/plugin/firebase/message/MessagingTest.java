/*
 * Tests how CloudMessage reacts to push messages, topic changes and token refreshes inside an
 * ExampleHost under Robolectric. logged clears the Robolectric log, runs an action and returns, in
 * order, the messages logged under the tag CloudMessage.
 */
package plugin.firebase.message;

import static org.junit.Assert.assertEquals;

import com.fenlaro.example.ExampleHost;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private ExampleHost host;

    @Before public void setUp() {
        host = ExampleHost.start();
    }

    private List<String> logged(Runnable action) {
        ShadowLog.reset();
        action.run();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CloudMessage")) messages.add(item.msg);
        return messages;
    }

    @Test public void pushMessageLogsSenderAndBody() {
        assertEquals(Arrays.asList("From: news", "Notification Message Body: hello"),
                logged(() -> host.deliverPushMessage("news", "hello")));
        // With no body, only the sender line is logged.
        assertEquals(Arrays.asList("From: data"), logged(() -> host.deliverPushMessage("data", null)));
    }

    @Test public void setTopicAndUnsetTopicChangeTheNamedTopic() {
        // The private topics set is read once and stays live, so the asserts below see what
        // setTopic and unsetTopic did to it.
        Set<String> topics = ReflectionHelpers.getField(FirebaseMessaging.getInstance(), "topics");
        CloudMessage message = new CloudMessage();
        message.setTopic("news");
        assertEquals(Collections.singleton("news"), topics);
        message.unsetTopic("news");
        assertEquals(Collections.emptySet(), topics);
    }

    @Test public void tokenRefreshLogsTheToken() {
        // The expected line is built from FirebaseInstanceId's current token.
        assertEquals(Arrays.asList("Refreshed token: " + FirebaseInstanceId.getInstance().getToken()),
                logged(host::refreshToken));
    }
}
