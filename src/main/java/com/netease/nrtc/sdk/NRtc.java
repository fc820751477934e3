package com.netease.nrtc.sdk;

import android.content.Context;

import com.netease.nrtc.NRtcImpl;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcNetDetectHandler;
import com.netease.nrtc.engine.rawapi.RtcNetDetectResult;
import com.netease.nrtc.sdk.common.IVideoCapturer;
import com.netease.nrtc.utility.AppUtils;
import com.netease.nrtc.video.render.IVideoRender;

import java.util.List;

/**
 * Main RTC SDK interface
 */

public abstract class NRtc {

    /**
     * Creates an RTC instance
     * @param context Android context
     * @param appKey Your app key.
     * @param callback Callbacks from SDK.
     * @return instance
     */
    public static NRtc create(Context context, String appKey , NRtcCallback callback) {
        // Delegates with a null log directory, so the choice of log location is left to the
        // implementation constructor rather than made here.
        return create(context, appKey, null, callback);
    }

    /**
     * Creates an RTC instance
     * @param context Android context
     * @param appKey Your app key.
     * @param logDir Log file path
     * @param callback Callbacks from SDK.
     * @return instance
     */
    public static NRtc create(Context context ,String appKey ,String logDir ,  NRtcCallback callback) {
        // Every call returns a new NRtcImpl; nothing is cached, so each instance owns its own
        // state and must be released with dispose() on its own.
        return new NRtcImpl(context, appKey , logDir, callback);
    }

    /**
     * Sets the channel profile.
     * @param profile ChannelProfile
     * @return 0 while success; error code while failed.
     */
    public abstract int setChannelProfile(int profile);

    /**
     * Releases RTC instance
     * @return 0 while success; error code while failed.
     */
    public abstract int dispose();

    /**
     * Sets multiple options for a RTC instance
     * @param parameters parameters, see {@link NRtcParameters}
     */
    public abstract void setParameters(NRtcParameters parameters);

    /**
     * Sets one option for a RTC instance.
     * @param key Key, see {@link NRtcParameters.Key}
     * @param value Value
     * @param <T> Class
     */
    public abstract  <T> void setParameter(NRtcParameters.Key<T> key,T value);


    /**
     * get current setting of parameters
     * @param parameters parameters
     * @return current setting
     */
    public abstract NRtcParameters getParameters(NRtcParameters parameters);


    /**
     * get one parameter's setting
     * @param key parameters
     * @param <T> class
     * @return this parameter's current setting
     */
    public abstract  <T> T getParameter(NRtcParameters.Key<T> key);


    /**
     * Enables video feature. Call this method
     * before you try to send or receive video stream.
     * @return 0 while success; error code while failed.
     */
    public abstract int enableVideo();


    /**
     * Disables video feature.
     * @return 0 while success; error code while failed.
     */
    public abstract int disableVideo();

    /**
     * Start preview. You can do it without joining channel.
     * <p>
     * If a local video renderer is set, local video will be rendered to the screen.
     *
     * @return 0 while success; error code while failed.
     */
    public abstract int startVideoPreview();


    /**
     * Set user-defined video capturer. You can do this before
     * starting video preview or joining channel.
     *
     * @param capturer capturer instance
     * @return 0 while success; error code while failed.
     */
    public abstract int setupVideoCapturer(IVideoCapturer capturer);

    /**
     * Set user-defined network proxy information
     * @param networkProxy network proxy information
     */
    public abstract void setNetworkProxy(NRtcNetworkProxy networkProxy);

    /**
     * Get user-defined network proxy information.
     * @return network proxy information
     */
    public abstract NRtcNetworkProxy getNetworkProxy();

    /**
     * Joins a channel with the provided token, channel name and optional info.
     *
     * @param channelName Channel Name
     * @param token Token
     * @param optionalUid Optional uid
     * @return 0 while success; error code while failed.
     */
    public abstract int joinChannel(String channelName,String token,long optionalUid);


    /**
     * Stops video preview and renderer.
     *
     * @return 0 while success; error code while failed.
     */
    public abstract int stopVideoPreview();


    /**
     * Leaves the channel. You should leave the channel when you finish current chat.
     * @return 0 while success; error code while failed.
     */
    public abstract int leaveChannel();


