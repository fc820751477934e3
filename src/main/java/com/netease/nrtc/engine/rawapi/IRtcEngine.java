package com.netease.nrtc.engine.rawapi;

import android.content.Context;

import com.netease.nrtc.NetDetector;
import com.netease.nrtc.base.PermissionUtils;
import com.netease.nrtc.engine.impl.RtcEngineImpl;
import com.netease.nrtc.sdk.common.IVideoCapturer;
import com.netease.nrtc.video.render.IVideoRender;

import java.util.List;
import java.util.Set;

/**
 * Public entry point of the engine. The static helpers need no instance, and every instance comes
 * from create(), which always builds an RtcEngineImpl.
 */
public abstract class IRtcEngine {

    /**
     * Create the RTC Engine.
     *
     * @param context Android Context.
     * @param appKey App key.
     * @param handler Event handler of IRtcEventHandler.
     * @param extra Extra string passed to the engine.
     * @return Engine object.
     */
    public static IRtcEngine create(Context context, String appKey, IRtcEventHandler handler, String extra) {
        // A new engine is built on each call. Nothing here caches or reuses an earlier one, so
        // each instance needs its own dispose().
        return new RtcEngineImpl(context, appKey, handler, extra);
    }

    /**
     * Destroy the RTC Engine.
     */
    public abstract int dispose();

    /**
     * The version and build methods below return constants fixed at build time. They do not read
     * anything from the device.
     */
    public static String versionName() {
        return "3.2.1";
    }

    public static int versionCode() {
        return 1103;
    }

    public static String buildType() {
        return "release";
    }

    public static String buildDate() {
        return "Thu Jun 29 16:09:10 2017";
    }

    public static String buildRevision() {
        return "b3d6196d7";
    }

    public static String buildHost() {
        return "builder@build-host.example";
    }

    public static String buildBranch() {
        return "hotfix/3.2.1.1103";
    }

    public static String serverEnv() {
        return "rel";
    }

    /**
     * Check the permissions required for RTC.
     *
     * @param ctx application context.
     * @return list of missing permissions.
     */
    public static List<String> checkPermission(Context ctx) {
        // Reports which permissions are missing rather than granted. An empty list means nothing
        // is missing.
        return PermissionUtils.getMissingPermissions(ctx);
    }

    /**
     * <p>Calling this function to set RTC engine custom parameter.</p>
     *
     * @param parameters custom parameter
     */
    public abstract void setParameters(RtcParameters parameters);

    /**
     * get the Engine custom parameter
     * @param parameters Custom parameter input
     * @return Custom parameter out put
     */
    public abstract RtcParameters getParameters(RtcParameters parameters);

    /**
     * Set the channel profile.
     *
     * @param profile Profile type.
     */
    public abstract int setChannelProfile(int profile);

    /**
     * Start local video preview.
     */
    public abstract int startVideoPreview();

    /**
     * Stop local video preview.
     */
    public abstract int stopVideoPreview();

    /**
     * Set up a customized video capturer.
     */
    public abstract int setupVideoCapturer(IVideoCapturer videoCapturer);

    /**
     * Initializes the shared NetDetector singleton under the "nrtc_detect" tag with the app key,
     * then starts detection for appId. The returned string comes straight from startDetect.
     */
    public static String startNetDetect(Context context, String appId, String appKey, IRtcNetDetectHandler handler) {
        // Initialization must come before startDetect, because both calls act on the same
        // singleton instance.
        NetDetector.getInstance().initialize(context, "nrtc_detect", appKey);
        return NetDetector.getInstance().startDetect(appId, handler);
    }

    /**
     * Unlike the first overload, this one passes appId, not an app key, to initialize. It queues
     * tasks through addTasks and returns nothing.
     */
    public static void startNetDetect(Context context, String appId, IRtcNetDetectHandler handler,
                                      Set<String> proxyIps,
                                      Set<String> vendorIps,
                                      Set<Integer> types,
                                      int version) {
        // Must run before addTasks, which queues work on the same singleton.
        NetDetector.getInstance().initialize(context, "nrtc_detect", appId);
        NetDetector.getInstance().addTasks(proxyIps, vendorIps, types, version, handler);
    }

