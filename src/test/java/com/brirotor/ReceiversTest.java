/*
 * Checks the broadcast receivers and the page-to-app bridge through Robolectric's real delivery
 * path. A connectivity change must reload the page or show the offline panel, and boot must start
 * the splash only when chosen. Calls on the JsHandler object that the WebView exposes must reach
 * the page as javascript: URLs.
 */
package com.brirotor;

import static android.os.Looper.getMainLooper;
import static com.brirotor.PlayerTest.lastUrl;
import static com.brirotor.PlayerTest.player;
import static com.brirotor.PlayerTest.prefs;
import static com.brirotor.PlayerTest.setOnline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    @Test
    public void connectivityChangeReloadsThePlayer() {
        MainActivity activity = player("ABC").get();
        WebView webview = activity.findViewById(R.id.webview);
        Application app = RuntimeEnvironment.getApplication();

        setOnline(false);
        // A marker URL, so the check below shows that the offline reload did not load the code's
        // page.
        webview.loadUrl("about:blank");
        // Sent through the application so that the receiver the player registered gets it; idle
        // delivers both it and the relay broadcast.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlInternet).getVisibility());
        assertEquals("about:blank", lastUrl(activity, R.id.webview));

        setOnline(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        // Back online, the same broadcast hides the panel and loads EXTRA_URL + "ABC".
        assertEquals(View.GONE, activity.findViewById(R.id.rlInternet).getVisibility());
        assertEquals(HomeFragment.EXTRA_URL + "ABC", lastUrl(activity, R.id.webview));
    }

    @Test
    public void bootStartsTheAppOnlyWhenChosen() {
        Application app = RuntimeEnvironment.getApplication();
        // A stored "no" must start nothing; "yes" must queue the splash with
        // FLAG_ACTIVITY_NEW_TASK.
        prefs().edit().putString("reciver_boot", "no").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        prefs().edit().putString("reciver_boot", "yes").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void pageReachesTheAppThroughJsHandler() throws InterruptedException {
        MainActivity activity = player("ABC").get();
        WebView webview = activity.findViewById(R.id.webview);
        // Fetches the object added to the WebView under the name JsHandler, which page scripts
        // call.
        JsHandler handler = (JsHandler) shadowOf(webview).getJavascriptInterface("JsHandler");

        // initVideo runs on a thread other than main, as WebView bridge calls do, so its load
        // waits in the main looper and the URL stays unchanged until idle runs it.
        Thread bridge = new Thread(handler::initVideo);
        bridge.start();
        bridge.join();
        assertEquals(HomeFragment.EXTRA_URL + "ABC", lastUrl(activity, R.id.webview));
        shadowOf(getMainLooper()).idle();
        assertEquals("javascript:playVideo()", lastUrl(activity, R.id.webview));
        // On the main thread the call loads at once. Quotes in the message are escaped to keep it
        // inside the JS string, so say "hi" arrives as "say \"hi\"".
        handler.javaFnCall("say \"hi\"");
        assertEquals("javascript:diplayJavaMsg(\"say \\\"hi\\\"\")", lastUrl(activity, R.id.webview));
    }
}
