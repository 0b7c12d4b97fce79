/*
 * Tests the library's in-app messages under Robolectric, against the server that AppTest starts
 * for each test with the messages from its stub file. Most tests call launch first, so that
 * messages are read only after initialization has reached the server. Library callbacks return
 * results asynchronously: each one writes into a one-element array, and waitFor runs the main
 * looper until the array is filled. The dialog helpers find the message dialog by its fragment tag
 * and read its text views, which lets tests tell which message is showing.
 */
package com.valravik.android.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.brirarix.game.bubbleshooter.BubbleShooterActivity;
import com.pelvirio.bubbleblaster.R;
import com.valravik.android.Pyze;
import com.valravik.android.PyzeMetrics;
import com.valravik.android.inapp.common.Utility;
import com.valravik.android.service.PyzeRestAPI;
import com.valravik.android.constants.Constants;
import com.valravik.android.inapp.dto.MetadataList;
import com.valravik.android.inapp.templates.ui.InAppNotificationTemplateDialogFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import testsupport.AppTest;

public class InAppTest extends AppTest {

    /**
     * Waiting for the install record shows that initialization reached the server, and settle then
     * lets the rest of the startup work finish so later counts and headers don't race with it.
     */
    private void launch() {
        Pyze.initialize(app);
        awaitRecord("i", "install");
        settle();
    }

    private MetadataList headers(Constants.PyzeInAppMessageType type) {
        // A lambda can capture only effectively final locals, so the callback writes into this
        // array slot instead.
        MetadataList[] found = new MetadataList[1];
        Pyze.getMessageHeadersForType(type, list -> found[0] = list);
        waitFor("headers of " + type, () -> found[0] != null);
        return found[0];
    }

    private static InAppNotificationTemplateDialogFragment dialog(Activity activity) {
        // Returns null when no fragment holds the tag, and tests use that to see that the dialog
        // has closed.
        return (InAppNotificationTemplateDialogFragment) activity.getFragmentManager().findFragmentByTag("pyze_dialog");
    }

    private static String text(InAppNotificationTemplateDialogFragment dialog, int id) {
        // Assumes the fragment's view exists and that the id names a TextView, otherwise it
        // throws.
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    private static void awaitShown(Activity activity, String body) {
        // The fragment can be attached before its view exists, so both are checked before any text
        // is read.
        waitFor("the dialog showing " + body, () -> dialog(activity) != null && dialog(activity).getView() != null
                && text(dialog(activity), R.id.msgTextview).equals(body));
    }

    @Test
    public void devModeUsesItsEndpointsAndPrintsTheDeviceToken() {
        // The dev-mode flag is put in the manifest meta-data before launch so that initialization
        // reads it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean("com.valravik.android.PyzeDevMode", true);
        launch();
        assertTrue(PyzeRestAPI.getUnreadMessageCountApi().endsWith("/api/devmode/inapp/count/"));
        // -2 is a sentinel no real count takes, so the wait ends only on a delivered value.
        int[] count = {-2};
        Pyze.countNewUnFetched(n -> count[0] = n);
        waitFor("the count", () -> count[0] == 2);

        // The expected token is built from this install's app key and instance id, then matched
        // exactly against the messages logged under the "Pyze" tag.
        String token = Utility.getObfuscatedString(PyzeMetrics.getPyzeAppKey(app), PyzeMetrics.getPyzeAppInstanceId(app), "ASCII-85");
        boolean printed = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Pyze")) {
            printed |= item.msg.equals(token);
        }
        assertTrue(printed);
        // Fixed inputs pin the helper's exact output for both the "ASCII-85" and "pid" modes, so a
        // change to either fails here.
        assertEquals("<~@;p0;CLqcPBl8!6@;]Rd/MR~>", Utility.getObfuscatedString("app-key", "instance-1", "ASCII-85"));
        assertEquals("z3dL", Utility.getObfuscatedString("\0\0\0\0", "z", "pid"));
    }

    @Test
    public void countsTheMessagesNotFetchedYet() {
        launch();
        int[] count = {-2};
        Pyze.countNewUnFetched(n -> count[0] = n);
        // The wait accepts any delivered value, so a wrong count fails the assertion instead of
        // timing out.
        waitFor("the count", () -> count[0] != -2);
        assertEquals(2, count[0]);
    }

