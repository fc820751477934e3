package com.netease.nrtc.sdk;

import com.netease.nrtc.sdk.common.AudioFrame;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;

/**
 * RTC SDK callback.
 */

public interface NRtcCallback {

    /**
     * You have joined, joining the channel is a successful event.
     * @param cid channel ID returned by server
     * @param audioFile Name of the server's audio recording file
     * @param videoFile Name of the server's video recording file
     */
    void onJoinedChannel(long cid, String audioFile, String videoFile);

    /**
     * You have left the channel. Leaving the channel is a successful event
     * @param stats Statistics
     */
    void onLeftChannel(SessionStats stats);

    /**
     * RTC error happens
     * @param event Event type, which can be ErrorEvent
     * @param errorCode Error code
     */
    void onError(int event, int errorCode);


    /**
     * If there is any warning message from SDK, you choose to ignore it or inform user.
     * @param what Warning code, which tells the reason of the warning
     * @param extra Extra message
     */
    void onDeviceEvent(int what, String extra);

    /**
     * The callback indicates that the video source started.
     * If the video source starts successfully, usually you will start the preview process.
     */
    void onVideoCapturerStarted(boolean success);

    /**
     * The callback indicates that the video source stopped.
     */
    void onVideoCapturerStopped();

    /**
     * establish call
     */
    void  onCallEstablished();

    /**
     * A remote user has joined
     * @param cid ID of the remote user
     */
    void onUserJoined(long cid);

    /**
     * A remote user has left the channel or offline.
     * @param cid ID of the remote user who left the channel
     * @param stats Statistics of the remote user
     * @param event Logout event, {@link com.netease.nrtc.sdk.NRtcConstants.UserQuitType}
     */
    void onUserLeft(long cid, RtcStats stats, int event);

    /**
     * Network quality from a remote or local user
     * @param quality Quality level, {@link NRtcConstants.NetworkQuality} the lower the better
     * @param cid ID of a remote/local user
     * @param stats   {@link NetStats}
     */
    void onNetworkQuality(long cid, int quality ,NetStats stats);


    /**
     * The specific remote user audio has been muted or unmuted
     * @param cid ID of a remote user who mutes/unmutes audio
     * @param muted Mute status, true as muted, false as unmuted
     */
    void onUserMuteAudio(long cid, boolean muted);

    /**
     * The specific remote user video has been muted or unmuted
     * @param cid ID of a remote user who mutes/unmutes video
     * @param muted Mute status, true as muted, false as unmuted
     */
    void onUserMuteVideo(long cid, boolean muted);


    /**
     * The specific remote user has been enabled or disabled video
     * @param cid ID of a remote user who enable/disable video
     * @param enabled Enable status, true as enabled, false as disabled
     */
    void onUserEnableVideo(long cid, boolean enabled);


    /**
     *  Network type has changed
     *
     * @param type Network type {@link NRtcConstants.ConnectionType}
     */
    void onConnectionTypeChanged(int type);


    /**
     * The result of AVRecording is callback. The SDK finished the stop recording,
     * and return the recording path to App.
     * @param cid user ID being recorded
     * @param videoPath Recording path
     */
    void onAVRecordingCompletion(long cid, String videoPath);


    /**
     * The result of AudioRecording is callback. The SDK finished the stop recording,
     * @param filePath Audio file Path
     */
    void onAudioRecordingCompletion(String filePath);

    /**
     * The device has low available space
     * @param availableMB Available space in mb
     */
    void onLowStorageSpaceWarning(long availableMB);

    /**
     * Video first frame is available from a user
     * @param cid user ID who owns this video stream
     */
    void onFirstVideoFrameAvailable(long cid);

    /**
     * Callback interface which reports the number of frames rendered per second
     * @param cid user ID who owns this video stream
     * @param fps fps reported
     */
    void onVideoFpsReported(long cid, int fps);

    /**
     * The first local/remote video frame has already rendered.
     * @param cid user ID who owns this video stream
     */
    void onFirstVideoFrameRendered(long cid);

    /**
     * Local/remote video frame resolution has changed
     * @param cid user ID who owns this video stream
     * @param width Width of video frame, in pixel
     * @param height Height of video frame, in pixel
     * @param rotation Rotation of the video
     */
    void onVideoFrameResolutionChanged(long cid, int width, int height, int rotation);


    /**
     * 快照结果回调
     * @param uid The uid of user.
     * @param success true Success, false Failed
     * @param filePath file path
     */
    void onTakeSnapshotResult(long uid,boolean success,String filePath);

    /**
     *  Video frame callback.
     *  <p>
     * In this callback, you can modify captured or remote video.
     * Return true if you modify the frame.
     *
     * @param videoFrame Video frame
     * @param local true as Local camera video, false as remote video
     * @return false as no video frame modification, true as otherwise
     */
    boolean onVideoFrameFilter(VideoFrame videoFrame, boolean local);

    /**
     *  Audio frame callback.
     *  <p>
     * In this callback, you can modify captured or playout audio.
     * Return true if you modify the frame.
     * @param audio Audio frame
     * @return false as no audio frame modification, true as otherwise
     */
    boolean onAudioFrameFilter(AudioFrame audio);

    /**
     *  Audio device changed callback.
     * @param audioDevice AudioDevice, see {@link com.netease.nrtc.sdk.NRtcConstants.AudioDevice}
     *
     */
    void onAudioDeviceChanged(int audioDevice);

    /**
     * Report active speaker's volume while mixing
     * @param speakerCount Speaker number from remote users.
     * @param ids Remote user ID list
     * @param volumes Remote user volume
     * @param mixVolume The volume when audios from remotes are mixed together.
     */
    void onReportSpeaker(int speakerCount, long[] ids, int[] volumes, int mixVolume);


    /**
     * Session statistics report.
     * @param stats Statistics
     */
    void onSessionStats(SessionStats stats);

    /**
     * Event callback
     *
     * @param what           event indicator, see {@link com.netease.nrtc.sdk.NRtcConstants.LiveEventCode}
     */
    void onLiveEvent(int what);
}
