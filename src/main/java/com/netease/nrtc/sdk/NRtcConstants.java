/*
 * Groups the integer and string codes that callers exchange with the SDK into nested interfaces.
 * Each interface is its own namespace, so one value can mean different things by group: 0 is
 * EXCELLENT quality, NORMAL role and SCALE_ASPECT_FIT. Callers pass these to NRtc methods such as
 * setRole, setChannelProfile and setupLocalVideoRenderer. They read them back in NRtcCallback
 * events such as onError, onDeviceEvent, onNetworkQuality and onLiveEvent. Fields of an interface
 * are implicitly public static final compile-time constants, so Java inlines them into calling
 * code, and changing a value means recompiling every caller.
 */
package com.netease.nrtc.sdk;

/**
 * Constants definition.
 */

public interface NRtcConstants {

    // Status(Error) code callback
    interface ErrorCode {

        //=================预定错误code定义 ===============
        /**
         * 预定参数非法
         */
        int RESERVE_ERROR_INVALID_PARAMETER = 414;

        /**
         * 预定参加者数目已达上限
         */
        int RESERVE_ERROR_MORE_THAN_TWO_USER = 600;

        /**
         * 预定过程中发生错误
         */
        int RESERVE_ERROR_RESERVE_SERVER_FAIL = 601;

        //===============加入ROOM之前状态========
        /**
         * 连接服务器超时
         */
        int JOIN_ERROR_CONNECT_SERVER_TIMEOUT = 101;

        /**
         * 模式错误
         */
        int JOIN_ERROR_MODE_INCORRECT = 102;

        /**
         * 直播模式错误
         */
        int JOIN_ERROR_LIVE_MODE_INCORRECT = 103;

        /**
         * 直播人数超过限制
         */
        int JOIN_ERROR_LIVE_USER_LIMIT = 104;

        /**
         * 直播主播超过限制
         */
        int JOIN_ERROR_LIVE_HOST_LIMIT = 105;

        /**
         * 频道无效
         */
        int JOIN_ERROR_INVALID_CHANNEL = 417;

        /**
         * 连接服务器错误,参数非法
         */
        int JOIN_ERROR_INVALID_PARAMS = 400;

        /**
         * 认证失败
         */
        int JOIN_ERROR_AUTH_FAILED = 401;

        /**
         * 直播角色无效
         */
        int JOIN_ERROR_LIVE_HOST_INVALID = 106;

        /**
         * 直播布局信息没有或非法
         */
        int JOIN_ERROR_LIVE_LAYOUT_ERROR = 208;

        /**
         * 音频频率非法
         */
        int JOIN_ERROR_SAMPLE_RATE_ILLEGALITY = 301;

        //==============加入ROOM之后通知状态======
        /**
         * 连接断开
         */
        int LOCAL_ERROR_CHANNEL_DISCONNECTED = 11001;

        /**
         * 本地版本过低
         */
        int LOCAL_ERROR_VERSION_LOCAL_LOW = 11002;

        /**
         * 对端版本过低
         */
        int LOCAL_ERROR_VERSION_REMOTE_LOW = 11003;
    }


    /**
     * 事件类型
     */
    interface ErrorEvent {

        // 预定阶段
        int EVENT_RESERVE = 1;

        // 加入房间阶段事件
        int EVENT_JOIN = 2;

        //本地unexpected事件
        int EVENT_LOCAL = 3;
    }

    // 网络状况
    // Network quality indicator
    interface NetworkQuality {
        /**
         * Levels rise as quality drops, matching the "the lower the better" note on
         * onNetworkQuality, so a test such as quality >= POOR selects the two worst levels.
         */
        int EXCELLENT = 0;
        int GOOD = 1;
        int POOR = 2;
        int BAD = 3;
    }

    // Device event indicator
    interface DeviceEvent {

        /**
         * Camera events sit in the 1000 range and are delivered as the what argument of
         * onDeviceEvent; the last digit encodes the state, from 1 for opening through 5 for
         * opened.
         */
        int VIDEO_CAMERA_OPENING = 1001;
        int VIDEO_CAMERA_OPEN_ERROR = 1002;
        int VIDEO_CAMERA_RUNNING_FREEZED = 1003;
        int VIDEO_CAMERA_CLOSED = 1004;
        int VIDEO_CAMERA_OPENED = 1005;

        // 切换摄像头成功
        int VIDEO_CAMERA_SWITCH_OK = 1110;

        // 切换摄像头出错
        int VIDEO_CAMERA_SWITCH_ERROR = 1111;

        /**
         * Mirrors the camera block with 3000 in place of 1000, so 3002 is the recorder counterpart
         * of camera code 1002.
         */
        int AUDIO_RECORDER_OPENING = 3001;
        int AUDIO_RECORDER_OPEN_ERROR = 3002;
        int AUDIO_RECORDER_RUNNING_FREEZED = 3003;
        int AUDIO_RECORDER_CLOSED = 3004;
        int AUDIO_RECORDER_OPENED = 3005;

        // 混音出错
        int AUDIO_MIXING_ERROR = 3102;
        // 混音播放结束
        int AUDIO_MIXING_FINISHED = 3104;
    }


    // 请求角色类型
    interface UserRole {
        /**
         * Passed to setRole before joining a channel and returned by getRole.
         */
        int NORMAL = 0;
        int AUDIENCE = 1;
    }

    // 用户退出类型
    interface UserQuitType {
        /**
         * Delivered as the event argument of onUserLeft; TIMEOUT is the only negative value.
         */
        int NORMAL = 0;
        int TIMEOUT = -1;
    }

