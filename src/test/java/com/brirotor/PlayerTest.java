/*
 * Checks the player screen, MainActivity, under Robolectric, and gives the other test classes
 * their shared helpers. prefs opens the same code_prefrances file the app uses, and player stores
 * a code, then builds and fully sets up the activity. lastUrl reads the WebView shadow's last
 * loaded URL, and setOnline flips the shadow network state. Each test arranges preferences,
 * connectivity or UI mode first and then builds a fresh player, since the activity reads them
 * while it is created.
 */
package com.brirotor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The asset page that the second WebView shows while the code's page loads; the first test
     * also opens the asset, so a missing file fails there.
     */
    static final String LOADER = "file:///android_asset/taggboxloader/dist/index.html";

    static SharedPreferences prefs() {
        // Uses the same file name and mode as the app; Robolectric resets it between tests, so
        // each test starts with no code and no boot choice.
        return RuntimeEnvironment.getApplication().getSharedPreferences("code_prefrances", Context.MODE_PRIVATE);
    }

    static ActivityController<MainActivity> player(String code) {
        // Committed before buildActivity, because the player reads the code while it is being
        // created.
        prefs().edit().putString("code", code).commit();
        // setup takes the activity through create, start and resume, so views, listeners and the
        // wake lock are in place on return.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static String lastUrl(MainActivity activity, int id) {
        // Gives the shadow's record of the last loadUrl call; the id must name a WebView or the
        // cast throws.
        return shadowOf((WebView) activity.findViewById(id)).getLastLoadedUrl();
    }

    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Edits the active NetworkInfo in place, and the app reads it through
        // CheckInternetConection. Robolectric starts with it connected, so tests that never call
        // this run online.
        NetworkInfo info = cm.getActiveNetworkInfo();
        shadowOf(info).setConnectionStatus(online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** Robolectric never draws: steps the drawer's slide until it settles. */
    static void settle(DrawerLayout drawer) {
        // Forty steps of 20 ms give 800 ms of looper time; computeScroll after each step moves the
        // drawer's slide forward, which would otherwise happen on draw.
        for (int i = 0; i < 40; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    static void pressBack(MainActivity activity) {
        // Sends a down key and then an up key, as hardware does, then runs posted work such as the
        // drawer closing or a hint timer.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void playerLoadsTheCodesPageWhileTheLoaderShows() throws Exception {
        MainActivity activity = player("ABC").get();

        // Both WebViews get URLs during creation: the code's page and the loader page.
        assertEquals(HomeFragment.EXTRA_URL + "ABC", lastUrl(activity, R.id.webview));
        assertEquals(LOADER, lastUrl(activity, R.id.webviewLoader));
        activity.getAssets().open("taggboxloader/dist/index.html").close();
        View loader = activity.findViewById(R.id.webviewLoader);
        // The loader stays visible until the page reports that it has finished.
        assertEquals(View.VISIBLE, loader.getVisibility());

        WebView webview = activity.findViewById(R.id.webview);
        // Calls the client's callback directly, as if loading had completed; the loader must then
        // be gone.
        shadowOf(webview).getWebViewClient().onPageFinished(webview, HomeFragment.EXTRA_URL + "ABC");
        assertEquals(View.GONE, loader.getVisibility());
    }

    @Test
    public void offlinePanelRefreshAndPageError() throws Exception {
        // Going offline before creation makes the player show rlInternet in place of rlWebview.
        setOnline(false);
        MainActivity activity = player("ABC").get();
        View rlInternet = activity.findViewById(R.id.rlInternet);
        assertEquals(View.VISIBLE, rlInternet.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rlWebview).getVisibility());

        // Refresh while still offline keeps the panel.
        activity.findViewById(R.id.btnRefresh).performClick();
        assertEquals(View.VISIBLE, rlInternet.getVisibility());

        setOnline(true);
        // Once online, refresh hides the panel and loads the code's page.
        activity.findViewById(R.id.btnRefresh).performClick();
        assertEquals(View.GONE, rlInternet.getVisibility());
        assertEquals(HomeFragment.EXTRA_URL + "ABC", lastUrl(activity, R.id.webview));

        WebView webview = activity.findViewById(R.id.webview);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the error sends the WebView to the local
        // Connection page, whose asset must exist.
        shadowOf(webview).getWebViewClient().onReceivedError(webview, -2, "offline", HomeFragment.EXTRA_URL + "ABC");
        assertEquals("file:///android_asset/Connection/index.html", lastUrl(activity, R.id.webview));
        activity.getAssets().open("Connection/index.html").close();
    }

    @Test
    public void tapOpensAndClosesTheDrawerThatShowsTheCode() {
        MainActivity activity = player("ABC").get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer shows the stored code as text.
        assertEquals("ABC", ((TextView) activity.findViewById(R.id.menu_code)).getText().toString());

        // The same button toggles the drawer on the END side: the first tap opens it and the
        // second closes it, each checked after settle.
        activity.findViewById(R.id.btn).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.END));

        activity.findViewById(R.id.btn).performClick();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));
    }

    @Test
    public void refreshRestartsThePlayerAsTheOnlyActivity() {
        MainActivity activity = player("ABC").get();
        // Refresh must restart the player as a new task that clears the old one, and must finish
        // the current instance.
        activity.findViewById(R.id.refresh).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, next.getFlags() & flags);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void everyBootChoiceIsSavedAndShown() {
        MainActivity activity = player("ABC").get();
        Button btnyes = activity.findViewById(R.id.btnyes);
        Button btnno = activity.findViewById(R.id.btnno);
        // With no stored choice, no is shown as the active one.
        assertTrue(btnno.isActivated());

        // Every control writes yes or no straight to reciver_boot, and the two buttons show which
        // one is active.
        btnyes.performClick();
        assertEquals("yes", prefs().getString("reciver_boot", ""));
        assertTrue(btnyes.isActivated());
        assertFalse(btnno.isActivated());
        btnno.performClick();
        assertEquals("no", prefs().getString("reciver_boot", ""));
        assertTrue(btnno.isActivated());

        // startboot toggles the stored value: after the no above, the first click stores yes and
        // the second stores no.
        activity.findViewById(R.id.startboot).performClick();
        assertEquals("yes", prefs().getString("reciver_boot", ""));
        activity.findViewById(R.id.startboot).performClick();
        assertEquals("no", prefs().getString("reciver_boot", ""));

        // Calls the focus listeners directly, as moving D-pad focus onto a button would; gaining
        // focus saves that button's choice.
        btnyes.getOnFocusChangeListener().onFocusChange(btnyes, true);
        assertEquals("yes", prefs().getString("reciver_boot", ""));
        btnno.getOnFocusChangeListener().onFocusChange(btnno, true);
        assertEquals("no", prefs().getString("reciver_boot", ""));

        RadioGroup radioGroup = activity.findViewById(R.id.radioGroup);
        // Checking a radio button also saves the choice, through the group's change listener.
        radioGroup.check(R.id.yes);
        assertEquals("yes", prefs().getString("reciver_boot", ""));
        radioGroup.check(R.id.no);
        assertEquals("no", prefs().getString("reciver_boot", ""));
    }

    @Test
    public void initRestoresTheBootChoice() {
        // A stored yes must be restored into all three displays when the player is created.
        prefs().edit().putString("reciver_boot", "yes").commit();
        MainActivity activity = player("ABC").get();

        assertTrue(activity.findViewById(R.id.btnyes).isActivated());
        assertFalse(activity.findViewById(R.id.btnno).isActivated());
        assertEquals(R.id.yes, ((RadioGroup) activity.findViewById(R.id.radioGroup)).getCheckedRadioButtonId());
    }

    @Test
    public void exitDialogYesLeavesNoOnlyCloses() {
        MainActivity activity = player("ABC").get();
        activity.findViewById(R.id.txtexitPlayer).performClick();
        // The exit control opens a dialog with the exitmsg text; getLatestDialog picks the dialog
        // just shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.exitmsg), ((TextView) dialog.findViewById(R.id.alert_messege)).getText().toString());

        // No only dismisses the dialog, while yes dismisses it and finishes the player.
        dialog.findViewById(R.id.no).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.txtexitPlayer).performClick();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.yes).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesTheDrawerElseNeedsASecondPressWithinTwoSeconds() {
        MainActivity activity = player("ABC").get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // With the drawer open, back only closes it: no hint appears and the player does not
        // finish.
        drawer.openDrawer(GravityCompat.END);
        settle(drawer);
        pressBack(activity);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));
        assertEquals(View.GONE, activity.findViewById(R.id.llback).getVisibility());
        assertFalse(activity.isFinishing());

        // A fresh player with the drawer closed, where the first back shows llback.
        activity = player("ABC").get();
        View llback = activity.findViewById(R.id.llback);
        pressBack(activity);
        assertEquals(View.VISIBLE, llback.getVisibility());
        // 2100 ms is just past the two-second window; by then the hint hides and the player is
        // still running.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(View.GONE, llback.getVisibility());
        assertFalse(activity.isFinishing());

        // Two presses within the window finish the player.
        pressBack(activity);
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buttonsStayFocusableOnTvsOnly() {
        // On a touch device these buttons are not focusable.
        MainActivity touch = player("ABC").get();
        assertFalse(touch.findViewById(R.id.refresh).isFocusable());
        assertFalse(touch.findViewById(R.id.btnRefresh).isFocusable());

        UiModeManager uiModeManager = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
        // The shadow's UI mode persists for later activities in this test, so the next player is
        // built as a TV.
        shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        MainActivity tv = player("ABC").get();
        assertTrue(tv.findViewById(R.id.refresh).isFocusable());
        assertTrue(tv.findViewById(R.id.btnRefresh).isFocusable());

        // Back in normal mode, the fire_tv feature alone makes the controls focusable.
        shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        MainActivity fireTv = player("ABC").get();
        assertTrue(fireTv.findViewById(R.id.startboot).isFocusable());
    }

    @Test
    public void dpadSideKeysAndButtonAAreConsumed() {
        MainActivity activity = player("ABC").get();
        // Left, right and button A make onKeyDown return true, so they are handled and go no
        // further; up returns false.
        for (int key : new int[]{KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BUTTON_A}) {
            assertTrue(activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        }
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
    }

    @Test
    public void keepsAwakeWhileThePlayerRuns() {
        ActivityController<MainActivity> controller = player("ABC");
        MainActivity activity = controller.get();
        // After resume the latest wake lock is held, the keyguard is disabled and the window keeps
        // the screen on.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(shadowOf(activity.keyguardLock).isEnabled());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // Two resumes acquire the lock twice, but it is not reference counted, so the single
        // release on destroy frees it; the keyguard also comes back.
        controller.pause().resume().pause().stop().destroy();
        assertFalse(activity.wl.isHeld());
        assertTrue(shadowOf(activity.keyguardLock).isEnabled());
    }
}
