/*
 * Follows the start-up paths from one activity to the next: launcher to splash to code form, a
 * stored code skipping the form, a typed code reaching the player, and the drawer's change-code
 * and reset actions. Helpers turn each started intent into a fully set-up activity and move the
 * main looper past the splash delay. It uses prefs, player and lastUrl from PlayerTest, so every
 * check reads the same preferences file the app writes.
 */
package com.brirotor;

import static android.os.Looper.getMainLooper;
import static com.brirotor.PlayerTest.lastUrl;
import static com.brirotor.PlayerTest.player;
import static com.brirotor.PlayerTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** Starts what the intent names, as Android would. */
    static Activity start(Intent intent) throws Exception {
        // Loads the class that the intent's component names, so an intent without a component
        // throws here, as does a class that is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs the lifecycle through resume, so an activity that finishes in onCreate has
        // already queued its next start when this returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The launcher, through the splash, to the screen after it. */
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        return afterSplash(start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())));
    }

    static Activity afterSplash(Activity splash) throws Exception {
        assertTrue(splash instanceof SplashActivity);
        // Advancing exactly SPLASH_TIME fires the posted runnable; after that the splash must be
        // finishing and must have queued the code form's intent.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.SPLASH_TIME));
        assertTrue(splash.isFinishing());
        return start(shadowOf(splash).getNextStartedActivity());
    }

    static void submit(Activity codeInput, String code) {
        ((EditText) codeInput.findViewById(R.id.edtCode)).setText(code);
        codeInput.findViewById(R.id.btnSubmit).performClick();
    }

    @Test
    public void launcherShowsTheFormOrGoesOnWithAStoredCode() throws Exception {
        Activity codeInput = launch();
        assertTrue(codeInput instanceof CodeInputActvity);
        assertNotNull(codeInput.findViewById(R.id.edtCode));
        // With no stored code the form starts nothing.
        assertNull(shadowOf(codeInput).getNextStartedActivity());

        prefs().edit().putString("code", "ABC").commit();
        codeInput = launch();
        // After "ABC" is stored, the launch reaches the form's early return, which finishes the
        // form and queues MainActivity.
        assertTrue(codeInput.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(codeInput).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void typedCodeIsSavedAndPlayedEmptyOneRefused() throws Exception {
        Activity codeInput = launch();
        // Two spaces trim to empty: the field gets an error, no "code" key is written and no
        // activity starts.
        submit(codeInput, "  ");
        assertNotNull(((EditText) codeInput.findViewById(R.id.edtCode)).getError());
        assertFalse(prefs().contains("code"));
        assertNull(shadowOf(codeInput).getNextStartedActivity());

        submit(codeInput, " ABC ");
        assertEquals("ABC", prefs().getString("code", ""));
        Intent next = shadowOf(codeInput).getNextStartedActivity();
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // The mask checks that both flags are set while ignoring any other flags on the intent.
        assertEquals(flags, next.getFlags() & flags);
        // The player loads EXTRA_URL followed by the code, here EXTRA_URL + "ABC".
        assertEquals(HomeFragment.EXTRA_URL + "ABC", lastUrl((MainActivity) start(next), R.id.webview));
    }

    @Test
    public void changeCodeShowsTheFormAndReloadsWithTheNewCode() throws Exception {
        MainActivity activity = player("OLD").get();
        activity.findViewById(R.id.reset_code).performClick();
        Activity codeInput = start(shadowOf(activity).getNextStartedActivity());
        // The form stays open although OLD is stored, which only happens when the started intent
        // carries change set to "1".
        assertFalse(codeInput.isFinishing());

        submit(codeInput, "NEW");
        assertEquals("NEW", prefs().getString("code", ""));
        assertEquals(HomeFragment.EXTRA_URL + "NEW", lastUrl((MainActivity) start(shadowOf(codeInput).getNextStartedActivity()), R.id.webview));
    }

    @Test
    public void resetAppClearsCodeAndBootChoiceAndLandsOnTheEmptyForm() throws Exception {
        prefs().edit().putString("reciver_boot", "yes").commit();
        MainActivity activity = player("ABC").get();
        activity.findViewById(R.id.reboot_app).performClick();
        assertFalse(prefs().contains("code"));
        // Reset removes both keys outright rather than storing empty values.
        assertFalse(prefs().contains("reciver_boot"));

        // The reset starts the splash, which afterSplash checks; the form then comes up empty and
        // stays open because no code is stored any more.
        Activity codeInput = afterSplash(start(shadowOf(activity).getNextStartedActivity()));
        assertEquals("", ((EditText) codeInput.findViewById(R.id.edtCode)).getText().toString());
        assertFalse(codeInput.isFinishing());
    }
}