    // 声音设备
    interface AudioDevice {
        /**
         * Reported through onAudioDeviceChanged.
         */
        int SPEAKER_PHONE = 0;
        int WIRED_HEADSET = 1;
        int EARPIECE = 2;
        int BLUETOOTH_HEADSET = 3;
    }

    // 网络状态
    interface ConnectionType {
        /**
         * Values do not follow mobile generation order: 4G is 30, 3G is 40 and 2G is 50. Code must
         * compare against the named constants rather than rank these numerically. Delivered
         * through onConnectionTypeChanged.
         */
        int CONNECTION_UNKNOWN = 0;
        int CONNECTION_ETHERNET = 10;
        int CONNECTION_WIFI = 20;
        int CONNECTION_2G = 50;
        int CONNECTION_3G = 40;
        int CONNECTION_4G = 30;
        int CONNECTION_BLUETOOTH = 60;
        int CONNECTION_NONE = 70;
    }

    // 视频质量模式定义
    interface VideoQuality {
        /**
         * Values run contiguously from 0 to 5, with the named resolutions 480P and 720P placed
         * after the LOW, MEDIUM and HIGH levels.
         */
        int QUALITY_DEFAULT = 0;
        int QUALITY_LOW = 1;
        int QUALITY_MEDIUM = 2;
        int QUALITY_HIGH = 3;
        int QUALITY_480P = 4;
        int QUALITY_720P = 5;
    }

    // 视频帧率
    interface VideoFrameRate {
        /**
         * Each constant equals its rate in frames per second, for example FRAME_RATE_15 is 15.
         */
        int FRAME_RATE_5 = 5;
        int FRAME_RATE_10 = 10;
        int FRAME_RATE_15 = 15;
        int FRAME_RATE_20 = 20;
        int FRAME_RATE_25 = 25;
    }

    // 操作系统类型
    interface OSCategory {
        int DEFAULT = 1;
        int ITV = 6;
    }


    // 视频方向
    interface CaptureVideoOrientation {
        /**
         * Not in rotation order: the portrait values are 0 and 2 and the landscape values are 1
         * and 3, so every even value is portrait.
         */
        int ORIENTATION_PORTRAIT = 0;
        int ORIENTATION_PORTRAIT_UPSIDEDOWN = 2;
        int ORIENTATION_LANDSCAPE_RIGHT = 1;
        int ORIENTATION_LANDSCAPE_LEFT = 3;
    }

    // 视频裁剪比例
    interface VideoCropRatio {

        /**
         * CROP_RATIO_1_1 is 4, not 3, so the three non-NONE values are distinct powers of two.
         */
        int CROP_RATIO_NONE = 0;
        int CROP_RATIO_16_9 = 1;
        int CROP_RATIO_4_3 = 2;
        int CROP_RATIO_1_1 = 4;
    }

    // Scaling type for video render
    interface VideoScalingType {
        /**
         * Passed as scalingType to setupLocalVideoRenderer and setupRemoteVideoRenderer.
         */
        int SCALE_ASPECT_FIT = 0;
        int SCALE_ASPECT_FILL = 1;
        int SCALE_ASPECT_BALANCED = 2;
    }


    // 直播画中画布局
    interface LivePipMode {

        // 右侧悬浮竖屏
        int PIP_FLOATING_RIGHT_VERTICAL = 0;

        // 左侧悬浮竖屏
        int PIP_FLOATING_LEFT_VERTICAL = 1;

        // 横屏等分
        int PIP_SPLIT_SCREEN = 2;

        // 横屏缩放
        int PIP_SPLIT_SCREEN_SCALING = 3;

        //自定义画中画布局
        int PIP_CUSTOM_LAYOUT = 4;
    }


    /**
     * Reported through NRtcCallback.onLiveEvent; the codes run contiguously from 500 to 508.
     */
    interface LiveEventCode {

        //直播初始化
        int LIVE_INITIAL = 500;

        //直播模式设置错误
        int LIVE_PIP_LAYOUT_ERROR = 501;

        //开始连接直播
        int LIVE_START_CONNECTING = 502;

        //连接上直播
        int LIVE_CONNECTED = 503;

        //连接失败
        int LIVE_CONNECT_FAIL = 504;

        //推直播流
        int LIVE_PUSHING = 505;

        //推直播流失败
        int LIVE_PUSH_FAIL = 506;

        //当前直播出现内部错误
        int LIVE_INNER_ERROR = 507;


        //当前请求失败，直播人数超过限制
        int LIVE_USER_COUNT_LIMIT = 508;
    }

    /**
     * Unlike the integer groups, these and the MediaCodecMode values are strings, so comparisons
     * need equals rather than ==.
     */
    interface AudioEffectMode{
        // 关闭
        String AUDIO_EFFECT_MODE_DISABLE = "audio_effect_mode_disable";
        // SDK 内置采集音频效果
        String AUDIO_EFFECT_MODE_SDK_BUILTIN_PRIORITY = "audio_effect_mode_sdk_builtin_priority";
        // 平台自带采集音频效果
        String AUDIO_EFFECT_MODE_PLATFORM_BUILTIN_PRIORITY = "audio_effect_mode_platform_builtin_priority";
    }

    // 编解码器模式设置
    interface MediaCodecMode{
        // 自动选择
        String MEDIA_CODEC_AUTO = "media_codec_auto";
        // 硬件编解码
        String MEDIA_CODEC_HARDWARE = "media_codec_hardware";
        // 软件编解码
        String MEDIA_CODEC_SOFTWARE = "media_codec_software";
    }

    /**
     * 频道模式
     */
    interface ChannelProfile{
        // 默认模式
        int CHANNEL_PROFILE_DEFAULT = 0;

        // 高音质音乐模式
        int CHANNEL_PROFILE_HIGH_QUALITY_MUSIC = 1;
    }
}
