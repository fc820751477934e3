/*
 * Wraps an RtcParameters map in a typed, key-based API. Each Key constant pairs a string name with
 * a value class. Every getter, setter, containsKey and removal here turns the Key into its name
 * and forwards to the single mRawParams instance. The writable and runtime flags are looked up
 * from RtcParameters when a key is built, so loading this class runs those lookups for every
 * constant. Keys not declared here can be made at runtime with createSpecializedKey, and callers
 * hand the filled map on through getRawParameters.
 */
package com.netease.nrtc.sdk;

import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.annotation.FloatRange;
import com.netease.nrtc.base.annotation.IntDef;
import com.netease.nrtc.base.annotation.Runtime;
import com.netease.nrtc.base.annotation.StringDef;
import com.netease.nrtc.base.annotation.Writable;
import com.netease.nrtc.engine.rawapi.RtcKey;
import com.netease.nrtc.engine.rawapi.RtcParameters;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * NRTC参数类
 */
public class NRtcParameters {

    public static class Key<T> implements Serializable {
        private static final long serialVersionUID = -6134470425545069806L;
        private final RtcKey<T> mKey;
        private final boolean mWritable;
        private final boolean mRuntime;

        /**
         * Private subclass so createSpecializedKey can build keys at runtime with a wildcard type.
         * It adds no state, so equality, hashing and toString behave exactly as for Key.
         */
        private static class SpecializedKey<T> extends Key<T> {
            private static final long serialVersionUID = -45256262481811531L;

            SpecializedKey(String keyName, Class<T> type) {
                super(keyName, type);
            }
        }

        /**
         * Package-private, so code outside this package gets keys only from the constants or from
         * createSpecializedKey.
         */
        Key(String keyName, Class<T> type) {
            mKey = new RtcKey<>(keyName, type);
            mWritable = RtcParameters.writeSupported(keyName);
            mRuntime = RtcParameters.runtimeSupported(keyName);
        }

        /**
         * 根据键名创建{@link Key}对象
         *
         * @param keyName 键名
         * @return NRtcParameters Key对象
         */
        public static Key<?> createSpecializedKey(String keyName) {
            // The value class comes from RtcParameters. A name it does not know yields null and is
            // rejected below, rather than producing a key with no type.
            Class<?> type = RtcParameters.getKeyType(keyName);
            if (type == null) {
                throw new IllegalArgumentException("Key " + keyName + " unsupported！");
            }
            // The result has a wildcard type, so callers must cast it to a concrete Key before
            // using the typed setters and getters.
            return new SpecializedKey<>(keyName, type);
        }

        public String name() {
            return mKey.getName();
        }

        /**
         * 是否支持运行时设置
         *
         * @return 是否支持运行时设置
         */
        public boolean runtime() {
            return mRuntime;
        }

        /**
         * 是否为可配置参数
         *
         * @return 是否为可写参数
         */
        public boolean writable() {
            return mWritable;
        }

        public final Class<T> type() {
            return mKey.getType();
        }

        @Override
        public final int hashCode() {
            // Hash and equality both delegate to mKey, which keeps them consistent for use in sets
            // such as the one setRequestKeys takes.
            return mKey.hashCode();
        }

        @Override
        public final boolean equals(Object obj) {
            // Only mKey is compared; the cached flags are not. A SpecializedKey equals a declared
            // constant whenever their RtcKey objects are equal.
            if ((obj instanceof Key) && (((Key) obj).mKey.equals(mKey))) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            // Example: KEY_VIDEO_QUALITY prints as Key(Name:key_video_quality, Type:class
            // java.lang.Integer, Writable:…, Runtime:…), with both flags taken from the cached
            // fields.
            return String.format("Key(Name:%s, Type:%s, Writable:%s, Runtime:%s)",
                    name(), type(), writable(), runtime());
        }
    }

    @IntDef({
            0,
            1,
            2,
            3,
    })
    @Writable
    public final static Key<Integer> KEY_DEVICE_DEFAULT_ROTATION = new Key<>("key_device_default_rotation", Integer.class);

    @IntDef({
            0,
            1,
            2,
            3,
    })
    @Writable
    public final static Key<Integer> KEY_DEVICE_ROTATION_FIXED_OFFSET = new Key<>("key_device_rotation_fixed_offset", Integer.class);

    @StringDef({
            "media_codec_auto",
            "media_codec_hardware",
            "media_codec_software",
    })
    @Runtime
    @Writable
    public final static Key<String> KEY_VIDEO_ENCODER_MODE = new Key<>("key_video_encoder_mode", String.class);

    @StringDef({
            "media_codec_auto",
            "media_codec_hardware",
            "media_codec_software",
    })
    @Runtime
    @Writable
    public final static Key<String> KEY_VIDEO_DECODER_MODE = new Key<>("key_video_decoder_mode", String.class);