    @Test
    public void fetchedMessageIsReadOnTheServerAndTheDevice() throws Exception {
        launch();
        // With the stub messages the server starts with two unread messages and none read.
        assertEquals(2, headers(Constants.PyzeInAppMessageType.PyzeInAppTypeUnread).size());
        assertEquals(0, headers(Constants.PyzeInAppMessageType.PyzeInAppTypeRead).size());

        JSONObject[] message = new JSONObject[1];
        // Fetching the content of message m-100 is what marks it read.
        Pyze.getMessageWithContentID("c-10", "m-100", m -> message[0] = m);
        waitFor("the message", () -> message[0] != null);
        assertEquals("Clear three levels this weekend for a golden bubble.", message[0].getString("msg"));

        // After the fetch only m-101 is unread, m-100 ("Weekend bonus") is read, and the total
        // stays at 2.
        MetadataList unread = headers(Constants.PyzeInAppMessageType.PyzeInAppTypeUnread);
        assertEquals(1, unread.size());
        assertEquals("m-101", unread.get(0).mid);
        MetadataList read = headers(Constants.PyzeInAppMessageType.PyzeInAppTypeRead);
        assertEquals(1, read.size());
        assertEquals("Weekend bonus", read.get(0).title);
        assertEquals(2, headers(Constants.PyzeInAppMessageType.PyzeInAppTypeAll).size());
    }

    @Test
    public void dialogShowsTheMessagesAndHandsAButtonClickToTheListener() {
        launch();
        // setup drives the activity to resumed so that it can host the dialog fragment.
        Activity activity = Robolectric.buildActivity(BubbleShooterActivity.class).setup().get();
        Pyze.InAppStatus[] clicked = new Pyze.InAppStatus[1];
        Pyze.showInAppNotificationUI(activity, status -> clicked[0] = status);
        awaitShown(activity, "Clear three levels this weekend for a golden bubble.");
        InAppNotificationTemplateDialogFragment dialog = dialog(activity);
        assertEquals("Weekend bonus", text(dialog, R.id.headerTextview));
        assertEquals("1 of 2", text(dialog, R.id.counter_textview));
        // Button visibility follows the shown message: the second button is visible and the third
        // is gone.
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.secondButton).getVisibility());
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.thirdButton).getVisibility());

        // The counter is then read from the fragment found before the click, so the dialog is
        // expected to change in place.
        dialog.getView().findViewById(R.id.btn_next).performClick();
        awaitShown(activity, "Ten new levels are waiting in the level selector.");
        assertEquals("2 of 2", text(dialog, R.id.counter_textview));
        dialog.getView().findViewById(R.id.firstButton).performClick();
        waitFor("the dialog closed", () -> dialog(activity) == null);

        // The status names the message on screen at the click (m-101 / c-11) and the first
        // button's index 0 and deep link.
        assertEquals("m-101", clicked[0].mId);
        assertEquals("c-11", clicked[0].cId);
        assertEquals(0, clicked[0].buttonId);
        assertEquals("bubbleblaster://levels", clicked[0].deeplinkUrl);
    }

    @Test
    public void requestBeforeInitializationIsShownOnceItFinishes() throws Exception {
        Activity activity = Robolectric.buildActivity(BubbleShooterActivity.class).setup().get();
        // With no initialization yet the request shows nothing, and initialize must then show it.
        Pyze.showInAppNotificationUI(activity, status -> { });
        assertNull(dialog(activity));
        Pyze.initialize(app);
        awaitShown(activity, "Clear three levels this weekend for a golden bubble.");

        // a returning launch, in a new process, shows a request made before it too
        settle();
        // The library's static fields are reset and a new server started while the Application and
        // its storage stay, which stands for a returning launch.
        stopServer();
        startServer();
        Activity returning = Robolectric.buildActivity(BubbleShooterActivity.class).setup().get();
        Pyze.showInAppNotificationUI(returning, status -> { });
        Pyze.initialize(app);
        awaitShown(returning, "Clear three levels this weekend for a golden bubble.");
    }

    @Test
    public void dialogTakesTheGivenColoursAndCloses() {
        launch();
        Activity activity = Robolectric.buildActivity(BubbleShooterActivity.class).setup().get();
        // Passing type All with a colour string, the bottom bar's background must equal that
        // colour once parsed.
        Pyze.showInAppNotificationUI(activity, Constants.PyzeInAppMessageType.PyzeInAppTypeAll, "#112233", status -> { });
        awaitShown(activity, "Clear three levels this weekend for a golden bubble.");
        View bar = dialog(activity).getView().findViewById(R.id.bottom_bar_container_0);
        assertEquals(Color.parseColor("#112233"), ((ColorDrawable) bar.getBackground()).getColor());

        // Closing is observed with waitFor because removing the fragment completes on the main
        // looper.
        Pyze.closeInAppMessageDialog(activity);
        waitFor("the dialog closed", () -> dialog(activity) == null);
    }
}
