package com.netease.nrtc.engine.rawapi;

import com.netease.nrtc.base.ArrayUtils;
import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.annotation.AccessPolicy;
import com.netease.nrtc.base.annotation.FieldAccess;
import com.netease.nrtc.base.annotation.Privilege;
import com.netease.nrtc.base.reflect.FieldUtils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * rtc参数记录
 */
public class RtcParameters {

    /**
     * Codec mode strings accepted by the encoder and decoder mode keys. setObject matches them by
     * value through allowedStrings, so changing a string changes what callers must pass.
     */
    public static final String MEDIA_CODEC_AUTO = "media_codec_auto";
    public static final String MEDIA_CODEC_HARDWARE = "media_codec_hardware";
    public static final String MEDIA_CODEC_SOFTWARE = "media_codec_software";

    /**
     * Audio effect mode strings. Noise suppressor, echo canceler and gain control keys accept only
     * these three values.
     */
    public static final String AUDIO_EFFECT_MODE_DISABLE = "audio_effect_mode_disable"; // disable all

    public static final String AUDIO_EFFECT_MODE_PLATFORM_BUILTIN_PRIORITY = "audio_effect_mode_platform_builtin_priority"; // prefer builtin effect of android platform

    public static final String AUDIO_EFFECT_MODE_SDK_BUILTIN_PRIORITY = "audio_effect_mode_sdk_builtin_priority"; // prefer builtin effect of NRTC sdk