    @Runtime
    public final static Key<Boolean> KEY_VIDEO_SUPPORTED_HW_ENCODER = new Key<>("key_video_supported_hw_encoder", Boolean.class);

    @Runtime
    public final static Key<Boolean> KEY_VIDEO_SUPPORTED_HW_DECODER = new Key<>("key_video_supported_hw_decoder", Boolean.class);

    @StringDef({
            "audio_effect_mode_disable",
            "audio_effect_mode_platform_builtin_priority",
            "audio_effect_mode_sdk_builtin_priority",
    })
    @Writable
    public final static Key<String> KEY_AUDIO_EFFECT_NOISE_SUPPRESSOR = new Key<>("key_audio_effect_noise_suppressor", String.class);

    @StringDef({
            "audio_effect_mode_disable",
            "audio_effect_mode_platform_builtin_priority",
            "audio_effect_mode_sdk_builtin_priority",
    })
    @Writable
    public final static Key<String> KEY_AUDIO_EFFECT_AUTOMATIC_GAIN_CONTROL = new Key<>("key_audio_effect_automatic_gain_control", String.class);

    @StringDef({
            "audio_effect_mode_disable",
            "audio_effect_mode_platform_builtin_priority",
            "audio_effect_mode_sdk_builtin_priority",
    })
    @Writable
    public final static Key<String> KEY_AUDIO_EFFECT_ACOUSTIC_ECHO_CANCELER = new Key<>("key_audio_effect_acoustic_echo_canceler", String.class);

    @Writable
    public final static Key<Boolean> KEY_SERVER_AUDIO_RECORD = new Key<>("key_server_audio_record", Boolean.class);

    @Writable
    public final static Key<Boolean> KEY_SERVER_VIDEO_RECORD = new Key<>("key_server_video_record", Boolean.class);

    @Writable
    public final static Key<Boolean> KEY_SERVER_LIVE_RECORD = new Key<>("key_server_live_record", Boolean.class);

    @Writable
    public final static Key<Boolean> KEY_AUDIO_CALL_PROXIMITY = new Key<>("key_audio_call_proximity", Boolean.class);

    @IntDef({
            1,
            2,
            3,
            4,
            5,
            0,
    })
    @Writable
    @Runtime
    public final static Key<Integer> KEY_VIDEO_QUALITY = new Key<>("key_video_quality", Integer.class);

    @Writable
    @Runtime
    public final static Key<Boolean> KEY_VIDEO_ROTATE_IN_RENDING = new Key<>("key_video_rotate_in_rending", Boolean.class);

    @Writable
    public final static Key<Boolean> KEY_VIDEO_DEFAULT_FRONT_CAMERA = new Key<>("key_video_default_front_camera", Boolean.class);

    @IntDef({
            1,
            0
    })
    @Runtime
    @Writable
    public final static Key<Integer> KEY_SESSION_MULTI_MODE_USER_ROLE = new Key<>("key_session_multi_mode_user_role", Integer.class);

    @Runtime
    @Writable
    public final static Key<Boolean> KEY_SESSION_MULTI_MODE = new Key<>("key_session_multi_mode", Boolean.class);

    @Writable
    public final static Key<Boolean> KEY_SESSION_WEBRTC_COMPAT = new Key<>("key_session_webrtc_compat", Boolean.class);

    /**
     * 是否使用帧率统计上报的方式，由SDK进行帧率的统计
     */
    @Runtime
    @Writable
    public final static Key<Boolean> KEY_VIDEO_FPS_REPORTED = new Key<>("key_video_fps_reported", Boolean.class);

    /**
     * 视频最高码率设置
     */
    @Runtime
    @Writable
    public final static Key<Integer> KEY_VIDEO_MAX_BITRATE = new Key<>("key_video_max_bitrate", Integer.class);

    /**
     * 开启旁路直播模式
     */
    @Writable
    public final static Key<Boolean> KEY_SESSION_LIVE_MODE = new Key<>("key_session_live_mode", Boolean.class);

    /**
     * 旁路直播推流的地址
     */
    @Runtime
    @Writable
    public final static Key<String> KEY_SESSION_LIVE_URL = new Key<>("key_session_live_url", String.class);

    /**
     * 画中画的叠加模式
     */
    @IntDef({
            1,
            0,
            2,
            3
    })
    @Writable
    public final static Key<Integer> KEY_SESSION_LIVE_PIP_MODE = new Key<>("key_session_live_pip_mode", Integer.class);

    /**
     * 画中画的增强叠加模式
     */
    @Writable
    public final static Key<String> KEY_SESSION_LIVE_PIP_MODE_ENHANCE = new Key<>("key_session_live_pip_mode_enhance", String.class);

