/*
 * Reads the boot choice from code_prefrances, the preferences file the rest of the app writes, and
 * on a match opens the splash screen, which then leads through the code form.
 */
package com.brirotor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the app after the device boots when the drawer's start-on-boot choice is "yes".
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String reciver_boot = context.getSharedPreferences("code_prefrances", Context.MODE_PRIVATE).getString("reciver_boot", "");
        // A missing key gives the empty default, so only the exact string "yes" starts anything;
        // "no" and an unset choice do nothing.
        if (reciver_boot.equals("yes")) {
            Intent splash = new Intent(context, SplashActivity.class);
            // A receiver's context is not an activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            splash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(splash);
        }
    }
}
