/*
 * Robolectric tests of the analytics SDK against AppTest's local server. Each test initializes
 * Pyze and drives launches, network changes, server failures, activity lifecycles, opt-out,
 * deletion or identity calls. It then checks the records the server holds under class names such
 * as "i", "t", "s", "e" and "u", the files cached in the SDK's storage directory, and the "pyze"
 * preferences. newProcess and setNetwork stand for a restart of the app and a change in
 * connectivity.
 */
package com.valravik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brirarix.game.bubbleshooter.BubbleShooterActivity;
import com.valravik.android.db.PyzeStorageEntity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import testsupport.AppTest;

public class AnalyticsTest extends AppTest {

    /**
     * The SDK's counters and state, such as numLaunches, lastDaysUsed and RETRY_COUNT, are seeded
     * and read through these preferences.
     */
    private SharedPreferences store() {
        return app.getSharedPreferences("pyze", Context.MODE_PRIVATE);
    }

    /** Initializes as the app does and waits for the first launch's install record. */
    private void firstLaunch() {
        Pyze.initialize(app);
        awaitRecord("i", "install");
        settle();
    }

    /** A new process of the same install: static state is gone, stored data stays. */
    private void newProcess() throws Exception {
        settle();
        stopServer();
        startServer();
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets either a connected mobile network or no network. The broadcast below is sent
        // explicitly so that registered receivers such as PyzeNetworkListner see the change.
        shadowOf(cm).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED)
                : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private File[] cachedFiles() {
        // Record files in the SDK's storage directory; their names begin with the class, as in
        // "i---".
        return PyzeStorageEntity.getPyzeStoragePath(app).listFiles();
    }

