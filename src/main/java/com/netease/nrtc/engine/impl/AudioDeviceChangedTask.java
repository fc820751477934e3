/*
 * Carries one audio device change, a type code plus the set of devices, to an event handler;
 * dispatch passes both unchanged to onAudioDeviceChanged.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

import java.util.Set;

final class AudioDeviceChangedTask extends RtcEngineImpl.EventTask {

    final RtcEngineImpl engine;
    final int type;
    final Set<Integer> devices;

    AudioDeviceChangedTask(RtcEngineImpl engine, IRtcEventHandler handler, int type, Set<Integer> devices) {
        super(handler);
        this.engine = engine;
        this.type = type;
        this.devices = devices;
    }

    @Override
    final void dispatch(IRtcEventHandler h) {
        h.onAudioDeviceChanged(type, devices);
    }
}