    /**
     * device rotation default (0,1,2,3/default,90,180,270)
     */
    @FieldAccess(
            type = Integer.class,
            allowedValues = {0, 1, 2, 3},
            required = false,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_DEVICE_DEFAULT_ROTATION = "key_device_default_rotation";

    /**
     * device rotation should offset (0,1,2,3/default,90,180,270)
     */
    @FieldAccess(
            type = Integer.class,
            allowedValues = {0, 1, 2, 3},
            required = false,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_DEVICE_ROTATION_FIXED_OFFSET = "key_device_rotation_fixed_offset";

    /**
     * video encoder mode (auto/hardware/software)
     */
    @FieldAccess(
            type = String.class,
            allowedStrings = {MEDIA_CODEC_AUTO, MEDIA_CODEC_HARDWARE, MEDIA_CODEC_SOFTWARE},
            required = true,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_VIDEO_ENCODER_MODE = "key_video_encoder_mode";

    /**
     * video decoder mode (auto/hardware/software)
     */
    @FieldAccess(
            type = String.class,
            allowedStrings = {MEDIA_CODEC_AUTO, MEDIA_CODEC_HARDWARE, MEDIA_CODEC_SOFTWARE},
            required = true,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_VIDEO_DECODER_MODE = "key_video_decoder_mode";

    /**
     * does this phone support hardware encoder(true/false)
     */
    @FieldAccess(
            type = Boolean.class,
            required = true,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.READ)
    public static final String KEY_VIDEO_SUPPORTED_HW_ENCODER = "key_video_supported_hw_encoder";

    /**
     * does this phone support hardware decoder(true/false)
     */
    @FieldAccess(
            type = Boolean.class,
            required = true,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.READ)
    public static final String KEY_VIDEO_SUPPORTED_HW_DECODER = "key_video_supported_hw_decoder";

    /**
     * on server record audio or not (true/false)
     */
    @FieldAccess(
            type = Boolean.class,
            required = false,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )
    // 会话期间是否服务器录音
    public static final String KEY_SERVER_AUDIO_RECORD = "key_server_audio_record";

    /**
     * on server record video or not (true/false)
     */
    @FieldAccess(
            type = Boolean.class,
            required = false,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_SERVER_VIDEO_RECORD = "key_server_video_record";

    /**
     * on server live record or not (true/false)
     */
    @FieldAccess(
            type = Boolean.class,
            required = false,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_SERVER_LIVE_RECORD = "key_server_live_record";

    /**
     * open audio proximity sensor or not (true/false)
     */
    @FieldAccess(
            type = Boolean.class,
            required = false,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_AUDIO_CALL_PROXIMITY = "key_audio_call_proximity";

    /**
     * video quality (default = 0, low = 1, medium = 2, high = 3, 480_shd = 4, 720_hd = 5)
     */
    @FieldAccess(
            type = Integer.class,
            allowedValues = {RtcVideoQuality.QUALITY_LOW, RtcVideoQuality.QUALITY_MEDIUM, RtcVideoQuality.QUALITY_HIGH,
                    RtcVideoQuality.QUALITY_480P, RtcVideoQuality.QUALITY_720P, RtcVideoQuality.QUALITY_DEFAULT},
            required = true,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_VIDEO_QUALITY = "key_video_quality";

    /**
     * video fps (5, 10, 15, 20, 25)
     */
    @FieldAccess(
            type = Integer.class,
            allowedValues = {RtcVideoFrameRate.FRAME_RATE_5, RtcVideoFrameRate.FRAME_RATE_10,
                    RtcVideoFrameRate.FRAME_RATE_15, RtcVideoFrameRate.FRAME_RATE_20, RtcVideoFrameRate.FRAME_RATE_25},
            required = true,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_VIDEO_FRAME_RATE = "key_video_frame_rate";

    /**
     * video rotate in rending when not hardware(true/false)
     */
    @FieldAccess(
            type = Boolean.class,
            required = true,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_VIDEO_ROTATE_IN_RENDING = "key_video_rotate_in_rending";

    /**
     * default to display local preview in front camera
     */
    @FieldAccess(
            type = Boolean.class,
            required = false,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_VIDEO_DEFAULT_FRONT_CAMERA = "key_video_default_front_camera";

    /**
     * does stop sending local audio stream(true/false)
     */
    @FieldAccess(
            type = Boolean.class,
            required = true,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_AUDIO_MUTE_LOCAL_STREAM = "key_audio_mute_local_stream";

    /**
     * does stop sending local video stream(true/false)
     */
    @FieldAccess(
            type = Boolean.class,
            required = true,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_VIDEO_MUTE_LOCAL_STREAM = "key_video_mute_local_stream";

    /**
     * rtc session user role (normal:0 / audience:1)
     */
    @FieldAccess(
            type = Integer.class,
            allowedValues = {RtcRole.AUDIENCE, RtcRole.NORMAL},
            required = true,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_SESSION_MULTI_MODE_USER_ROLE = "key_session_multi_mode_user_role";

    /**
     * join channel in multi or p2p(true/false)
     */
    @FieldAccess(
            type = Boolean.class,
            required = false,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_SESSION_MULTI_MODE = "key_session_multi_mode";

    /**
     * use webrtc to compat in p2p mode(true/false)
     */
    @FieldAccess(
            type = Boolean.class,
            required = false,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_SESSION_WEBRTC_COMPAT = "key_session_webrtc_compat";

    /**
     * send fps to remote peer or not(true/false)
     */
    @FieldAccess(
            type = Boolean.class,
            required = true,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_VIDEO_FPS_REPORTED = "key_video_fps_reported";

    /**
     * set video max send bitrate
     */
    @FieldAccess(
            type = Integer.class,
            required = true,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_VIDEO_MAX_BITRATE = "key_video_max_bitrate";


    /**
     * set audio effect NoiseSuppressor mode
     */
    @FieldAccess(
            type = String.class,
            allowedStrings = {AUDIO_EFFECT_MODE_DISABLE, AUDIO_EFFECT_MODE_PLATFORM_BUILTIN_PRIORITY, AUDIO_EFFECT_MODE_SDK_BUILTIN_PRIORITY},
            required = false,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )

    public static final String KEY_AUDIO_EFFECT_NOISE_SUPPRESSOR = "key_audio_effect_noise_suppressor";

    /**
     * set audio effect AcousticEchoCanceler mode
     */
    @FieldAccess(
            type = String.class,
            allowedStrings = {AUDIO_EFFECT_MODE_DISABLE, AUDIO_EFFECT_MODE_PLATFORM_BUILTIN_PRIORITY, AUDIO_EFFECT_MODE_SDK_BUILTIN_PRIORITY},
            required = false,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )

    public static final String KEY_AUDIO_EFFECT_ACOUSTIC_ECHO_CANCELER = "key_audio_effect_acoustic_echo_canceler";

    /**
     * set audio effect AutomaticGainControl mode
     */
    @FieldAccess(
            type = String.class,
            allowedStrings = {AUDIO_EFFECT_MODE_DISABLE, AUDIO_EFFECT_MODE_PLATFORM_BUILTIN_PRIORITY, AUDIO_EFFECT_MODE_SDK_BUILTIN_PRIORITY},
            required = false,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )

    public static final String KEY_AUDIO_EFFECT_AUTOMATIC_GAIN_CONTROL = "key_audio_effect_automatic_gain_control";


    /**
     * 会话期间的直播模式(true/false)
     */
    @FieldAccess(
            type = Boolean.class,
            required = false,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_SESSION_LIVE_MODE = "key_session_live_mode";

    /**
     * 直播模式主播推流地址
     */
    @FieldAccess(
            type = String.class,
            required = true,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_SESSION_LIVE_URL = "key_session_live_url";

    /**
     * p2p网络模式
     */
    @FieldAccess(
            type = Boolean.class,
            required = false,
            privilege = Privilege.PROTECTED,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_NET_P2P = "key_net_p2p";

    /**
     * 直播画中画
     */
    @FieldAccess(
            type = Integer.class,
            allowedValues = {1, 0, 2, 3, 4},
            required = false,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_SESSION_LIVE_PIP_MODE = "key_session_live_pip_mode";

    /**
     * 直播画中画(image模式)
     */
    @FieldAccess(
            type = String.class,
            required = false,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_SESSION_LIVE_PIP_MODE_ENHANCE = "key_session_live_pip_mode_enhance";

    /**
     * 魔音模式
     */
    @FieldAccess(
            type = Boolean.class,
            required = false,
            privilege = Privilege.PROTECTED,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_MONSTER_MODE = "key_monster_mode";

    /**
     * 魔音模式支持情况
     */
    @FieldAccess(
            type = Boolean.class,
            required = false,
            privilege = Privilege.PROTECTED,
            access = AccessPolicy.READ
    )
    public static final String KEY_MONSTER_SUPPORTED = "key_monster_supported";

    /**
     * p2p网络模式私有服务器
     */
    @FieldAccess(
            type = String.class,
            required = false,
            privilege = Privilege.PROTECTED,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_SESSION_PRIVATE_SERVER = "key_session_private_server";

    /**
     * set video frame filter enable/disable. If VIDEO_FRAME_FILTER is enabled, the  captured video frame will pass it out
     * before the video encoded.
     */
    @FieldAccess(
            type = Boolean.class,
            required = true,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_VIDEO_FRAME_FILTER = "key_video_frame_filter";

    /**
     * The buffer type for VIDEO_FRAME_FILTER callback
     */
    @FieldAccess(
            type = Integer.class,
            allowedValues = {1, 13},
            required = true,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_VIDEO_FRAME_FILTER_FORMAT = "key_video_frame_filter_format";

    /**
     * set audio frame filter enable/disable.If AUDIO_FRAME_FILTER is enabled, the recorded audio frame will pass it out
     * before the audio encoded.
     */
    @FieldAccess(
            type = Boolean.class,
            required = true,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_AUDIO_FRAME_FILTER = "key_audio_frame_filter";

    /**
     * enable/disable reporting of speaker info.
     */
    @FieldAccess(
            type = Boolean.class,
            required = true,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_AUDIO_REPORT_SPEAKER = "key_audio_report_speaker";

    /**
     * client os category.
     */
    @FieldAccess(
            type = Integer.class,
            allowedValues = {1, 6},
            required = false,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_OS_CATEGORY = "key_os_category";

    /**
     * adjust the volumn of the signal of audio mixing stream.
     */
    @FieldAccess(
            type = Float.class,
            required = true,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_AUDIO_MIXING_STREAM_VOLUME = "key_audio_mixing_stream_volume";

    /**
     * Whether to enable DTX (Discontinuous Transmission).
     */
    @FieldAccess(
            type = Boolean.class,
            required = true,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_AUDIO_DTX_ENABLE = "key_audio_dtx_enable";

    /**
     * choose orientation when capture video.
     */
    @FieldAccess(
            type = Integer.class,
            required = true,
            allowedValues = {0, 2, 3, 1},
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_VIDEO_CAPTURE_ORIENTATION = "key_video_capture_orientation";

    /**
     * choose video fixed ratio
     * 0 - none
     * 1 - 16:9
     * 2 - 4:3
     * 3 - 3:2
     * 4 - 1:1
     * 5 - 16:10
     */

    @FieldAccess(
            type = Integer.class,
            allowedValues = {RtcVideoCropRatio.CROP_RATIO_NONE, RtcVideoCropRatio.CROP_RATIO_1_1,
                    RtcVideoCropRatio.CROP_RATIO_4_3, RtcVideoCropRatio.CROP_RATIO_3_2, RtcVideoCropRatio.CROP_RATIO_16_9,
                    RtcVideoCropRatio.CROP_RATIO_16_10},
            required = true,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_VIDEO_FIXED_CROP_RATIO = "key_video_fixed_crop_ratio";


    /**
     * choose display mirror mode for local preview
     */
    @FieldAccess(
            type = Boolean.class,
            required = true,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_VIDEO_LOCAL_PREVIEW_MIRROR = "key_video_local_preview_mirror";

    /**
     * choose mirror mode for transported video
     */
    @FieldAccess(
            type = Boolean.class,
            required = true,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_VIDEO_TRANSPORT_MIRROR = "key_video_transport_mirror";

    /**
     * using audio high quality encode
     */
    @FieldAccess(
            type = Boolean.class,
            required = false,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_AUDIO_HIGH_QUALITY = "key_audio_high_quality";

    /**
     * adjust the volume of the playback signal
     */
    @FieldAccess(
            type = Integer.class,
            required = true,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_AUDIO_ADJUST_PLAYBACK_SIGNAL_VOLUME = "key_audio_adjust_playback_signal_volume";

    /**
     * enable audio howling suppress
     */
    @FieldAccess(
            type = Boolean.class,
            required = false,
            privilege = Privilege.PUBLIC,
            access = AccessPolicy.WRITE
    )
    public static final String KEY_AUDIO_HOWLING_SUPPRESS = "key_audio_howling_suppress";

    /**
     * params
     */
    private final HashMap<String, Object> mParameters = new HashMap<String, Object>();

    /**
     * fields
     */
    private static volatile HashMap<String, FieldAccess> mKeys;
    /**
     * Builds the shared table that maps each key string to its FieldAccess annotation. Every
     * validation in this class reads this table. Only fields that carry FieldAccess are included,
     * so the codec and effect mode constants above never become keys. The map is keyed by the
     * field's String value, not by the field name. For example, "key_video_quality" maps to the
     * annotation on KEY_VIDEO_QUALITY. If two annotated fields held the same string, the later put
     * would replace the earlier one.
     */
    private static void initKeysStatic() {
        // Checks once without the lock so that calls after the first skip synchronization. The
        // second check inside the lock stops two threads from both building the map.
        if (mKeys == null) {
            synchronized (RtcParameters.class) {
                if (mKeys == null) {
                    HashMap<String, FieldAccess> keys = new HashMap<>();
                    for (Field f : FieldUtils.getStaticFields(RtcParameters.class)) {
                        FieldAccess fa = FieldUtils.getFieldAnnotation(f, FieldAccess.class);
                        if (fa != null) {
                            try {
                                // The fields are static, so the instance passed to get is null.
                                // The cast assumes every annotated field is a String constant.
                                keys.put((String) f.get(null), fa);
                            } catch (IllegalAccessException e) {
                                // An inaccessible field is logged and skipped, and the rest of the
                                // table is still built. That key then counts as unsupported in
                                // every lookup.
                                e.printStackTrace();
                            }
                        }
                    }
                    // Published only once filled, so the unlocked check never sees a partial table.
                    mKeys = keys;
                }
            }
        }
    }

    /**
     * constructor
     */
    public RtcParameters() {
        // Every instance fills the shared table before use, because setObject reads mKeys without
        // initializing it.
        initKeysStatic();
    }

    /**
     * is it required to support the operation
     *
     * @param name name
     */
    public static boolean runtimeSupported(String name) {
        // "Required" comes straight from the annotation flag. An unknown key returns false rather
        // than throwing.
        initKeysStatic();
        FieldAccess fa = mKeys.get(name);
        return fa != null && fa.required();
    }

    /**
     * is it required to support the writing operation
     *
     * @param name name
     */
    public static boolean writeSupported(String name) {
        // True only for declared keys whose access policy is WRITE. READ keys such as the
        // hardware-support flags return false.
        initKeysStatic();
        FieldAccess fa = mKeys.get(name);
        return fa != null && fa.access() == AccessPolicy.WRITE;
    }

    /**
     * to check if the calling is authorized
     *
     * @param name name
     * @return result
     */
    public static boolean checkPrivilege(String name, Privilege privilege) {
        // Expects a key declared in this class. The annotation is read without a null check.
        initKeysStatic();
        FieldAccess fa = mKeys.get(name);
        switch (fa.privilege()) {
            // A PUBLIC key passes for any caller privilege, including null.
            case PUBLIC:
                return true;
            // A PRIVATE key passes only for a PRIVATE caller.
            case PRIVATE:
                return (privilege == Privilege.PRIVATE);
            // A PROTECTED key passes for a PROTECTED or a PRIVATE caller.
            case PROTECTED:
                return (privilege == Privilege.PROTECTED) || (privilege == Privilege.PRIVATE);
            default:
                return false;
        }
    }

    /**
     * all the readable keys according to privilege
     *
     * @param privilege privilege
     * @return keys
     */
    public static Set<String> getReadableKeys(Privilege privilege) {
        // Returns every declared key visible to the given privilege. PUBLIC keys are always
        // included. PROTECTED keys are included only when the caller passes exactly PROTECTED.
        // PRIVATE keys are never included. Access policy is not consulted, so WRITE keys appear
        // here too.
        initKeysStatic();

        Set<String> keys = new HashSet<>(mKeys.size());
        for (String key : mKeys.keySet()) {
            if (mKeys.get(key).privilege() == Privilege.PUBLIC) {
                keys.add(key);
            } else if (mKeys.get(key).privilege() == Privilege.PROTECTED) {
                if (privilege == Privilege.PROTECTED) {
                    keys.add(key);
                }
            }
        }
        return keys;
    }

    /**
     * readable keys in @param keys
     * @param keys request keys
     * @param privilege privilege
     * @return keys
     */
    public static Set<String> getReadableKeys(Set<String> keys, Privilege privilege) {
        // Filters the requested keys by the same visibility rule as the overload above. Every
        // requested key must be declared, because its annotation is used without a null check.
        // Keys the caller cannot see are dropped silently rather than rejected.
        initKeysStatic();

        Set<String> fs = new HashSet<>(mKeys.size());
        for (String key : keys) {
            FieldAccess fa = mKeys.get(key);
            if (fa.privilege() == Privilege.PUBLIC) {
                fs.add(key);
            } else if (fa.privilege() == Privilege.PROTECTED) {
                if (privilege == Privilege.PROTECTED) {
                    fs.add(key);
                }
            }
        }
        return fs;
    }

    /**
     * Linear scan over the table, equivalent to a lookup by key. Returns null for an undeclared or
     * null key.
     */
    public static Class<?> getKeyType(String key) {
        initKeysStatic();

        for (String k : mKeys.keySet()) {
            if (k.equals(key)) {
                return mKeys.get(k).type();
            }
        }
        return null;
    }

    /**
     * writable keys according to privilege
     *
     * @param keys requested keys
     * @param privilege check value against FieldAccess.privilege()
     * @return keys
     */
    public static Set<String> getWritableKeys(Set<String> keys, Privilege privilege) {
        // Keeps only requested keys that are both WRITE and visible to the caller. PUBLIC keys
        // pass for anyone. PROTECTED keys pass only for a PROTECTED caller. PRIVATE keys are
        // always dropped. Every requested key must be declared.
        initKeysStatic();
        Set<String> fas = new HashSet<>(mKeys.size());
        for (String key : keys) {
            FieldAccess fa = mKeys.get(key);
            if (fa.access() == AccessPolicy.WRITE) {
                if (fa.privilege() == Privilege.PUBLIC) {
                    fas.add(key);
                } else if (fa.privilege() == Privilege.PROTECTED) {
                    if (privilege == Privilege.PROTECTED) {
                        fas.add(key);
                    }
                }
            }
        }
        return fas;
    }

    /**
     * call param when accessing SDK
     *
     * @param keys parameter names
     */
    public final void setRequestKeys(Set<String> keys) {
        // A request stores the key with a null value. containsKey then reports it, so the key
        // marks a value to be fetched rather than set. Each name is still validated, so one
        // undeclared or private name throws, and names earlier in the loop stay stored.
        for (String name : keys) {
            setObject(name, null);
        }
    }

    /**
     * call param when accessing SDK
     *
     * @param key parameter name
     */
    public final void setRequestKey(String key) {
        // Single-key form of setRequestKeys. It has the same validation and the same null-value
        // marker.
        setObject(key, null);
    }

    /**
     * get the parameter of Boolean type
     *
     * @param key key
     * @return return value
     */
    public final boolean getBoolean(String key) {
        // The key must hold a non-null Boolean. A requested-only key holds null, so unboxing it
        // throws. A missing key also yields null.
        return (Boolean) mParameters.get(key);
    }

    /**
     * get the parameter of Int type
     *
     * @param key key
     * @return return value
     */
    public final int getInteger(String key) {
        // The key must hold a non-null Integer, or the cast or the unboxing throws.
        return (Integer) mParameters.get(key);
    }

    /**
     * set the parameter of Int type
     *
     * @param key   key
     * @param value value
     */
    public final void setInteger(String key, Integer value) {
        // Goes through setObject, so the key's declared type and allowedValues still apply. A null
        // value only marks the key as requested.
        setObject(key, value);
    }

    /**
     * set the parameter of Float type
     *
     * @param key   key
     * @param value value
     */
    public final void setFloat(String key, Float value) {
        setObject(key, value);
    }

    /**
     * get the parameter of Float type
     *
     * @param key key
     * @return return value
     */
    public final float getFloat(String key) {
        // The key must hold a non-null Float. An Integer stored under a Float key cannot occur,
        // because setObject checks the declared type.
        return (Float) mParameters.get(key);
    }


    /**
     * set parameter of String type
     *
     * @param key   key
     * @param value value
     */
    public final void setString(String key, String value) {
        setObject(key, value);
    }

    /**
     * set the parameter of Boolean type
     *
     * @param key   key
     * @param value value
     */
    public final void setBoolean(String key, Boolean value) {
        // A null Boolean stores a request marker, not false.
        setObject(key, value);
    }

    /**
     * set parameter.
     *
     * @param key   parameter name
     * @param value parameter value. If null, the key is only requested
     */
    public final void setObject(String key, Object value) {
        // Validation order matters. Existence is checked first, then privilege, then type, then
        // allowed values. The Integer cast for allowedValues is only reached after the type check
        // has passed, and allowedValues appears only on Integer keys.
        Preconditions.requireNonNull(key, "name is null");

        FieldAccess fa = mKeys.get(key);
        if (fa == null) {
            throw new IllegalArgumentException(key.toUpperCase() + " unsupported!");
        }

        // PRIVATE keys cannot be set through this class at all. PROTECTED keys are not restricted
        // here; that check belongs to checkPrivilege and getWritableKeys.
        if (fa.privilege() == Privilege.PRIVATE) {
            throw new IllegalArgumentException(key.toUpperCase() + " is a private key!");
        }

        // A null value skips all value checks, which is how request markers get stored.
        if (value != null) {
            // The check uses isInstance, so a Long passed for an Integer key is rejected. Nothing
            // converts between number types.
            if (!fa.type().isInstance(value)) {
                throw new IllegalArgumentException(key.toUpperCase() + " target type illegal, need " + fa.type().getName() + ".");
            }
            // An empty allowedValues array means any value of the right type is accepted.
            // KEY_VIDEO_MAX_BITRATE is one such key.
            if (fa.allowedValues().length > 0 && !ArrayUtils.contains(fa.allowedValues(), ((Integer) value).intValue())) {
                throw new IllegalArgumentException(key.toUpperCase() + " target value illegal, please use " + Arrays.toString(fa.allowedValues()));
            }
            // String whitelist. Matching follows ArrayUtils.contains against the declared
            // constants.
            if (fa.allowedStrings().length > 0 && !ArrayUtils.contains(fa.allowedStrings(), value)) {
                throw new IllegalArgumentException(key.toUpperCase() + " target value illegal, please use " + Arrays.toString(fa.allowedStrings()));
            }
        }

        // Setting a key again replaces the earlier value or request marker.
        mParameters.put(key, value);
    }

    /**
     * get parameter
     *
     * @param key parameter name
     * @return parameter value
     */
    public final Object getObject(String key) {
        // Returns null both for a requested-only key and for a key never set. Use containsKey to
        // tell the two apart.
        return mParameters.get(key);
    }

    /**
     * get the parameter of String type
     *
     * @param key key
     * @return return value
     */
    public final String getString(String key) {
        return (String) mParameters.get(key);
    }

    /**
     * if the key is set
     *
     * @param key key
     * @return if key is set
     */
    public final boolean containsKey(String key) {
        return mParameters.containsKey(key);
    }

    /**
     * get all configurations
     *
     * @return keys
     */
    public Set<String> keys() {
        // Returns the live key view of the map, so changes to the parameters show through it.
        return mParameters.keySet();
    }

    /**
     * clear configuration
     */
    public void clear() {
        mParameters.clear();
    }

    /**
     * remove specified configuration
     *
     * @param key key
     */
    public void removeParameters(String key) {
        mParameters.remove(key);
    }

    /**
     * Output has the form key=value joined by ';', for example "a=1;b=true". The order follows
     * HashMap iteration and is not guaranteed. A request marker prints as "=null".
     */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        Iterator<String> iter = mParameters.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            s.append(key);
            s.append("=");
            s.append(mParameters.get(key));
            s.append(";");
        }
        // drop the trailing separator
        if (s.length() > 0) {
            // Removes the final ';'. Empty parameters produce "".
            s.deleteCharAt(s.length() - 1);
        }
        return s.toString();
    }
}
