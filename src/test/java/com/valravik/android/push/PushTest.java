/*
 * Tests the push path: posting the token, handling FCM messages, showing notifications, handing
 * messages to a registered listener, and tracking taps. Messages are fed in by creating
 * FcmPushListenerService through Robolectric and calling onMessageReceived directly. Results are
 * checked as server records of class "n" or "t" and as notifications in the shadowed
 * NotificationManager.
 */
package com.valravik.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.brirarix.game.bubbleshooter.Splash;
import com.google.firebase.messaging.RemoteMessage;
import com.valravik.android.Pyze;
import com.valravik.android.PyzeManager;
import com.valravik.android.push.dto.PyzePushMessage;
import com.valravik.android.push.fcm.FcmPushListenerService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import testsupport.AppTest;

public class PushTest extends AppTest {

    private void launch() {
        Pyze.initialize(app);
        awaitRecord("i", "install");
        settle();
    }

    /**
     * Builds an FCM data payload. A null mid leaves out both mid and cid, which tests the path
     * without ids. The two buttons form a JSON array string, and only the first has a deep link.
     */
    private static Map<String, String> data(String mid, String cid) {
        Map<String, String> data = new HashMap<>();
        if (mid != null) {
            data.put("mid", mid);
            data.put("cid", cid);
        }
        data.put("title", "Bonus round");
        data.put("msg", "Play now for double points");
        data.put("deeplinkUrl", "bubbleblaster://bonus");
        data.put("buttons", "[{\"name\":\"Play\",\"deeplinkUrl\":\"bubbleblaster://play\"},{\"name\":\"Open\"}]");
        return data;
    }

    private void receive(Map<String, String> data) {
        FcmPushListenerService service = Robolectric.setupService(FcmPushListenerService.class);
        // The sender address only satisfies the builder; everything the library reads is in the
        // data map.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.example").setData(data).build());
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void tokenIsPostedAndKeptForTheDailyTraits() throws Exception {
        launch();
        Pyze.setPushToken("token-1");
        // The token record, of class "t", carries the token under properties.registrationToken.
        assertEquals("token-1", awaitRecord("t", "token-1").getJSONObject("properties").getString("registrationToken"));

        // the next day's device traits carry the stored token
        settle();
        stopServer();
        startServer();
        // A last-traits time of 1 ms after 1970 lies far in the past, so the next initialize is
        // expected to send device traits again.
        app.getSharedPreferences("pyze", Context.MODE_PRIVATE).edit().putLong("t-msSince1970", 1L).commit();
        Pyze.initialize(app);
        // The first traits record is awaited by its empty advertisingId, and then one that also
        // carries the stored token.
        awaitRecord("t", "advertisingId\":\"\"");
        waitFor("device traits with the token", () -> records("t").toString().contains("\"registrationToken\":\"token-1\""));
    }

    @Test
    public void tokenArrivingBeforeInitializeIsPostedByIt() {
        // A token that comes before initialize is held in PyzeManager.fcmToken until launch posts
        // it.
        Robolectric.setupService(FcmPushListenerService.class).onNewToken("early-token");
        assertEquals("early-token", PyzeManager.fcmToken);
        launch();
        awaitRecord("t", "early-token");
    }

    @Test
    public void incomingMessageIsAcknowledgedAndShownWithItsButtons() throws Exception {
        launch();
        Map<String, String> data = data("m-1", "c-1");
        // a picture that can't be had leaves the notification without one
        data.put("mediaUrl", "http://127.0.0.1:" + PORT + "/missing.png");
        receive(data);
        // The delivery receipt is an "n" record whose attributes.mid matches the message.
        JSONObject receipt = awaitRecord("n", "delivered");
        assertEquals("m-1", receipt.getJSONObject("attributes").getString("mid"));

        waitFor("the notification", () -> notifications().size() == 1);
        Notification notification = notifications().get(0);
        assertEquals("Bonus round", notification.extras.getString(Notification.EXTRA_TITLE));
        // Each button becomes a notification action, in order, so the first is titled "Play".
        assertEquals(2, notification.actions.length);
        assertEquals("Play", notification.actions[0].title.toString());
    }

    @Test
    public void messageWithoutIdsIsShownWithoutReceiptAndWithoutDataNothingHappens() {
        launch();
        // An empty payload shows nothing. A payload without ids is shown but sends no receipt.
        receive(new HashMap<String, String>());
        receive(data(null, null));
        waitFor("the notification", () -> notifications().size() == 1);
        // Absence can't be awaited, so work is settled before checking that no "n" record came.
        settle();
        assertTrue(records("n").isEmpty());
    }

    @Test
    public void registeredListenerGetsTheMessageInsteadOfANotification() {
        launch();
        PyzePushMessage[] received = new PyzePushMessage[1];
        // With a listener registered the message goes to it and no notification is posted.
        // actionInfo holds the deep link and actionButtons keeps the payload order.
        Pyze.registerForPushNotification(message -> received[0] = message);
        receive(data("m-2", "c-2"));
        waitFor("the listener", () -> received[0] != null);
        assertEquals("bubbleblaster://bonus", received[0].actionInfo);
        assertEquals("Open", received[0].actionButtons.get(1).buttonName);
        settle();
        assertTrue(notifications().isEmpty());

        // The app can still post the message itself, and notifyPushOpened records a "clicked"
        // action.
        Pyze.showPushNotification(received[0]);
        waitFor("the notification", () -> notifications().size() == 1);
        Pyze.notifyPushOpened(received[0]);
        awaitRecord("n", "\"action\":\"clicked\"");
    }

    @Test
    public void tappingOpensTheLinkOrTheAppAndReportsTheAction() {
        launch();
        receive(data("m-3", "c-3"));
        waitFor("the notification", () -> notifications().size() == 1);
        Notification notification = notifications().get(0);

        // The intent saved in the content PendingIntent is delivered straight to the receiver, as
        // a tap would.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        new PyzePushTrackingReceiver().onReceive(app, tap);
        // A tap with a deep link records openUrl, clears the notification and starts ACTION_VIEW
        // on the link.
        awaitRecord("n", "\"action\":\"openUrl\"");
        assertTrue(notifications().isEmpty());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("bubbleblaster://bonus", opened.getDataString());

        // The second button has no deep link, so it records openApp and starts Splash, and no
        // other activity is started.
        Intent button = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        new PyzePushTrackingReceiver().onReceive(app, button);
        awaitRecord("n", "\"action\":\"openApp\"");
        opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Splash.class.getName(), opened.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(records("n").isEmpty());
    }
}