    /**
     * Sets user's role before joining a channel.
     * @param role UserRole
     * @return 0 while success; error code while failed.
     */
    public abstract int setRole(int role);


    /**
     * get user's role
     * @return UserRole
     */
    public abstract int getRole();


    /**
     * Mutes the microphone. You can call this API either before joining channel or after joining channel.
     *
     * @param mute true for muted; false for unmuted
     * @return 0 while success; error code while failed.
     */
    public abstract int muteLocalAudioStream(boolean mute);


    /**
     * Whether local audio stream is muted.
     *
     * @return true for muted; false for unmuted
     */
    public abstract boolean localAudioStreamMuted();


    /**
     * Mutes the specific remote user's audio.
     *
     * @param mute true for muted, false for unmuted.
     * @return 0 while success; error code while failed.
     */
    public abstract int muteRemoteAudioStream(long uid,boolean mute);


    /**
     * Whether remote user's audio stream is muted.
     *
     * @return true for muted; false for unmuted
     */
    public abstract boolean remoteAudioStreamMuted(long uid);


    /**
     * Enables the built in speaker for audio playing out.
     * @param enable true for enable; false for disable
     * @return 0 while success; error code while failed.
     */
    public abstract int setSpeaker(boolean enable);


    /**
     *  Whether speaker is enabled.
     *
     * @return true for enabled; false for disabled
     */
    public abstract boolean speakerEnabled();


    /**
     * Set the local video render with the specified scale type.
     * <p>
     * Pass null will remove local video renderer;
     * Render can be added or removed in any reasonable timing.
     *
     * @param renderer Local video renderer.
     * @param scalingType Scale type,see {@link com.netease.nrtc.sdk.NRtcConstants.VideoScalingType}
     * @param mirror Video is mirror between local camera and preview
     * @return 0 while success; error code while failed.
     */
    public abstract int setupLocalVideoRenderer(IVideoRender renderer, int scalingType, boolean mirror);

    /**
     * Set the remote video render with the specified scale type.
     *
     * <p> Pass null will remove remote video renderer;
     * Render can be added or removed in any reasonable timing.
     * @param renderer Remote video renderer.
     * @param uid uid The ID of remote user.
     * @param scalingType Scale type,see {@link com.netease.nrtc.sdk.NRtcConstants.VideoScalingType}
     * @param mirror Whether the video is mirrored
     * @return 0 while success; error code while failed.
     */
    public abstract int setupRemoteVideoRenderer(IVideoRender renderer, long uid, int scalingType, boolean mirror);


    /**
     * Mutes the send stream. You can call this API either before joining channel or after joining channel.
     * @return 0 while success; error code while failed.
     */
    public abstract int muteLocalVideoStream(boolean mute);

    /**
     * Whether local video stream is muted.
     *
     * @return true for muted; false for unmuted
     */
    public abstract boolean localVideoStreamMuted();


    /**
     * Mutes the specific remote user's video stream.
     * @return 0 while success; error code while failed.
     */
    public abstract int muteRemoteVideoStream(long uid,boolean mute);

    /**
     * Whether remote user's video stream is muted.
     * @param uid  The ID of remote user.
     * @return true for muted; false for unmuted
     */
    public abstract boolean remoteVideoStreamMuted(long uid);


    /**
     * Starts audio/video recording of a user.
     * @param uid ID of the user to be recorded
     * @return 0 while success; error code while failed.
     */
    public abstract int startAVRecording(long uid);

    /**
     * Stop recording.
     * @param uid user ID
     * @return  0 while success; error code while failed.
     */
    public abstract int stopAVRecording(long uid);


    /**
     * Start audio recording.
     * @return 0 while success; error code while failed.
     */
    public abstract  int startAudioRecording();

    /**
     * Stop audio recording.
     * @return 0 while success; error code while failed.
     */
    public abstract  int stopAudioRecording();

  /**
    * Take a snapshot of  user uid's  video.The result is returned in the {@link NRtcCallback#onTakeSnapshotResult(long, boolean,String)} callback.
    * @param uid The uid of user.
    * @return 0 while success; error code while failed.
    */
    public abstract  int takeSnapshot(long uid);

