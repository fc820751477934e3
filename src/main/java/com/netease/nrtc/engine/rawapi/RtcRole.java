package com.netease.nrtc.engine.rawapi;

/**
 * 用户角色
 */
public interface RtcRole {

    /**
     * 会话模式
     */
    int NORMAL = 0;

    /**
     * 直播模式
     */
    int AUDIENCE = 1;
}
