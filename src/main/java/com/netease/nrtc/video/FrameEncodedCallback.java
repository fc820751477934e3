package com.netease.nrtc.video;

import com.netease.nrtc.base.annotation.Annotated;

import java.nio.ByteBuffer;

@Annotated
public interface FrameEncodedCallback {

    /**
     * Returns an int status to the native caller; the meaning of each argument is fixed by the
     * native side.
     */
    @Annotated
    int onEncoded(ByteBuffer buffer, int length, int width, int height, byte type, byte status, long tstampe, long rotation, int cint0);

}