    /**
     * 视频采集的帧率，可取5 10 15 20 25。
     */
    @IntDef({
            // The listed frame rates are multiples of five from 5 to 25, matching the comment
            // above. setInteger does not round other values into this set.
            5,
            10,
            15,
            20,
            25
    })
    @Writable
    @Runtime
    public final static Key<Integer> KEY_VIDEO_FRAME_RATE = new Key<>("key_video_frame_rate", Integer.class);

    /**
     * 视频过滤器回调帧格式
     */
    @IntDef({
            13,
            1
    })
    @Writable
    @Runtime
    public final static Key<Integer> KEY_VIDEO_FRAME_FILTER_FORMAT = new Key<>("key_video_frame_filter_format", Integer.class);

    /**
     * 视频过滤处理回调注册开关
     */
    @Writable
    @Runtime
    public final static Key<Boolean> KEY_VIDEO_FRAME_FILTER = new Key<>("key_video_frame_filter", Boolean.class);

    /**
     * 音频过滤处理回调注册开关
     */
    @Writable
    @Runtime
    public final static Key<Boolean> KEY_AUDIO_FRAME_FILTER = new Key<>("key_audio_frame_filter", Boolean.class);

    /**
     * 打开监控当前的音量
     */
    @Writable
    @Runtime
    public final static Key<Boolean> KEY_AUDIO_REPORT_SPEAKER = new Key<>("key_audio_report_speaker", Boolean.class);

    /**
     * 混音音量，取值范围为0~1
     */
    @Writable
    @Runtime
    @FloatRange(from = 0, to = 1)
    public final static Key<Float> KEY_AUDIO_MIXING_STREAM_VOLUME = new Key<>("key_audio_mixing_stream_volume", Float.class);

    /**
     * 是否开启高音质模式，true为高音质，false为标准音质
     */
    @Writable
    public final static Key<Boolean> KEY_AUDIO_HIGH_QUALITY = new Key<>("key_audio_high_quality", Boolean.class);

    /**
     * 系统设备类别
     */
    @Writable
    @IntDef({1, 6})
    public final static Key<Integer> KEY_OS_CATEGORY = new Key<>("key_os_category", Integer.class);

    /**
     * 设置采集旋转角度
     */
    @Writable
    @Runtime
    @IntDef({
            0,
            2,
            3,
            1
    })
    public final static Key<Integer> KEY_VIDEO_CAPTURE_ORIENTATION = new Key<>("key_video_capture_orientation", Integer.class);

    /**
     * 设置采集裁剪尺寸大小
     */
    @Writable
    @Runtime
    @IntDef({
            0,
            4,
            2,
            1
    })
    public final static Key<Integer> KEY_VIDEO_FIXED_CROP_RATIO = new Key<>("key_video_fixed_crop_ratio", Integer.class);

    /**
     * 前置摄像头是否开启镜像渲染
     */
    @Writable
    @Runtime
    public final static Key<Boolean> KEY_VIDEO_LOCAL_PREVIEW_MIRROR = new Key<>("key_video_local_preview_mirror", Boolean.class);


    /**
     * 前置摄像头是否开启镜像传输
     */
    @Writable
    @Runtime
    public final static Key<Boolean> KEY_VIDEO_TRANSPORT_MIRROR = new Key<>("key_video_transport_mirror", Boolean.class);


    /**
     * Opus DTX开关，true为打开
     */
    @Writable
    @Runtime
    public final static Key<Boolean> KEY_AUDIO_DTX_ENABLE = new Key<>("key_audio_dtx_enable", Boolean.class);

    /**
     *是否开启啸叫抑制，false取消
     */
    @Writable
    public final static Key<Boolean> KEY_AUDIO_HOWLING_SUPPRESS = new Key<>("key_audio_howling_suppress", Boolean.class);

    /**
     * The one backing store for every accessor. setRawParameters replaces this object, so a
     * reference previously returned by getRawParameters stops reflecting later changes.
     */
    private RtcParameters mRawParams;

    public NRtcParameters() {
        mRawParams = new RtcParameters();
    }

    public void clear() {
        // Empties the current backing object in place, so a reference obtained earlier from
        // getRawParameters also sees the cleared state.
        mRawParams.clear();
    }

    /**
     * SDK使用rtc参数
     *
     * @return native参数
     */
    public RtcParameters getRawParameters() {
        // Returns the live backing object, not a copy. Changes made through it are visible to this
        // wrapper's getters, and changes made here are visible through it.
        return mRawParams;
    }


