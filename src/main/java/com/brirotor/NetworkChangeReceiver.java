/*
 * Relays any broadcast it gets as a new app-wide broadcast with the action
 * com.brirotor.HomeFragment and no extras.
 */
package com.brirotor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by HomeFragment for connectivity changes; asks HomeFragment to LoadPage again, which
 * shows the page when online and the rlInternet panel when offline.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The received intent is not read, so each delivery causes a reload, even one that reports
        // no real change.
        context.sendBroadcast(new Intent("com.brirotor.HomeFragment"));
    }
}
