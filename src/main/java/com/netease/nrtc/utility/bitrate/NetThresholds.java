/*
 * Stores bandwidth and packet-loss thresholds plus minimum and maximum probe RTTs for 2G, 3G, 4G
 * and wifi. setLevel copies one RTT pair and a network type code into the active fields: levels 10
 * and 20 select wifi (2), 30 selects 4G (12), 40 and 60 select 3G (1), 50 selects 2G (11), and
 * other levels keep the wifi pair with type 0. setThresholds takes the four maxima before the four
 * minima and leaves the active fields unchanged, so setLevel must run after it.
 */
package com.netease.nrtc.utility.bitrate;

public final class NetThresholds {
	
	/**
	 * Bandwidth threshold and packet loss threshold.
	 */
    int bandwidthThreshold;
    int packetLossThreshold;
    
    /**
     * Current network level
     */
    int level;
    
    /**
     * Thresholds for active test's RTT
     */
    private int rtt2GMin;
	private int rtt2GMax;
	private int rtt3GMin;
	private int rtt3GMax;
	private int rtt4GMin;
	private int rtt4GMax;
	private int rttWifiMin;
	private int rttWifiMax;
	
	/**
	 * Current network RTT thresholds and net type for active probing.
	 */
	int activeRttMax;
	int activeRttMin;
	int networkType;
    
    /**
     * Active fields stay 0 until the first setLevel call.
     */
    NetThresholds() {
    	setThresholds(27 * 1000, 6, 900, 800, 800, 700, 400, 300, 300, 300);
    }
    
    final void setThresholds(int bandwidth, int loss, 
			int rtt2GMax, int rtt3GMax, int rtt4GMax, int rttWifiMax, 
			int rtt2GMin, int rtt3GMin, int rtt4GMin, int rttWifiMin) {
    	this.bandwidthThreshold = bandwidth;
    	this.packetLossThreshold = loss;
		this.rtt2GMax = rtt2GMax;
		this.rtt3GMax = rtt3GMax;
		this.rtt4GMax = rtt4GMax;
		this.rttWifiMax = rttWifiMax;
		this.rtt2GMin = rtt2GMin;
		this.rtt3GMin = rtt3GMin;
		this.rtt4GMin = rtt4GMin;
		this.rttWifiMin = rttWifiMin;
    }
    
    final void setLevel(int level) {
    	switch(level) {
    	case 10:
    	case 20:
    		networkType = 2;
    		activeRttMax = rttWifiMax;
    		activeRttMin = rttWifiMin;
    		break;
    	case 30:
    		networkType = 12;
    		activeRttMax = rtt4GMax;
    		activeRttMin = rtt4GMin;
    		break;
    	case 40:
    	case 60:
    		networkType = 1;
    		activeRttMax = rtt3GMax;
    		activeRttMin = rtt3GMin;
    		break;
    	case 50:
    		networkType = 11;
    		activeRttMax = rtt2GMax;
    		activeRttMin = rtt2GMin;
    		break;
    	default:
    		networkType = 0;
    		activeRttMax = rttWifiMax;
    		activeRttMin = rttWifiMin;
    		break;
    	}
    	this.level = level;
    }
}
