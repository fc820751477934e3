/*
 * Static helpers that read facts about the host app from its Context: the debuggable flag, whether
 * the package name has one of three fixed prefixes, manifest meta-data strings, and the directory
 * for log files.
 */
package com.netease.nrtc.utility;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.StringUtils;

import java.io.File;

public final class AppUtils {
    static public boolean isDebuggable(Context context) {
        Preconditions.requireNonNull(context);

        // Masks the manifest flags with FLAG_DEBUGGABLE; any nonzero result means the app was
        // built debuggable.
        return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    /**
     * This is a prefix match only, so any package whose name begins with one of the three strings
     * counts.
     */
    static public boolean isNetEaseApp(Context context) {
        if (context.getPackageName().startsWith("com.netease.nim") ||
            context.getPackageName().startsWith("com.netease.nrtc") ||
            context.getPackageName().startsWith("im.yixin")) {
            return true;
        }
        return false;
    }

    /**
     * The string this app's manifest gives as meta-data under name, or fallback when it gives none.
     */
    static public String getMetaData(Context context, String name, String fallback) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String value = info.metaData == null ? null : info.metaData.getString(name);
            // An empty string falls back just as a missing one does, because only a nonempty value
            // is returned.
            return StringUtils.isNotEmpty(value) ? value : fallback;
        } catch (PackageManager.NameNotFoundException e) {
            return fallback;
        }
    }

    /**
     * 日志存放目录：
     *
     * 存放在 external files dir/log 目录，例如：
     *
     * /mnt/sdcard/Android/data/package_name/files/log
     *
     * 上述目录无法到达时，将存放到私有目录的log下，例如：
     *
     * /data/user/0/package_name/app_log
     */
    static public String getLogDirectory(Context context) {
        File dir = context.getExternalFilesDir("log");
        // Uses the private app_log directory when external storage is unavailable or
        // WRITE_EXTERNAL_STORAGE is denied.
        if (dir == null || PackageManager.PERMISSION_DENIED == context.getPackageManager().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getPackageName()))
            dir = context.getDir("log", Context.MODE_PRIVATE);

        return dir.getAbsolutePath();
    }
}