    /**
     * Start network detection.
     * @param context Android context.
     * @param appId application id.
     * @param handler Detect result handler.
     * @param vendorIps Vendor addresses.
     * @param type Detect type.
     * @param version Detect version.
     */
    public static void startNetDetect(Context context, String appId, IRtcNetDetectHandler handler,
                                      Set<String> vendorIps,
                                      int type,
                                      int version) {
        // Same initialization as the overloads above, with appId as the key. It then queues tasks
        // of a single type only.
        NetDetector.getInstance().initialize(context, "nrtc_detect", appId);
        NetDetector.getInstance().addTasksOfType(vendorIps, type, version, handler);
    }

    /**
     * stop the Engine detect network quality.
     * @param appId application id
     */
    public static void stopNetDetect(String appId) {
        // Only cancels the callback registered for appId. Nothing shown here stops the singleton
        // itself.
        NetDetector.getInstance().cancelCallback(appId);
    }

    /**
     * Local-preview counterpart of setupRemoteVideoRenderer, taking the same scaling type and
     * mirror arguments without a uid.
     */
    public abstract int setupLocalVideoRenderer(IVideoRender localRenderer, int scalingType, boolean mirror);
    /**
     * Set remote video render API.
     *
     * @param remoteRenderer Video render.
     * @param uid User id.
     * @param scalingType Scaling type.
     * @param mirror Mirror.
     */

    public abstract int setupRemoteVideoRenderer(IVideoRender remoteRenderer, long uid, int scalingType, boolean mirror);
    /**
     * Join a channel.
     *
     * @param config Connection config.
     */
    public abstract int joinChannel(RtcConfig config);

    /**
     * Leave the channel.
     */
    public abstract int leaveChannel();

    /**
     * Defines the role of the end user in a live broadcast.
     * @param role The role of the end user in a live broadcast.
     */
    public abstract int setRole(int role);

    /**
     * Get role.
     */
    public abstract int getRole();

    /**
     * 开启视频
     */
    public abstract int enableVideo();

    /**
     * 停止视频流程
     */
    public abstract int disableVideo();

    /**
     * Mute local audio stream.
     *
     * @param mute Mute
     */
    public abstract int muteLocalAudioStream(boolean mute);

    /**
     * Whether the local audio stream is muted.
     *
     * @return true: muted / false: otherwise
     */

    public abstract boolean localAudioStreamMuted();

    /**
     * Mute a remote audio stream.
     * @param uid Remote user ID.
     * @param mute Mute
     */

    public abstract int muteRemoteAudioStream(long uid, boolean mute);

    /**
     * Whether a remote audio stream is muted.
     *
     * @return true: muted / false: otherwise
     * @param uid Remote user ID.
     */
    public abstract boolean remoteAudioStreamMuted(long uid);


    /**
     * Mute local video stream.
     *
     * @param mute Mute
     */
    public abstract int muteLocalVideoStream(boolean mute);

    /**
     * Whether the local video stream is muted.
     *
     * @return true: muted / false: otherwise
     */
    public abstract boolean localVideoStreamMuted();

    /**
     * Mute a remote video stream.
     *
     * @param uid  Remote user ID.
     * @param mute true: muted / false: otherwise
     */
    public abstract int muteRemoteVideoStream(long uid, boolean mute);

    /**
     * Whether a remote video stream is muted.
     * @param uid  Remote user ID.
     * @return true: muted / false: otherwise
     */

    public abstract boolean remoteVideoStreamMuted(long uid);


    /**
     * Whether the speaker is on.
     *
     * @return true: on / false: off
     */
    public abstract boolean isSpeakerOn();

    /**
     * Set loud speaker.
     *
     * @param on true: on / false: off
     */
    public abstract int setSpeakerOn(boolean on);

    /**
     * 启动录制
     */
    public abstract int startAVRecording(long uid);
    /**
     * 停止录制
     */
    public abstract int stopAVRecording(long uid);

    /**
     * 通道音频录制
     */
    public abstract int startAudioRecording();

    /**
     * 停止通道音频录制服务
     */
    public abstract int stopAudioRecording();

    /**
     * 混音
     */
    public abstract int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycles, float volume);

    /**
     * 结束混音
     */
    public abstract int stopAudioMixing();

    /**
     * 混音重开
     */
    public abstract int resumeAudioMixing();

    /**
     * 暂停混音
     */
    public abstract int pauseAudioMixing();

    /**
     * 截屏接口
     */
    public abstract int takeSnapshot(long uid);
}
