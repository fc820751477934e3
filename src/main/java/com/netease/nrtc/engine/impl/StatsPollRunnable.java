package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

/**
 * Polls session stats every 2000 ms on the main handler, reposting itself forever once started.
 */
final class StatsPollRunnable implements Runnable {

    final RtcEngineImpl engine;

    StatsPollRunnable(RtcEngineImpl engine) {
        this.engine = engine;
    }

    @Override
    public final void run() {
        // Stats are collected, summarized and reported only while in a channel, but the repost
        // below still runs.
        if (engine.inChannel) {
            RtcEngineImpl.collectPeriodicStats(engine);
            engine.summarizeVoiceStats();
            RtcEngineImpl.dispatchEvent(engine.callbackHandler, new RtcEngineImpl.EventTask(engine.eventHandler) {
                @Override
                final void dispatch(IRtcEventHandler h) {
                    h.onSessionStats(engine.sessionStats);
                }
            });
        }
        // Reposting outside the if keeps the poll alive across channel leave and rejoin; it stops
        // only if the callbacks are removed elsewhere.
        engine.mainHandler.postDelayed(this, 2000);
    }
}
