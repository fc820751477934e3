package com.netease.nrtc;

/**
 * Deferred call so that reportError runs later on whichever thread runs this Runnable.
 */
final class NRtcImpl$2 implements Runnable {

    NRtcImpl$2(final NRtcImpl impl, final int code, final int detail) {
        this.outer = impl;
        this.errorCode = code;
        this.detail = detail;
    }

    @Override
    public void run() {
        this.outer.reportError(this.errorCode, this.detail);
    }
    final NRtcImpl outer;
    final int errorCode;
    final int detail;
}
