/*
 * Base of every activity in the app. Its onCreate makes a screen-bright wake lock that also turns
 * the screen on when acquired, and takes the keyguard away, leaving both in fields for subclasses.
 * Subclasses must call super.onCreate before they touch wl or keyguardLock, since both are null
 * until then.
 */
package com.brirotor;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;

/**
 * Keeps the screen awake and the keyguard away while the player runs. MainActivity acquires
 * {@link #wl} when it resumes, and releases it and re-enables the keyguard on destroy.
 */
public class BaseActivity extends Activity {
    PowerManager.WakeLock wl;
    KeyguardManager.KeyguardLock keyguardLock;
    BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "brirotor:player");
        // each resume acquires it, one release on destroy must free it
        wl.setReferenceCounted(false);
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        keyguardLock = km.newKeyguardLock("brirotor");
        // This runs whenever any subclass is created, so the splash and the code form also drop
        // the keyguard, not only the player.
        keyguardLock.disableKeyguard();
    }
}
