/*
 * Collects one reporting period of call statistics and turns it into an upload. Callers fill the
 * sample arrays and session flags. flush() hands references to them to a StatsReport, checks that
 * all arrays have the same length, builds the JSON at once and posts a StatsUploadTask to the
 * ThreadManager handler. reset() zeroes everything in place between periods and after a failed
 * flush; a successful flush leaves the data as it was.
 */
package com.netease.nrtc.monitor;

import com.netease.nrtc.base.ArrayUtils;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.thread.HandlerUtils;
import com.netease.nrtc.utility.ThreadManager;

import java.util.Arrays;

/**
 * Holds one reporting period of per-sample arrays, each 30 slots long, plus session flags.
 * flush() sends them and any failure resets them.
 */
public final class StatsData
{
    /**
     * Starts at 0, is set to 200 by reset() and is sent as connect_state.
     */
    public int connectState;
    public boolean live;
    public boolean meeting;
    public long channelId;
    public long uid;
    public final AudioSendSampleWindow audioTxSamples;
    public final VideoSendSampleWindow videoTxSamples;
    public final VideoSampleWindow videoRxSamples;
    public final AudioSampleWindow audioRxSamples;
    public int[] rtt;
    public int[] audioLostRates;
    public int[] videoLostRates;
    public long[] audioTxBitrates;
    public long[] videoTxBitrates;
    public int[] videoTxPacketRates;
    public int[] audioTxPacketRates;
    public Object[] audioRxStats;
    public Object[] videoRxStats;
    public boolean p2p;
    public String turnIp;
    public String proxyIp;
    public String pushUrl;
    public int sampleCount;
    private final String appKey;

    /**
     * The audio receive window's sizes and timestamps stay null until the first reset(). The video
     * receive window is different: its own constructor allocates them.
     */
    public StatsData(final String appKey) {
        this.sampleCount = 0;
        this.p2p = false;
        this.turnIp = "";
        this.proxyIp = "";
        this.pushUrl = "";
        this.appKey = appKey;
        this.audioTxSamples = new AudioSendSampleWindow();
        this.videoTxSamples = new VideoSendSampleWindow();
        this.videoRxSamples = new VideoSampleWindow();
        this.audioRxSamples = new AudioSampleWindow();
        // Every per-sample array starts at 30 slots, and flush() takes its sample count from these
        // lengths.
        this.rtt = new int[30];
        this.audioLostRates = new int[30];
        this.videoLostRates = new int[30];
        this.audioTxBitrates = new long[30];
        this.videoTxBitrates = new long[30];
        this.videoTxPacketRates = new int[30];
        this.audioTxPacketRates = new int[30];
        this.audioRxStats = new Object[30];
        this.videoRxStats = new Object[30];
    }

    /**
     * Zeroes every array in place so the lengths stay 30 and stay equal, which flush() requires.
     * connectState returns to 200.
     */
    public final void reset() {
        this.audioTxSamples.reset();
        this.videoTxSamples.reset();
        // videoRxSamples keeps its packetRate and bitrate across a reset; only its arrays are
        // zeroed.
        this.videoRxSamples.reset();
        // the bitrate window is cleared in place here
        synchronized (this.audioRxSamples.lock) {
            // Because this runs under the window's lock, a reader synchronizing on it sees either
            // the old samples or all zeros. The first call allocates 90-slot arrays and later
            // calls refill them.
            if (ArrayUtils.isEmpty(this.audioRxSamples.sizes)) {
                this.audioRxSamples.sizes = new long[90];
                this.audioRxSamples.timestamps = new long[90];
            }
            else {
                Arrays.fill(this.audioRxSamples.sizes, 0L);
                Arrays.fill(this.audioRxSamples.timestamps, 0L);
            }
        }
        Arrays.fill(this.rtt, 0);
        Arrays.fill(this.audioLostRates, 0);
        Arrays.fill(this.videoLostRates, 0);
        Arrays.fill(this.audioTxBitrates, 0L);
        Arrays.fill(this.videoTxBitrates, 0L);
        Arrays.fill(this.videoTxPacketRates, 0);
        Arrays.fill(this.audioTxPacketRates, 0);
        // The receive stats slots hold object references, so they are cleared to null rather than
        // to zero.
        Arrays.fill(this.audioRxStats, null);
        Arrays.fill(this.videoRxStats, null);
        // The session fields return to their constructor defaults, except connectState, which the
        // constructor leaves at 0.
        this.p2p = false;
        this.turnIp = "";
        this.proxyIp = "";
        this.pushUrl = "";
        this.connectState = 200;
        this.live = false;
        this.meeting = false;
        this.uid = 0L;
        this.channelId = 0L;
        this.sampleCount = 0;
    }

