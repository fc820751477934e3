package com.netease.nrtc.engine.rawapi;

import com.netease.nrtc.sdk.common.AudioFrame;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;

import java.util.Set;

/**
 * Callbacks the engine raises to the application. The two filter methods return a boolean; the
 * rest are notifications.
 */
public interface IRtcEventHandler {

    /**
     * Joined the room.
     *
     * @param code      Error code.
     * @param videoFile Name of the server's video recording file.
     * @param audioFile Name of the server's audio recording file.
     */
    void onJoinedChannel(int code, String videoFile, String audioFile);

    /**
     * Had left the room.
     *
     * @param stats   SessionStats.
     */
    void onLeaveChannel(SessionStats stats);

    /**
     * Peer user joined.
     *
     * @param uid User id.
     */
    void onUserJoined(long uid);

    /**
     * Peer user leave.
     *
     * @param uid    User id.
     * @param stats  RtcStats.
     * @param reason Leave reason.
     */
    void onUserLeave(long uid, RtcStats stats, int reason);

    /**
     * Protocol is incompatible.
     *
     * @param protocolVersion protocol version
     */
    void onProtocolIncompatible(int protocolVersion);

    /**
     * Disconnect from Rtc server.
     */
    void onDisconnectServer();

    /**
     * Report network quality.
     *
     * @param uid     User id.
     * @param quality Network quality. [[RtcNetworkQuality]].
     * @param stats   Net stats.
     */
    void onNetworkQuality(long uid, int quality, NetStats stats);

    /**
     * Call is established.
     */
    void onCallEstablished();

    /**
     * on device event.
     *
     * @param what device type.
     * @param detail detail type.
     */
    void onDeviceEvent(int what, String detail);

    /**
     * Report remote FPS.
     *
     * @param uid User id.
     * @param fps Frame rate.
     */
    void onVideoFpsReported(long uid, int fps);

    /**
     * First frame has been rendered.
     *
     * @param uid User id.
     */
    void onFirstVideoFrameRendered(long uid);

    /**
     * video capturer has been started.
     *
     * @param result result
     */
    void onVideoCapturerStarted(boolean result);

    /**
     * Video capturer has been stopped.
     */
    void onVideoCapturerStopped();

    /**
     * When video frame resolution changed.
     *  @param uid 远端
     *
     * @param width    Frame width.
     * @param height   Frame height.
     * @param rotation Rotation.
     */
    void onVideoFrameResolutionChanged(long uid, int width, int height, int rotation);

    /**
     * Mute/unmute audio of some peer user.
     *
     * @param uid  User id.
     * @param mute true: muted / false: otherwise
     */
    void onUserMuteAudio(long uid, boolean mute);
    /**
     * Mute/unmute video of some peer user.
     *
     * @param uid  User id.
     * @param mute true: muted / false: otherwise
     */
    void onUserMuteVideo(long uid, boolean mute);
    /**
     * Enable/disable video for some peer user.
     *
     * @param uid   User id.
     * @param enable true: enable / false: otherwise
     */
    void onUserEnableVideo(long uid, boolean enable);

    /**
     * Finish recoding AV
     * @param uid  Remote user ID.
     * @param info reserved info.
     */
    void onAVRecordingCompletion(long uid, String info);

    /**
     * Audio recording finished.
     * @param info reserved info.
     */
    void onAudioRecordingCompletion(String info);

    /**
     * Low storage space warning.
     * @param availableBytes Free storage space, in bytes.
     */
    void onLowStorageSpaceWarning(long availableBytes);

    /**
     * First video frame of a remote user is available.
     * @param peerUid Remote user ID.
     */
    void onFirstVideoFrameAvailable(long peerUid);

    /**
     * Called when connection type changed
     * @param type Current connection type
     */
    void onConnectionTypeChanged(int type);

    /**
     * Callback by takeSnapshot API
     * @param uid Remote user ID.
     * @param result true or false
     * @param filepath Snapshot file path.
     */
    void onTakeSnapshotResult(long uid, boolean result, String filepath);

    /**
     * User define video frame filter.
     *
     * @param frame local or remote video data.
     * @param isLocal true: is Local / false: is Remote
     * @return true: processed / false: error
     */
    boolean onVideoFrameFilter(VideoFrame frame, boolean isLocal);

    /**
     * User define audio frame filter.
     *
     * @param frame local or remote audio data.
     * @return true: processed / false: error
     */
    boolean onAudioFrameFilter(AudioFrame frame);

    /**
     * On audio device changed.
     *
     * @param selectedDevice Selected audio device.
     * @param availableDevices Available audio devices.
     */
    void onAudioDeviceChanged(int selectedDevice, Set<Integer> availableDevices);

    /**
     * 回调多人音量大小
     *
     * @param speakNumber 人数
     * @param uids uid数组
     * @param volumes 音量数组
     */
    void onReportSpeaker(int speakNumber, long [] uids, int[] volumes, int totalVolume);

    /**
     * 音频混音事件
     *
     * @param code 事件code
     */
    void onAudioMixingEvent(int code);

    /**
     * Return call statistics.
     *
     * @param stats SessionStats.
     */
    void onSessionStats(SessionStats stats);

    /**
     * 转推直播
     *
     * @param code 直播事件code
     */
    void onLiveEvent(int code);
}
