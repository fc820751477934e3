package com.netease.nrtc;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.rawapi.RtcConfig;

final class NRtcImpl$3 implements Runnable {
    NRtcImpl$3(final NRtcImpl impl, final RtcConfig config) {
        this.outer = impl;
        this.config = config;
    }

    @Override
    public void run() {
        boolean success = false;
        // Joins only when the engine exists and joinState is 2; the state then moves to 3 whether
        // the join worked or not.
        if (outer.rtcEngine != null && outer.joinState.get() == 2) {
            success = outer.rtcEngine.joinChannel(config) == 0;
            this.outer.joinState.set(3);
        }
        // Any skipped or failed join is reported as error 3 with detail -10.
        if (!success) {
            final String TAG = "NRtcImpl";
            Trace.logError(TAG, "joint channel return false ");
            outer.reportError(3, -10);
        }
    }

    final NRtcImpl outer;
    final RtcConfig config;
}
