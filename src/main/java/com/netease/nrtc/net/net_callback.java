/*
 * Callbacks the native library makes on the object passed to Netlib.create; NetEngine implements
 * every one, returns 0 from each, and forwards most to its listener.
 */
package com.netease.nrtc.net;

public interface net_callback {
    /**
     * authParam is the flattened text that auth_result.unflatten parses.
     */
    int cb_login(String authParam);

    int cb_live(int ok);

    int cb_connected(String devTags);

    int cb_user_join(long userId, String devTags);

    int cb_user_leave(long userId, int type);

    int cb_p2p_state(int p2pState);

    int cb_video_recv(byte[] data, long userId, int timestamp, int length, int layer);

    int cb_audio_recv(byte[] data, long userId, int timestamp, int length);

    int cb_server_disconnected();

    int cb_peer_disconnected();

    int cb_voice_disrecv_callback();

    int cb_mode_change(int mode);

    /**
     * detail is the comma-separated key=value text that NetEngine parses into NetStats2.
     */
    int cb_netstate_change(long userId, int isSend, String detail);

    int cb_audio_key_change(long limit, int interval);

    int cb_video_key_change(long limit, int interval);

    int cb_protocal_incompatible(int serverVersion);

    int cb_other_net_change(int str);

    int cb_send_frequency_change_callback(int nowStatus);

    int cb_video_sendrate_change(int rate);

    int cb_logout_finish_callback();

    int cb_app_notify_recv(byte[] rawData, long srcUid);

    int cb_audio_sendrate_change(int rate);
}
