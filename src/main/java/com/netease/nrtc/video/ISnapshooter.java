/*
 * Receives a snapshot's success flag, pixel buffer, width and height.
 */
package com.netease.nrtc.video;

import com.netease.nrtc.base.annotation.Annotated;

import java.nio.ByteBuffer;

@Annotated
public interface ISnapshooter {

    @Annotated
    void onSnapshotData(boolean result, ByteBuffer buffer, int width, int height);

}
