package com.netease.nrtc.engine.rawapi;

/**
 * Argument values for IRtcEngine.setChannelProfile.
 */
public interface RtcChannelProfile {
    /**
     * Default profile.
     */
    int CHANNEL_PROFILE_DEFAULT = 0;
    /**
     * High quality music profile.
     */
    int CHANNEL_PROFILE_HIGH_QUALITY_MUSIC = 1;

}