    /**
     * SDK使用rtc参数
     *
     * @param params native参数
     */
    public void setRawParameters(RtcParameters params) {
        // A fresh map is made first, so entries from before the call do not survive. Each key of
        // params is then copied by name, so keys later added to or removed from params do not
        // affect this map.
        mRawParams = new RtcParameters();
        // params must be non-null. Calling keys() on null throws a NullPointerException after
        // mRawParams has already been replaced with an empty map. A null key set leaves the map
        // empty.
        final Set<String> keys = params.keys();
        if (keys != null) {
            for (final String key : keys) {
                mRawParams.setObject(key, params.getObject(key));
            }
        }
    }

    /**
     * 设置请求参数的关键字
     *
     * @param keys Key集合
     * @return Self
     */
    public final NRtcParameters setRequestKeys(Set<Key> keys) {
        Preconditions.requireNonNull(keys);
        // Names are collected into a set, so two Key objects that share a name collapse into one
        // entry. A null element in keys fails at key.name().
        final Set<String> stringKeys = new HashSet<>(keys.size());
        for (final Key key : keys) {
            stringKeys.add(key.name());
        }
        // Only names reach RtcParameters; the value classes and flags of the keys are dropped
        // here.
        mRawParams.setRequestKeys(stringKeys);
        return this;
    }

    /**
     * 设置请求参数的关键字
     *
     * @param key Key
     * @return Self
     */
    public final NRtcParameters setRequestKey(Key key) {
        Preconditions.requireNonNull(key);
        // Forwards a single name, the one-key form of setRequestKeys.
        mRawParams.setRequestKey(key.name());
        return this;
    }

    /**
     * 以布尔类型获取参数值
     *
     * @param key Boolean类型的属性Key
     */
    public final boolean getBoolean(Key<Boolean> key) {
        // get returns a Boolean that is unboxed here. If get returns null, this throws a
        // NullPointerException; a stored value of another class throws a ClassCastException.
        return get(key);
    }

    /**
     * 以整型获取参数值
     *
     * @param key Integer类型的属性Key
     */
    public final int getInteger(Key<Integer> key) {
        // Unboxes in the same way as getBoolean, so a null result from get throws a
        // NullPointerException rather than returning 0.
        return get(key);
    }

    /**
     * 以字符串获取参数值
     *
     * @param key String类型的属性Key
     */
    public final String getString(Key<String> key) {
        // No unboxing takes place, so when getObject yields null, null is returned unchanged.
        return get(key);
    }

    /**
     * 以整型设置参数值
     *
     * @param key   Integer类型的属性Key
     * @param value 属性值
     */
    public final void setInteger(Key<Integer> key, int value) {
        set(key, value);
    }

    /**
     * 以布尔类型设置参数值
     *
     * @param key   Boolean类型的属性Key
     * @param value 属性值
     */
    public final void setBoolean(Key<Boolean> key, boolean value) {
        set(key, value);
    }

    /**
     * 以字符串设置参数值
     *
     * @param key   String类型的属性Key
     * @param value 属性值
     */
    public final void setString(Key<String> key, String value) {
        set(key, value);
    }

    /**
     * 是否包含指定的参数
     *
     * @param key 指定的属性Key
     */
    public final boolean containsKey(Key key) {
        Preconditions.requireNonNull(key);
        // Checks presence by name only, so any Key with the same name gives the same answer,
        // whatever its declared type.
        return mRawParams.containsKey(key.name());
    }

    /**
     * 设置参数值
     *
     * @param key   属性Key
     * @param value 属性值
     */
    public final <T> void set(Key<T> key, T value) {
        Preconditions.requireNonNull(key);
        // The generic T ties the value to the key's class at compile time. Nothing checks type()
        // at run time, and no allowed-value list or range is applied.
        mRawParams.setObject(key.name(), value);
    }

    /**
     * 获取参数
     *
     * @param key 属性Key
     */
    public final <T> T get(Key<T> key) {
        Preconditions.requireNonNull(key);
        // The cast is unchecked, so a mismatched stored object is not detected here. It surfaces
        // where the caller uses the result, as in the unboxing getters.
        return (T) mRawParams.getObject(key.name());
    }

    /**
     * 设置float类型的参数值
     *
     * @param key   float类型的属性Key
     * @param value float类型的属性值
     */
    public final void setFloat(Key<Float> key, float value) {
        set(key, value);
    }

    /**
     * 获取float类型的参数值
     *
     * @param key float类型的属性Key
     */
    public final float getFloat(Key<Float> key) {
        // Unboxes like getInteger, so a null result from get throws a NullPointerException instead
        // of returning 0.
        return get(key);
    }

    /**
     * 删除某个key的参数值
     *
     * @param key 属性Key
     */
    public final void removeParameters(Key key) {
        Preconditions.requireNonNull(key);
        // Removes by name, so the entry is dropped whichever Key instance with that name is
        // passed.
        mRawParams.removeParameters(key.name());
    }
}
