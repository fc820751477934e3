package com.netease.nrtc.utility.network;

/**
 * Notified by NetworkMonitor before any NetworkListener for the same change.
 */
public interface NetworkObserver {
    /**
     * @param type the new RtcConnectionType code
     */
    void onConnectionTypeChanged(int type);
}
