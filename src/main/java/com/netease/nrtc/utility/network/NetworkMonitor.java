/*
 * Tracks the active network level and passes each change to two static callback registries.
 * setMonitoring(true) records the current level and registers a connectivity broadcast receiver;
 * on each broadcast the level is read again, and if it differs from the last one it is logged and
 * every observer and then every listener is called. setMonitoring(false) unregisters the receiver.
 * The registries are static, so they are shared by all monitors and outlive any one of them.
 */
package com.netease.nrtc.utility.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.utility.ReceiverUtil;
import com.netease.nrtc.utility.device.DeviceUtils2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches connectivity while monitoring is on and tells observers and listeners the new
 * RtcConnectionType code whenever it changes.
 */
public final class NetworkMonitor {
    public static NetworkMonitor instance;

    /**
     * Copy-on-write lists let a callback add or remove itself during dispatch without a
     * ConcurrentModificationException.
     */
    private static final List<NetworkObserver> observers = new CopyOnWriteArrayList<>();
    private static final List<NetworkListener> listeners = new CopyOnWriteArrayList<>();

    private final Context context;
    private BroadcastReceiver receiver;
    private int connectionType;

    public NetworkMonitor(Context context) {
        // The application context is kept in preference, so the registered receiver does not hold
        // onto a shorter-lived context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void addObserver(NetworkObserver observer) {
        // An observer added twice gets each change twice, while addListener skips duplicates.
        observers.add(observer);
    }

    public static void removeObserver(NetworkObserver observer) {
        observers.remove(observer);
    }

    public static void addListener(NetworkListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(NetworkListener listener) {
        listeners.remove(listener);
    }

    public synchronized void setMonitoring(boolean monitoring) {
        // A non-null receiver means monitoring is on, so a call with the current state does
        // nothing.
        if (monitoring == (receiver != null)) {
            return;
        }
        if (monitoring) {
            connectionType = DeviceUtils2.getNetworkLevel(context);
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    updateConnectionType();
                }
            };
            ReceiverUtil.registerReceiver(context, receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else {
            ReceiverUtil.unregisterReceiver(context, receiver);
            receiver = null;
        }
    }

    private void updateConnectionType() {
        int type = DeviceUtils2.getNetworkLevel(context);
        synchronized (this) {
            // Drops broadcasts that arrive after monitoring stopped, and those where the level did
            // not change, such as wifi to wifi.
            if (receiver == null || type == connectionType) {
                return;
            }
            connectionType = type;
        }
        // Callbacks run outside the lock, so they may call back into this monitor.
        Trace.logInfo("NetworkMonitor_J", "connection type -> " + type);
        for (NetworkObserver observer : observers) {
            observer.onConnectionTypeChanged(type);
        }
        for (NetworkListener listener : listeners) {
            listener.onNetworkChanged(type);
        }
    }
}