    /**
     * The length of the first non-null array becomes report.samples, and every later non-null
     * array must match it. Otherwise an Exception is thrown and the catch below resets the period
     * without sending. Example: with all arrays at 30 slots, samples is 30; if videoLostRates had
     * been replaced by a 20-slot array, its check would throw and nothing would be posted. A
     * zero-length array leaves samples at 0, so the next array sets it instead.
     */
    public final void flush() {
        try {
            // The report shares these arrays rather than copying them. The JSON is built before
            // flush() returns, so filling the arrays for the next period cannot change what is
            // uploaded.
            final StatsReport report = new StatsReport();
            report.interval = 60;
            report.appKey = this.appKey;
            report.uid = this.uid;
            report.channelId = this.channelId;
            report.p2p = this.p2p;
            report.turnIp = this.turnIp;
            report.proxyIp = this.proxyIp;
            // push_url is reported only when the session is both live and a meeting; otherwise the
            // empty string keeps it out of the JSON.
            report.pushUrl = this.live && this.meeting ? this.pushUrl : "";
            report.connectState = this.connectState;
            report.live = this.live;
            report.meeting = this.meeting;
            report.rtt = this.rtt;
            if (report.rtt != null) {
                if (report.samples == 0) {
                    report.samples = report.rtt.length;
                }
                else if (report.rtt.length != report.samples) {
                    throw new Exception("rtt length is illegal");
                }
            }
            report.audioLost = this.audioLostRates;
            if (report.audioLost != null) {
                if (report.samples == 0) {
                    report.samples = report.audioLost.length;
                }
                else if (report.audioLost.length != report.samples) {
                    throw new Exception("audio lost rate length is illegal");
                }
            }
            report.videoLost = this.videoLostRates;
            if (report.videoLost != null) {
                if (report.samples == 0) {
                    report.samples = report.videoLost.length;
                }
                else if (report.videoLost.length != report.samples) {
                    throw new Exception("video lost length is illegal");
                }
            }
            report.audioKbps = this.audioTxBitrates;
            if (report.audioKbps != null) {
                if (report.samples == 0) {
                    report.samples = report.audioKbps.length;
                }
                else if (report.audioKbps.length != report.samples) {
                    throw new Exception("audio kpbs length is illegal");
                }
            }
            report.videoKbps = this.videoTxBitrates;
            if (report.videoKbps != null) {
                if (report.samples == 0) {
                    report.samples = report.videoKbps.length;
                }
                else if (report.videoKbps.length != report.samples) {
                    throw new Exception("video kpbs length is illegal");
                }
            }
            report.videoFps = this.videoTxPacketRates;
            if (report.videoFps != null) {
                if (report.samples == 0) {
                    report.samples = report.videoFps.length;
                }
                else if (report.videoFps.length != report.samples) {
                    throw new Exception("video kpbs length is illegal");
                }
            }
            report.audioRx = this.audioRxStats;
            if (report.audioRx != null) {
                if (report.samples == 0) {
                    report.samples = report.audioRx.length;
                }
                else if (report.audioRx.length != report.samples) {
                    throw new Exception("audio rx length is illegal");
                }
            }
            report.videoRx = this.videoRxStats;
            if (report.videoRx != null) {
                if (report.samples == 0) {
                    report.samples = report.videoRx.length;
                }
                else if (report.videoRx.length != report.samples) {
                    throw new Exception("video rx length is illegal");
                }
            }
            final String json;
            // toJson() returns null on a JSON error. A null or empty result posts nothing and,
            // since it is not an exception, also leaves the data untouched.
            if (StringUtils.isNotEmpty(json = report.toJson())) {
                // The HTTP upload runs later on the ThreadManager handler's thread, not on the
                // caller's.
                HandlerUtils.post(ThreadManager.getInstance().handler, new StatsUploadTask(this, json));
            }
        }
        catch (Exception ex) {
            // Any failure above, including a length mismatch, drops the whole period by zeroing
            // all arrays and flags.
            this.reset();
        }
    }
}
