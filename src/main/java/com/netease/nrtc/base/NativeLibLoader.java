/*
 * Loads a native library by trying the plain name first. It then tries name_abi for each ABI the
 * device reports, and then name_armeabi-v7a. If every attempt fails, it throws one
 * UnsatisfiedLinkError that gathers the failures.
 */
package com.netease.nrtc.base;

import android.annotation.SuppressLint;
import android.os.Build;

import com.netease.nrtc.utility.device.ApiLevelChecker;

public final class NativeLibLoader {
    @SuppressLint("NewApi")
    public static void loadNativeLibrary(String name) {
        try {
            System.loadLibrary(name);
        } catch (UnsatisfiedLinkError e) {
            boolean loaded = false;
            UnsatisfiedLinkError linkError = new UnsatisfiedLinkError();
            String[] array = null;
            // Build.SUPPORTED_ABIS exists only from Lollipop, so older devices fall back to the
            // single Build.CPU_ABI.
            if (ApiLevelChecker.isAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                array = Build.SUPPORTED_ABIS;
            }
            if (array == null) {
                array = new String[]{Build.CPU_ABI};
            }
            for (String abi : array) {
                try {
                    // For name "foo" and ABI "arm64-v8a" this asks for "foo_arm64-v8a"; the list
                    // follows the device's order of preference and the first success ends the
                    // loop.
                    System.loadLibrary(name + "_" + abi);
                    loaded = true;
                } catch (UnsatisfiedLinkError ue) {
                    // Only the last per-ABI failure is kept for the final message.
                    linkError = ue;
                }
                if (loaded) {
                    break;
                }
            }

            if (!loaded) {
                try {
                    System.loadLibrary(name + "_armeabi-v7a");
                } catch (UnsatisfiedLinkError ue) {
                    StringBuilder sb = new StringBuilder("Supported ABI[ ");
                    for (String abi : array) {
                        sb.append(abi).append(" ");
                    }
                    sb.append("]");
                    // Joins the plain-name failure, the last ABI-suffixed failure and the
                    // armeabi-v7a failure, in that order.
                    String msg = e.getMessage() + "\n" + linkError.getMessage() + "\n" + ue.getMessage() + "\n";
                    throw new UnsatisfiedLinkError("Can not load " + name + " ," + sb + "Please use {lib" + name + ".so or lib" + name + "_" + Build.CPU_ABI + ".so} \n" +
                            "LinkError: \n"
                            + msg);
                }
            }
        }

    }
}
