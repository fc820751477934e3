package com.netease.nrtc;

import java.util.Map;

/**
 * Deferred call that passes the outer appKey with the given uid, token and params to
 * NRtcImpl.access$1100.
 */
final class NRtcImpl$1 implements Runnable {

    NRtcImpl$1(final NRtcImpl impl, final long uid, final String token, final Map params) {
        this.outer = impl;
        this.id = uid;
        this.name = token;
        this.params = params;
    }

    @Override
    public void run() {
        NRtcImpl.access$1100(this.outer, this.outer.appKey, this.id, this.name, this.params);
    }
    final NRtcImpl outer;
    final long id;
    final String name;
    final Map params;
}