    /**
     * @return version of the SDK
     */
    public static NRtcVersion version() {
        // Builds a fresh value object on each call from static engine queries; it needs no created
        // NRtc instance, so it can be read before create() is called.
        NRtcVersion  version  = new NRtcVersion();
        version.versionCode = IRtcEngine.versionCode();
        version.versionName = IRtcEngine.versionName();
        version.buildRevision = IRtcEngine.buildRevision();
        version.buildDate = IRtcEngine.buildDate();
        version.buildType = IRtcEngine.buildType();
        version.buildHost = IRtcEngine.buildHost();
        version.serverEnv = IRtcEngine.serverEnv();
        version.buildBranch = IRtcEngine.buildBranch();
        return  version;
    }

    /**
     * Check Android required permission before do RTC operation
     * @param context Android context
     * @return Missing permission list
     */
    public static List<String> checkPermission(Context context) {
        // Static as well, so callers can check permissions before creating an instance; the
        // returned list names the permissions still missing.
        return IRtcEngine.checkPermission(context);
    }

    /**
     * Mixes local audio files and audio streams of remote users.
     * @param filePath Audio file path.
     * @param loopback Playback method.
     * @param replace Replace method.
     * @param cycles Cycle period
     * @param volume Mixing volume, from 0 to 1.
     */
    public abstract int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycles, float volume);

    /**
     * Stops mixing local audio files and audio streams of remote users.
     */
    public abstract int stopAudioMixing();

    /**
     * Resumes mixing local audio files and audio streams of remote users.
     */
    public abstract int resumeAudioMixing();

    /**
     * Pauses mixing local audio files and audio streams of remote users.
     */
    public abstract int pauseAudioMixing();

    /**
     * 开始网络探测
     * @param context Android context
     * @param target 网络探测目标地址，域名或者 IP
     * @param logDir 日志目录，为空时使用默认目录
     * @param callback 探测结果回调
     */
    public static String startNetDetect(Context context, String target, String logDir, final NRtcNetDetectCallback callback) {
        // A null or empty logDir falls back to the application's default log directory, so the
        // engine always receives a concrete path.
        return IRtcEngine.startNetDetect(context, target, StringUtils.isEmpty(logDir) ? AppUtils.getLogDirectory(context) : logDir, new IRtcNetDetectHandler() {
            @Override
            public final void onDetectResult(int lastCode, RtcNetDetectResult rtcNetDetectResult) {
                // A null callback is allowed: the detect task still runs and its result is
                // dropped, so the returned task ID can still be passed to stopNetDetect.
                if (callback != null) {
                    // Flattens the engine result into primitives; lastCode becomes the errorCode
                    // argument, and the result fields are passed through unchanged in the order
                    // loss, max, min, avg, mdev.
                    callback.onNetDetectResult(rtcNetDetectResult.uuid, lastCode, rtcNetDetectResult.loss, rtcNetDetectResult.rttMax, rtcNetDetectResult.rttMin, rtcNetDetectResult.rttAvg, rtcNetDetectResult.rttMdev, rtcNetDetectResult.detailInfo);
                }
            }
        });
    }

    /**
     * 开始网络探测
     * @param context Android context
     * @param target 网络探测目标地址，域名或者 IP
     * @param callback 探测结果回调
     */
    public static String startNetDetect(Context context, String target, final NRtcNetDetectCallback callback) {
        // Same as the overload above, except the default log directory is always used and there is
        // no way to supply one.
        return IRtcEngine.startNetDetect(context, target,AppUtils.getLogDirectory(context),new IRtcNetDetectHandler() {
            @Override
            public final void onDetectResult(int lastCode, RtcNetDetectResult rtcNetDetectResult) {
                // Null callback is tolerated here too; the detection runs whether or not anyone
                // listens for the result.
                if (callback != null) {
                    callback.onNetDetectResult(rtcNetDetectResult.uuid, lastCode, rtcNetDetectResult.loss, rtcNetDetectResult.rttMax, rtcNetDetectResult.rttMin,rtcNetDetectResult.rttAvg,rtcNetDetectResult.rttMdev,rtcNetDetectResult.detailInfo);
                }

            }
        });
    }

    /**
     * 停止网络探测
     * @param uuid 网络探测任务ID
     */
    public static void stopNetDetect(String uuid) {
        // Takes the ID string returned by startNetDetect, which identifies the detect task to
        // stop.
        IRtcEngine.stopNetDetect(uuid);
    }
}
