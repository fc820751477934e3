/*
 * Thin wrappers around Context receiver registration: registering checks context and filter, and
 * unregistering swallows every failure.
 */
package com.netease.nrtc.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.netease.nrtc.base.Preconditions;

/**
 * 注册、反注册广播
 */

public final class ReceiverUtil {

    static public Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        Preconditions.requireNonNull(context, "register receiver error: context is null");
        Preconditions.requireNonNull(filter, "register receiver error: filter is null");

        // Returns whatever registerReceiver returns, such as a current sticky broadcast matching
        // the filter.
        return context.registerReceiver(receiver, filter);
    }

    static public void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        // Failures such as a null argument or a receiver that was never registered are ignored, so
        // unregistering twice is harmless.
        try {
            Preconditions.requireNonNull(context);
            Preconditions.requireNonNull(receiver);

            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            // ignored
        }
    }
}
