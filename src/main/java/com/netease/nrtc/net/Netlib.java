/*
 * Declares the JNI methods of the native network library and the handle that NetEngine stores from
 * create and passes back as the first argument of the instance calls; 0 means no native instance.
 */
package com.netease.nrtc.net;

public class Netlib {
    public long handle;

    native long create(net_callback cb, rtc_parameter parameter, auth_result auth);

    native int dispose(long provider);

    native int login(long provider, net_config param);

    native int setMode(long provider, int mode);

    native int relogin(long provider);

    native void logout(long provider, int freezeRate, int gapCount, int outOfDateCount);

    native int setAudioRateAndRttThreshold(long userId, int bitrate_low_1, int bitrate_high_1, int rtt_low, int rtt_high);

    native int setVideoRateThreshold(long userId, int bitrate_low, int bitrate_high, int sendKeyFrameTime);

    native int setVideoQuality(long userId, int quality);

    native int setLiveUrl(long userId, String pushUrl);

    native long trafficRx(long provider);

    native long trafficTx(long provider);

    /**
     * NetEngine treats 0 as success and then reads rtt, audio loss rate and video loss rate from
     * result[0], result[1] and result[2].
     */
    native int netstat(long provider, int[] result);

    native int sessionInfo(long provider, String[] result);

    public static native int version();

    public native int sendVideo(long provider, byte[] data, int offset, int len);

    public native int sendAudio(long provider, byte[] data, int offset, int len);

    public native int sendNotify(long provider, byte[] data, int len, long peerUid);
}
