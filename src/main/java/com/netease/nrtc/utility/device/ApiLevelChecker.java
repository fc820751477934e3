/*
 * Returns true when the device's SDK level equals or exceeds the given API level.
 */
package com.netease.nrtc.utility.device;

import android.os.Build;

public final class ApiLevelChecker {
    public static boolean isAtLeast(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }
}