    /**
     * Formats a date daysBefore days back as yyyyMMdd in GMT. For example, 1 gives yesterday's GMT
     * date, matching the format of lastDaysUsed and lastSeenDay.
     */
    private static String day(int daysBefore) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -daysBefore);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(calendar.getTime());
    }

    private static void event(String name) {
        PyzeEvents.postCustomEventWithAttributes(name, new HashMap<String, Object>());
    }

    @Test
    public void firstLaunchPostsInstallTraitsAndActivityPeriods() throws Exception {
        firstLaunch();
        JSONObject install = records("i").get(0);
        assertEquals("1.0", install.optString("av"));
        // The advertising id is expected empty, because PlatformDependentUtils reports "" when no
        // id is available.
        assertEquals("", awaitRecord("t", "advertisingId").getJSONObject("context").getJSONObject("device").getString("advertisingId"));
        JSONObject periods = awaitRecord("t", "hourlyActivity").getJSONObject("properties");
        assertTrue(periods.has("dailyActivity") && periods.has("weeklyActivity") && periods.has("quarterlyActivity"));
        assertTrue(Pyze.getPyzeAppInstanceId().length() > 0);
    }

    @Test
    public void laterLaunchPostsStateVersionChangeAndMilestones() throws Exception {
        firstLaunch();
        newProcess();
        // appBuildVersionCode 0 differs from the running build, so a version change is posted.
        // numLaunches 2 makes this the third launch. lastDaysUsed lists yesterday and the day
        // before, so today completes three unique days.
        store().edit().putInt("appBuildVersionCode", 0).putInt("numLaunches", 2)
                .putString("lastDaysUsed", day(1) + "-" + day(2) + "-").commit();

        Pyze.initialize(app);
        assertEquals("l", awaitRecord("s", "\"newState\":\"l\"").getJSONObject("properties").getString("newState"));
        assertEquals("1", awaitRecord("t", "\"rv\"").getJSONObject("properties").getString("rv"));
        awaitRecord("e", "Pyze.AppVersionChanged");
        awaitRecord("t", "session3rd");
        JSONObject days = awaitRecord("t", "firstTimeAppUsedFor3UniqueDays").getJSONObject("properties");
        assertEquals("1", days.getString("firstTimeAppUsedFor3DaysInLast7Days"));
        // A later launch posts no install record; the restarted server held nothing before this
        // launch.
        assertTrue(records("i").isEmpty());
    }

    @Test
    public void changedAppKeyResetsLocalDataAndSendsAgain() throws Exception {
        firstLaunch();
        newProcess();
        // Same install with another app key and the local server's URL. The SDK must post again
        // under the new key and name the old one as previousAppKey.
        Pyze.initialize(app, "http://127.0.0.1:" + PORT, "second-app-key");
        waitFor("install record under the new key", () -> !records("second-app-key", "i").isEmpty());
        waitFor("traits naming the old key", () -> records("second-app-key", "t").toString().contains("\"previousAppKey\":\"" + APP_KEY + "\""));
    }

    @Test
    public void recordsCachedOfflineAreSentAtTheNextStart() throws Exception {
        setNetwork(false);
        Pyze.initialize(app);
        // With no network, the install record is written to a file whose name starts with "i---"
        // instead of being sent.
        waitFor("install record on disk", () -> Arrays.stream(cachedFiles()).anyMatch(f -> f.getName().startsWith("i---")));
        settle();
        // Nothing at all reached the server while offline.
        assertTrue(server.records(APP_KEY).isEmpty());

        newProcess();
        setNetwork(true);
        Pyze.initialize(app);
        awaitRecord("i", "install");
        waitFor("the cache emptied", () -> cachedFiles().length == 0);
    }

    @Test
    public void networkComingBackUploadsTheCache() {
        firstLaunch();
        setNetwork(false);
        event("offline-event");
        settle();
        assertTrue(cachedFiles().length > 0);
        // While offline the event is cached, not sent.
        assertTrue(records("e").toString().indexOf("offline-event") < 0);

        setNetwork(true);
        awaitRecord("e", "offline-event");
        waitFor("the cache emptied", () -> cachedFiles().length == 0);
    }

    @Test
    public void cachedRecordsTheServerRefusesAreDropped() {
        firstLaunch();
        setNetwork(false);
        event("refused");
        settle();
        // One 400 is queued for each cached file, so every cached record is refused, and the test
        // expects each to be deleted rather than kept for retry.
        server.failNext(400, cachedFiles().length);
        setNetwork(true);
        waitFor("the cache emptied", () -> cachedFiles().length == 0);
        settle();
        assertFalse(records("e").toString().contains("refused"));
    }

    @Test
    public void serverErrorsKeepRecordsOnDiskAndMakeTheClientWait() throws Exception {
        firstLaunch();
        // The next two sends get 503, so "first" and "second" each stay on disk.
        server.failNext(503, 2);
        event("first");
        waitFor("first kept on disk", () -> cachedFiles().length == 1);
        event("second");
        waitFor("second kept on disk", () -> cachedFiles().length == 2);
        // the second error sets a wait of 400 ms, in which records go to disk unsent
        event("third");
        waitFor("third kept on disk", () -> cachedFiles().length == 3);
        // 500 ms outlasts the 400 ms wait, so "fourth" is sent directly.
        Thread.sleep(500);
        event("fourth");
        awaitRecord("e", "fourth");
        // "third" stays on disk; sending "fourth" does not upload the cache.
        assertFalse(records("e").toString().contains("third"));
        // A successful send brings RETRY_COUNT back to 0.
        waitFor("the retry count back at zero", () -> store().getInt("RETRY_COUNT", -1) == 0);
    }

    @Test
    public void serverErrorEndsAnUploadAndTheNextOneSendsTheFile() {
        firstLaunch();
        setNetwork(false);
        event("kept-after-error");
        settle();
        // One 503 ends the upload that the next network event starts, leaving the file in place.
        server.failNext(503, 1);
        setNetwork(true);
        settle();
        assertTrue(cachedFiles().length > 0);

        // A second connectivity broadcast starts a new upload, which sends the file that was kept.
        setNetwork(true);
        awaitRecord("e", "kept-after-error");
        waitFor("the cache emptied", () -> cachedFiles().length == 0);
    }

    @Test
    public void cachedFileWithoutJsonIsDroppedSoTheRestIsSent() throws Exception {
        firstLaunch();
        setNetwork(false);
        event("behind-a-bad-file");
        settle();
        // An empty file named like a record, "e---1---1"; it holds no JSON.
        File bad = new File(PyzeStorageEntity.getPyzeStoragePath(app), "e---1---1");
        assertTrue(bad.createNewFile());
        setNetwork(true);
        waitFor("the bad file dropped", () -> !bad.exists());

        // The upload that dropped the bad file is not relied on to finish; another broadcast
        // starts the upload that sends the remaining record.
        setNetwork(true);
        awaitRecord("e", "behind-a-bad-file");
        waitFor("the cache emptied", () -> cachedFiles().length == 0);
    }

    @Test
    public void sessionAndScreensAreReportedWhenTheAppIsHidden() throws Exception {
        firstLaunch();
        ActivityController<BubbleShooterActivity> screen = Robolectric.buildActivity(BubbleShooterActivity.class).setup();
        // The first screen after startup posts "SESSION START" with count 1.
        assertEquals(1, awaitRecord("e", "SESSION START").getJSONObject("attributes").getInt("count"));
        // 120 ms on screen makes the background record's "tt" at least 0.1 seconds.
        Thread.sleep(120);
        screen.pause().stop();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);

        JSONObject background = awaitRecord("s", "\"newState\":\"b\"").getJSONObject("properties");
        // screenFlow starts with "|", the activity's class name, and a comma; "sc" counts one
        // visit.
        assertTrue(background.getString("screenFlow").startsWith("|" + BubbleShooterActivity.class.getName() + ","));
        assertEquals(BubbleShooterActivity.class.getName() + ":1", background.getString("sc"));
        assertTrue(background.getString("eventFlow").contains("SESSION START"));
        assertTrue(Double.parseDouble(background.getString("tt")) >= 0.1);
    }

    @Test
    public void activationTraitsCountScreenTimeAndConsecutiveDays() throws Exception {
        // 899.95 s of stored screen time plus about 0.12 s on screen passes 900 s (15 min) but not
        // 1800 s (30 min). lastSeenDay set to yesterday with a count of 4 makes today the fifth
        // consecutive day.
        store().edit().putFloat("aggregateSecondsScreenTime", 899.95f)
                .putString("lastSeenDay", day(1)).putInt("NoOfConsecutiveDaysUsageCount", 4).commit();
        firstLaunch();
        ActivityController<BubbleShooterActivity> screen = Robolectric.buildActivity(BubbleShooterActivity.class).setup();
        Thread.sleep(120);
        screen.pause().stop();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);

        JSONObject traits = awaitRecord("t", "aggregateUsageExceeds15Min").getJSONObject("properties");
        assertEquals("1", traits.getString("previousConsecutive5DayUsage"));
        assertFalse(traits.has("aggregateUsageExceeds30Min"));
    }

    @Test
    public void identityIsStoredAndPostedWithTraits() throws Exception {
        firstLaunch();
        PyzeIdentity.setUserIdentifer("player@mail.example");
        // The identifier is posted as a "u" record carrying it as "uid".
        awaitRecord("u", "\"uid\":\"player@mail.example\"");
        HashMap<String, Object> traits = new HashMap<>();
        traits.put("height", 4);
        PyzeIdentity.postTraits(traits);
        // Traits are posted as "u" records under "identityTraits", keeping the value's type.
        assertEquals(4, awaitRecord("u", "height").getJSONObject("identityTraits").getInt("height"));

        PyzeIdentity.resetUserIdentifer();
        event("after-reset");
        // After reset, events carry an empty "uid".
        assertEquals("", awaitRecord("e", "after-reset").getString("uid"));
    }

    @Test
    public void optedOutUserSendsNothing() {
        firstLaunch();
        Pyze.setUserOptOut(true);
        // The opt-out setting itself is posted as an "e" record before sending stops.
        awaitRecord("e", "\"setUserOptOut\":true");
        event("while-opted-out");
        settle();
        assertFalse(records("e").toString().contains("while-opted-out"));

        Pyze.setUserOptOut(false);
        awaitRecord("e", "\"setUserOptOut\":false");
        event("opted-in-again");
        awaitRecord("e", "opted-in-again");
    }

    @Test
    public void optingOutDuringAnUploadLeavesTheCacheForTheNextOne() {
        firstLaunch();
        setNetwork(false);
        event("cached-before-opt-out");
        Pyze.setUserOptOut(true);
        settle();
        // The network returns while opted out. PyzePost.save then resets the sync status instead
        // of sending, so the cached files stay.
        setNetwork(true);
        settle();
        assertTrue(cachedFiles().length > 0);

        Pyze.setUserOptOut(false);
        // After opting back in, a fresh broadcast starts the upload that sends the kept file.
        setNetwork(true);
        awaitRecord("e", "cached-before-opt-out");
        waitFor("the cache emptied", () -> cachedFiles().length == 0);
    }

    @Test
    public void deletedUserHasNoRecordsLeftAndSendsNoMore() {
        firstLaunch();
        Pyze.deleteUser(true);
        // After deleteUser(true), the server must hold no install or traits records for the key,
        // and later events are not sent.
        waitFor("the user's records deleted", () -> records("i").isEmpty() && records("t").isEmpty());
        event("after-delete");
        settle();
        assertTrue(records("e").toString().indexOf("after-delete") < 0);
    }

    @Test
    public void debugLevelShowsDebugLogsAndInitializeEventsStartsOnlyOnce() {
        // The level name passed here is the debug level Log accepts, so DEBUG lines under "Pyze"
        // are expected.
        Pyze.initialize(app, "PyzelogLevelDebug");
        awaitRecord("i", "install");
        awaitRecord("s", "\"newState\":\"l\"");
        settle();
        boolean debug = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Pyze")) {
            debug |= item.type == android.util.Log.DEBUG;
        }
        assertTrue(debug);

        Pyze.initializeEvents(app);
        settle();
        // initializeEvents after initialize must not post a second "s" record.
        assertEquals(1, records("s").size());
    }

    @Test
    public void instanceIdTimerAndCopyright() {
        assertEquals("", Pyze.getPyzeAppInstanceId());
        assertTrue(Pyze.getTimerReference() >= 0);
        assertTrue(PyzeManager.copyright().contains("Copyright"));
    }
}
