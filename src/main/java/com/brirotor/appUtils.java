/*
 * Two stateless checks for TV hardware, read fresh on each call: whether the current UI mode type
 * is television, and whether the package manager reports the amazon.hardware.fire_tv feature.
 */
package com.brirotor;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

public class appUtils {

    public static boolean isAndroidTv(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean isFireTv(Context context) {
        return context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
    }
}
