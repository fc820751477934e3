package com.netease.nrtc.video.render;

import com.netease.nrtc.base.annotation.Annotated;

/**
 * Frames handed to renderFrame() are owned by the renderer, which must release each one exactly
 * once.
 */
@Annotated
public interface IVideoRender {

    /**
     * @return external render or not
     */
    boolean isExternalRender();

    /**
     * initialize renderer
     *
     * @return true if success.
     */
    boolean initialize();

    /**
     * attach session id.
     *
     * @param sessionId: session id.
     * @return true if success
     */
    boolean attachToSession(long sessionId);

    /**
     * get attach session id
     *
     * @return no session attach if return 0;
     */
    long getAttachedSession();

    /**
     * check if attach to session
     *
     * @return true if attach to a session id
     */
    boolean isAttachedToSession();

    /**
     * don't use this frame after release it;
     * if you don't want process this frame, you should release it,
     * otherwise there will be a memory leak.
     *
     * @param frame the frame to render
     */
    @Annotated
    void renderFrame(I420Buffer frame);


    /**
     * the caller responsibility is to make sure the renderer is no longer in use.
     */
    void release();
}
