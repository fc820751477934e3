/*
 * Serializes one period of statistics to a JSON string. toJson() writes the session and device
 * fields, then putRxStats() adds per-slot receive statistics under "rx" and putTxStats() adds the
 * send arrays under "tx", each block only when it has content. StatsData.flush() sets the fields
 * directly before calling toJson(), and samples must already hold the shared array length.
 */
package com.netease.nrtc.monitor;

import android.os.Build;
import android.util.LongSparseArray;

import com.netease.nrtc.base.ArrayUtils;
import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.engine.impl.EngineGlobals;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.VideoRxStatistics;
import com.netease.nrtc.engine.rawapi.VoiceRxStatistics;
import com.netease.nrtc.utility.device.DeviceUtils2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StatsReport
{
    /**
     * 0 means not yet set; flush() fills it from the first non-null array.
     */
    int samples;
    String appKey;
    long uid;
    long channelId;
    boolean p2p;
    boolean meeting;
    boolean live;
    int connectState;
    String turnIp;
    String proxyIp;
    String pushUrl;
    int[] rtt;
    int[] audioLost;
    int[] videoLost;
    long[] audioKbps;
    long[] videoKbps;
    int[] videoFps;
    Object[] audioRx;
    Object[] videoRx;
    int interval;
    
    StatsReport() {
        this.samples = 0;
    }

    /**
     * Each audioRx or videoRx slot holds a LongSparseArray of per-uid statistics. Every slot
     * yields one JSON object, empty when its map is empty, so each JSON index matches its sample
     * index.
     */
    private void putRxStats(final JSONObject root) throws JSONException {
        Preconditions.requireNonNull(root);
        final JSONObject rx = new JSONObject();
        final JSONArray array = new JSONArray();
        boolean isValid = false;
        if (!ArrayUtils.isEmpty(this.audioRx)) {
            for (final Object entry : this.audioRx) {
                final LongSparseArray<VoiceRxStatistics> voiceStats = (LongSparseArray<VoiceRxStatistics>)entry;
                final JSONObject item = new JSONObject();
                if (voiceStats.size() > 0) {
                    isValid = true;
                    final JSONArray uidArray = new JSONArray();
                    final JSONArray gapArray = new JSONArray();
                    final JSONArray countArray = new JSONArray();
                    // Null statistics are skipped for all three arrays together, so u, g and c
                    // stay equal in length. Example: one uid with 3 gap, 40 normal and 2 plc
                    // packets adds u=[uid], g=[3], c=[45].
                    for (int i = 0; i < voiceStats.size(); ++i) {
                        final VoiceRxStatistics st = voiceStats.valueAt(i);
                        if (st != null) {
                            uidArray.put(voiceStats.keyAt(i));
                            gapArray.put(st.gapPacketCountPeriod);
                            countArray.put(st.gapPacketCountPeriod + st.normalPacketCountPeriod + st.plcPacketCountPeriod);
                        }
                    }
                    item.put("u", uidArray);
                    item.put("g", gapArray);
                    item.put("c", countArray);
                }
                array.put(item);
            }
        }
        // Any non-empty audioRx gives a non-empty array here, even when every slot is empty; the
        // isValid check below keeps such all-empty output out of the root.
        if (array.length() > 0) {
            rx.put("audio", array);
        }
        final JSONArray videoArray = new JSONArray();
        if (!ArrayUtils.isEmpty(this.videoRx)) {
            for (final Object entry : this.videoRx) {
                final LongSparseArray<VideoRxStatistics> videoStats = (LongSparseArray<VideoRxStatistics>)entry;
                final JSONObject item = new JSONObject();
                if (videoStats.size() > 0) {
                    isValid = true;
                    final JSONArray uidArray = new JSONArray();
                    final JSONArray receivedArray = new JSONArray();
                    final JSONArray decodedArray = new JSONArray();
                    // For each uid, c carries received packets and f carries decoded packets,
                    // again skipping null entries in both arrays.
                    for (int j = 0; j < videoStats.size(); ++j) {
                        final VideoRxStatistics st = videoStats.valueAt(j);
                        if (st != null) {
                            uidArray.put(videoStats.keyAt(j));
                            receivedArray.put(st.receivePacketCountPeriod);
                            decodedArray.put(st.decodedPacketCountPeriod);
                        }
                    }
                    item.put("u", uidArray);
                    item.put("c", receivedArray);
                    item.put("f", decodedArray);
                }
                videoArray.put(item);
            }
        }
        if (videoArray.length() > 0) {
            rx.put("video", videoArray);
        }
        // rx is added only if at least one slot, in either direction, had a map entry; 30 empty
        // audio slots and no video give no "rx" key.
        if (rx.length() > 0 && isValid) {
            root.put("rx", rx);
        }
    }
    
    /**
     * Each non-empty send array becomes its own key under "tx", keeping its slot order, and "tx"
     * itself is added only when at least one key was written.
     */
    private void putTxStats(final JSONObject root) throws JSONException {
        Preconditions.requireNonNull(root);
        final JSONObject tx = new JSONObject();
        final JSONArray array = new JSONArray();
        if (!ArrayUtils.isEmpty(this.rtt)) {
            for (final int val : this.rtt) {
                array.put(val);
            }
            tx.put("rtt", array);
        }
        if (!ArrayUtils.isEmpty(this.audioLost)) {
            final JSONArray lostArray = new JSONArray();
            for (final int val : this.audioLost) {
                lostArray.put(val);
            }
            tx.put("a_lost", lostArray);
        }
        if (!ArrayUtils.isEmpty(this.videoLost)) {
            final JSONArray lostArray = new JSONArray();
            for (final int val : this.videoLost) {
                lostArray.put(val);
            }
            tx.put("v_lost", lostArray);
        }
        if (!ArrayUtils.isEmpty(this.audioKbps)) {
            final JSONArray kbpsArray = new JSONArray();
            for (final long val : this.audioKbps) {
                kbpsArray.put(val);
            }
            tx.put("a_kbps", kbpsArray);
        }
        if (!ArrayUtils.isEmpty(this.videoKbps)) {
            final JSONArray kbpsArray = new JSONArray();
            for (final long val : this.videoKbps) {
                kbpsArray.put(val);
            }
            tx.put("v_kbps", kbpsArray);
        }
        if (!ArrayUtils.isEmpty(this.videoFps)) {
            final JSONArray fpsArray = new JSONArray();
            for (final int val : this.videoFps) {
                // Widening to long keeps each value unchanged.
                fpsArray.put((long)val);
            }
            tx.put("v_fps", fpsArray);
        }
        if (tx.length() > 0) {
            root.put("tx", tx);
        }
    }
    
    /**
     * The device lookups for network name, ISP and OS release run on every call. isp, push_url and
     * proxy_ip are written only when non-empty, while turn_ip is always written, even as an empty
     * string.
     */
    final String toJson() {
        final JSONObject json = new JSONObject();
        try {
            Preconditions.requireNonNull(json);
            json.put("ver", 1);
            json.put("time", System.currentTimeMillis());
            json.put("uid", this.uid);
            json.put("cid", this.channelId);
            json.put("net", DeviceUtils2.getNetworkName(DeviceUtils2.getNetworkInfo(EngineGlobals.appContext)).toLowerCase());
            json.put("platform", "Android-" + Build.VERSION.RELEASE);
            json.put("sdk_ver", IRtcEngine.versionName());
            json.put("appkey", this.appKey);
            json.put("turn_ip", this.turnIp);
            json.put("p2p", this.p2p);
            json.put("meeting", this.meeting);
            json.put("live", this.live);
            json.put("connect_state", this.connectState);
            json.put("interval", this.interval);
            // samples carries the array length chosen in flush(), for example 30 for the default
            // arrays.
            json.put("samples", this.samples);
            final String isp;
            if (StringUtils.isNotEmpty(isp = DeviceUtils2.getIsp(EngineGlobals.appContext))) {
                json.put("isp", isp);
            }
            if (StringUtils.isNotEmpty(this.pushUrl)) {
                json.put("push_url", this.pushUrl);
            }
            if (StringUtils.isNotEmpty(this.proxyIp)) {
                json.put("proxy_ip", this.proxyIp);
            }
            this.putRxStats(json);
            this.putTxStats(json);
            return json.toString();
        }
        catch (JSONException ex) {
            // A JSON error returns null, which flush() treats as nothing to send.
            ex.printStackTrace();
            return null;
        }
    }
}
