package com.netease.nrtc.utility.network;

/**
 * Called by NetworkMonitor after every NetworkObserver for the same change.
 */
public interface NetworkListener {
    /**
     * @param level the new RtcConnectionType code
     */
    void onNetworkChanged(int level);
}
