/*
 * Robolectric tests of the Splash menu. Each test seeds the "frozenbubble" preferences, opens the
 * menu, clicks one of its controls, and then checks one or more of: the stored level values, the
 * activity started next, log lines under a given tag, or the records that AppTest's server
 * received. The next helper builds the following screen from the intent the menu started, so a
 * test can assert on that screen too.
 */
package com.brirarix.game.bubbleshooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.pelvirio.bubbleblaster.R;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import testsupport.AppTest;

public class SplashTest extends AppTest {

    private SharedPreferences prefs() {
        return app.getSharedPreferences("frozenbubble", Context.MODE_PRIVATE);
    }

    private Splash openMenu() {
        Splash splash = Robolectric.setupActivity(Splash.class);
        settle();
        return splash;
    }

    /** Starts the screen that the menu asked for, as Android would. */
    private <T extends android.app.Activity> T next(Splash splash, Class<T> expected) {
        // getNextStartedActivity removes the intent it returns, so each call consumes one start;
        // moreAppsOpensTheBoard relies on it returning null when none is left.
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void openingTheMenuRaisesUnlockLevelAndSendsTheScreenView() {
        // Saved level 5 is above unlock level 2, so opening the menu must raise Unlock_level to 5.
        prefs().edit().putInt("level", 5).putInt("Unlock_level", 2).commit();
        Splash splash = openMenu();

        assertEquals(5, prefs().getInt("Unlock_level", 0));
        assertEquals(View.GONE, splash.findViewById(R.id.moreAppButton).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.newGameButton).getVisibility());
        boolean screenView = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            // A screen view counts only when a single GoogleAnalytics log line names both the
            // analytics id and "Splash_Screen".
            screenView |= item.msg.contains(PixConfig.getAnalyticsId()) && item.msg.contains("Splash_Screen");
        }
        assertTrue(screenView);
        // the menu also starts the analytics library, whose first launch posts the install record
        awaitRecord("i", "install");
    }

    @Test
    public void menuCreatedAgainStartsTheAnalyticsLibraryOnlyOnce() throws Exception {
        ActivityController<Splash> menu = Robolectric.buildActivity(Splash.class).setup();
        awaitRecord("i", "install");
        settle();
        // recreate destroys and rebuilds the activity in the same controller. If the library
        // started again there, the background state would be reported twice.
        menu.recreate();
        menu.pause().stop();
        // After pause and stop, TRIM_MEMORY_UI_HIDDEN is followed by an "s" record with newState
        // "b", as the next line waits for.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);

        JSONObject background = awaitRecord("s", "\"newState\":\"b\"").getJSONObject("properties");
        // "sc" holds the class name and a count; the expected ":2" is the menu shown once before
        // recreate and once after.
        assertEquals(Splash.class.getName() + ":2", background.getString("sc"));
        settle();
        // The count is taken after settle, so a second background record arriving late would still
        // fail the test.
        assertEquals(1, records("s").stream().filter(s -> s.toString().contains("\"newState\":\"b\"")).count());
    }

    @Test
    public void unlockLevelAheadOfTheSavedLevelIsKept() {
        // Unlock level 3 is ahead of saved level 1 and must not be lowered to it.
        prefs().edit().putInt("level", 1).putInt("Unlock_level", 3).commit();
        openMenu();
        assertEquals(3, prefs().getInt("Unlock_level", 0));
    }

    @Test
    public void failedBannerAddsTheGoogleBannerLayer() {
        Splash splash = openMenu();
        ViewGroup content = (ViewGroup) splash.findViewById(android.R.id.content);
        // the menu, the first banner's layer, and the fallback layer built on its failure
        assertEquals(3, content.getChildCount());
        // Child 2 is the fallback layer, and its first child must be the Google AdView.
        assertTrue(((ViewGroup) content.getChildAt(2)).getChildAt(0) instanceof AdView);
    }

    @Test
    public void newGameResetsTheLevelAndOpensTheGame() {
        prefs().edit().putInt("level", 4).commit();
        Splash splash = openMenu();
        splash.findViewById(R.id.newGameButton).performClick();
        // New game stores level 0 and leaves Unlock_level at the 4 it was raised to on opening.
        assertEquals(0, prefs().getInt("level", -1));
        assertEquals(4, prefs().getInt("Unlock_level", 0));
        // The game shows levels one-based: stored level 0 reads "Level 1", just as stored 4 reads
        // "Level 5" below.
        assertEquals("Level 1", text(next(splash, BubbleShooterActivity.class), R.id.text));
    }

    @Test
    public void resumeOpensTheGameAtTheSavedLevel() {
        prefs().edit().putInt("level", 4).commit();
        Splash splash = openMenu();
        splash.findViewById(R.id.resumeGameButton).performClick();
        assertEquals("Level 5", text(next(splash, BubbleShooterActivity.class), R.id.text));
    }

    @Test
    public void levelSelectorListsUnlockedLevelsAndOpensTheChosenOne() {
        prefs().edit().putInt("level", 0).putInt("Unlock_level", 2).commit();
        Splash splash = openMenu();
        splash.findViewById(R.id.selectLevelButton).performClick();
        LevelSelectorActivity selector = next(splash, LevelSelectorActivity.class);

        GridView grid = (GridView) selector.findViewById(R.id.grid_levelselector);
        // Unlock level 2 lists levels 0 to 2, which is three cells. Clicking position 1 stores
        // level 1 before the game starts.
        assertEquals(3, grid.getAdapter().getCount());
        grid.performItemClick(null, 1, 1);
        assertEquals(1, prefs().getInt("level", 0));
        Intent game = shadowOf(selector).getNextStartedActivity();
        assertEquals(BubbleShooterActivity.class.getName(), game.getComponent().getClassName());
    }

    @Test
    public void aboutAndArcadeOpenTheirScreens() {
        app.getSharedPreferences("arcade", Context.MODE_PRIVATE).edit().putInt("bestScore", 1200).commit();
        Splash splash = openMenu();

        splash.findViewById(R.id.btnAbout).performClick();
        AboutActivity about = next(splash, AboutActivity.class);
        // The about screen shows the name and version on two lines, in the first child of its
        // content view.
        assertEquals("Bubble Blaster\n1.0", aboutText(about));

        splash.findViewById(R.id.btnArcade).performClick();
        // The score comes from the separate "arcade" preferences seeded at the start of the test.
        assertEquals("Best arcade score 1200", text(next(splash, BubbleArcadeActivity.class), R.id.scorerank));
    }

    private static String aboutText(AboutActivity about) {
        ViewGroup content = (ViewGroup) about.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void leaderboardPopupShowsStandingAndBackClosesItFirst() throws Exception {
        prefs().edit().putInt("level", 2).commit();
        Splash splash = openMenu();
        splash.findViewById(R.id.btnLeaderboard).performClick();
        // The popup is read from the private field "popupManager" by reflection, since Splash
        // exposes no getter for it.
        RankPopupWindowManager popup = popupOf(splash);
        assertTrue(popup.isRankWindowShowing());

        // The popup handles back first: the first press closes it and keeps the menu open, and the
        // second press finishes the activity.
        back(splash);
        assertFalse(popup.isRankWindowShowing());
        assertFalse(splash.isFinishing());

        back(splash);
        assertTrue(splash.isFinishing());
    }

    private static RankPopupWindowManager popupOf(Splash splash) throws Exception {
        Field field = Splash.class.getDeclaredField("popupManager");
        field.setAccessible(true);
        return (RankPopupWindowManager) field.get(splash);
    }

    private static void back(Splash splash) {
        // Both down and up are dispatched, as a real key press does, so handlers that act on
        // either event see it.
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void focusChangeStartsTheLeaderboardAnimation() {
        Splash splash = openMenu();
        splash.onWindowFocusChanged(true);
        ImageView leaderboard = (ImageView) splash.findViewById(R.id.btnLeaderboard);
        AnimationDrawable animation = (AnimationDrawable) leaderboard.getBackground();
        // The animation must have its four frames and be running once the window gains focus.
        assertEquals(4, animation.getNumberOfFrames());
        assertTrue(animation.isRunning());
    }

    @Test
    public void moreAppsOpensTheBoard() {
        Splash splash = openMenu();
        splash.findViewById(R.id.moreAppButton).performClick();
        // The board is reached through a single "DiggAPI" log line, and no activity is started.
        assertEquals(1, ShadowLog.getLogsForTag("DiggAPI").size());
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }
}
