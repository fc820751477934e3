package com.netease.nrtc.sdk;

/**
 * 网络探测结果回调
 */

public interface NRtcNetDetectCallback {

    /**
     * Network detect result
     * @param uuid Task uuid
     * @param errorCode Error code
     * @param loss packet loss
     * @param rttMax RTT max value
     * @param rttMin RTT min value
     * @param rttAvg RTT avg value
     * @param rttMdev RTT mdev value
     * @param dinfo Detail info
     */
    void onNetDetectResult(String uuid, int errorCode, int loss, int rttMax, int rttMin, int rttAvg, int rttMdev, String dinfo);
}
