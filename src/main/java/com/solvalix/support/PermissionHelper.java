package com.solvalix.support;

import android.content.Context;
import android.provider.Settings;

public class PermissionHelper {

    /**
     * Whether the app may draw overlay windows (API 23 and up).
     */
    public static boolean canShowOverlay(Context context) {
        return Settings.canDrawOverlays(context);
    }
}
