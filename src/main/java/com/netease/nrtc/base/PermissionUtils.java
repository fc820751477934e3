/*
 * Asks the PackageManager whether this app holds given permissions. getMissingPermissions checks
 * the fixed list of call permissions and returns the ones not granted, in list order; each other
 * public check tests a single permission.
 */
package com.netease.nrtc.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public final class PermissionUtils {
    /**
     * The permissions a call needs: network, microphone, camera and audio routing.
     */
    private static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
    };

    /**
     * Names of the required permissions that are not granted; empty when all are held.
     */
    public static List<String> getMissingPermissions(Context context) {
        // A new list is built on every call, so the caller may change it.
        List<String> missing = new ArrayList<>();
        for (String permission : REQUIRED_PERMISSIONS) {
            if (!hasPermission(context, permission)) {
                missing.add(permission);
            }
        }
        return missing;
    }

    public static boolean hasWakeLockPermission(Context context) {
        return hasPermission(context, Manifest.permission.WAKE_LOCK);
    }

    public static boolean hasCameraPermission(Context context) {
        return hasPermission(context, Manifest.permission.CAMERA);
    }

    public static boolean hasStoragePermission(Context context) {
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean hasBluetoothPermission(Context context) {
        return hasPermission(context, Manifest.permission.BLUETOOTH);
    }

    private static boolean hasPermission(Context context, String permission) {
        // Checks this app's own package by name; any result other than granted counts as missing.
        return PackageManager.PERMISSION_GRANTED
                == context.getPackageManager().checkPermission(permission, context.getPackageName());
    }
}
