package com.netease.nrtc.video;

import com.netease.nrtc.base.annotation.Annotated;

import java.nio.ByteBuffer;

@Annotated
public interface FrameEncodedCallback {

    /**
     * Returns an int status to the native caller.
     */
    @Annotated
    int onEncoded(ByteBuffer data, int size, int width, int height, byte colorSpace, byte flags, long timestampNs, long encodeTime, int rotation);

}
