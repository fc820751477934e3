/*
 * Callback contract for taking local and remote frame buffers with a length and flag.
 */
package com.netease.nrtc.engine.impl;

public interface FrameSink {

    void onLocalFrame(byte[] frame, int length, int flag);

    void onRemoteFrame(byte[] frame, int length, int flag);
}
