/*
 * Maps capture size, device performance level and network type to codec choices and level numbers.
 * getResolutionLevel sorts a pixel count into levels 1 to 5. getFrameRateForLevel and the private
 * getFrameRate turn such a level into the values 2, 4, 5, 8 or 10 that maxResolutionLevel and
 * chooseLevelForDevice return. chooseEncodeLevel returns 4 for hardware or 1 for software, and
 * isHardwareLevel tells those two apart. The hardware paths read the shared forceHardwareCodec
 * flag and may switch the hardware encoder on through VideoCodecHelper, so calling them can change
 * global codec state.
 */
package com.netease.nrtc.video.config;

import android.content.Context;

import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.engine.rawapi.RtcConnectionType;
import com.netease.nrtc.utility.LocalConfig;
import com.netease.nrtc.utility.MonsterCodecs;
import com.netease.nrtc.utility.PerformanceLevel;
import com.netease.nrtc.utility.device.DeviceUtils2;
import com.netease.nrtc.video.codec.VideoCodecHelper;
import com.netease.nrtc.video.codec2.CodecLevelResolver;

import java.util.concurrent.atomic.AtomicBoolean;

public final class EncodingPolicy {
    /**
     * Shared switch read by chooseEncodeLevel and chooseLevelForDevice; when true they enable the
     * hardware encoder and then use whatever VideoCodecHelper reports as enabled.
     */
    public static AtomicBoolean forceHardwareCodec;
    public static AtomicBoolean forceHardwareDecoder;

    /**
     * 获取分辨率等级
     */
    public static int getResolutionLevel(int width, int height) {
        // Rejects a zero or negative pixel count. Example: 640x480 gives 307200, which is above
        // 480*480 (230400) and not above 409920, so it is level 4.
        Preconditions.checkArgument(width * height > 0);
        int pixel = width * height;
        if (pixel <= 160 * 240) {
            return 1;
        }
        if (pixel <= 320 * 480) {
            return 2;
        }
        if (pixel <= 480 * 480) {
            return 3;
        }
        if (pixel <= 409920) {
            return 4;
        }
        // Every count above 409920 ends at level 5, including 1280x720 (921600) and anything
        // larger.
        if (pixel <= 960 * 960) {
            return 5;
        }
        return 5;
    }

    /**
     * 获取帧率
     */
    public static int getFrameRateForLevel(int resolutionLevel, int frameRate) {
        // Levels 1 to 5 map to 2, 4, 5, 8 and 10 whatever frameRate is; only other levels return
        // frameRate unchanged.
        switch (resolutionLevel) {
            case 1:
                return 2;
            case 2:
                return 4;
            case 3:
                return 5;
            case 4:
                return 8;
            case 5:
                return 10;
            default:
                return frameRate;
        }
    }

    private static int getFrameRate(int resolutionLevel) {
        int result;
        switch (resolutionLevel) {
            case 1:
                result = 2;
                break;
            case 2:
                result = 4;
                break;
            case 3:
                result = 5;
                break;
            case 4:
                result = 8;
                break;
            case 5:
                result = 10;
                break;
            default:
                // This value is passed through only for levels outside 1 to 5, so getFrameRate(n)
                // yields 8 for those and the table value for the rest.
                result = 8;
                break;
        }
        return getFrameRateForLevel(resolutionLevel, result);
    }

    /***
     * 设置编码模式(硬编码还是软编码)
     */
    public static void applyEncoderMode(boolean hw) {
        if (hw) {
            VideoCodecHelper.enableHwEncoder();
        } else {
            VideoCodecHelper.disableHwEncoder();
        }
    }

    /**
     * 解码模式
     */
    public static void applyDecoderMode(boolean hw) {
        if (hw) {
            VideoCodecHelper.enableHwDecoder();
        } else {
            VideoCodecHelper.disableHwDecoder();
        }
    }

    /**
     * 选择建议采集模式
     */
    public static int chooseEncodeLevel(Context cx, int width, int height) {

        boolean hw = false;

        LocalConfig config = LocalConfig.getInstance();
        // A ready local configuration that names an encoder overrides every rule below.
        if (config.ready && StringUtils.isNotEmpty(config.videoEncoder)) {
            String encoder = LocalConfig.getInstance().videoEncoder;
            return CodecLevelResolver.resolve(encoder);
        }

        // If hardware encoding is enabled and codec 4 is supported, 4 is returned before the
        // forced flag or the size is looked at.
        if (VideoCodecHelper.isEncoderEnabled() && MonsterCodecs.supportsCodec(4L)) {
            // 直接用硬编码
            return 4;
        }

        if (forceHardwareCodec.get()) {
            // Forcing tries to switch the hardware encoder on; if VideoCodecHelper still reports
            // it disabled, the result falls back to 1.
            VideoCodecHelper.enableHwEncoder();
            hw = VideoCodecHelper.isEncoderEnabled();
        } else {
            // 太小了不用硬编了
            if (width * height <= 480 * 480) {
                hw = false;
            }
            // 性能较好的手机用软编码
            else if (width * height > 480 * 480 && width * height < 409920
                    && PerformanceLevel.getLevel() >= 7
                    && DeviceUtils2.getNetworkLevel(cx.getApplicationContext()) != RtcConnectionType.CONNECTION_ETHERNET) {
                // Example: 640x480 is 307200 pixels, which is inside the range, so a device at
                // performance level 7 or above that is not on ethernet encodes in software.
                hw = false;
            } else {
                // Sizes of 409920 pixels or more, lower performance levels and ethernet
                // connections all take hardware when the encoder is enabled.
                hw = VideoCodecHelper.isEncoderEnabled();
            }
        }

        return hw ? 4 : 1;
    }

    /**
     * 获取默认的编码策略
     *
     * @return 默认的level
     */
    public static int maxResolutionLevel(boolean hw) {
        // Hardware always gets 11, the largest key in ResolutionTable. Software gets a
        // getFrameRate value chosen by performance level: for example, level 3 gives
        // getFrameRate(2) = 4, and level 6 or an unlisted level gives 8.
        if (hw) {
            return 11;
        }
        int result;
        int level = PerformanceLevel.getLevel();
        switch (level) {
            case 1:
                result = getFrameRate(1);
                break;
            case 2:
            case 3:
                result = getFrameRate(2);
                break;
            case 4:
            case 5:
                result = getFrameRate(3);
                break;
            default:
                result = getFrameRate(4);
                break;
        }
        return result;
    }

    /**
     * 根据设备情况
     *
     * @return 编码等级（等同frameRate）
     */
    public static int chooseLevelForDevice(Context cx, boolean hqOrHard) {
        int result;
        // Performance level 1 gives 2, levels 2 to 5 give 4, and levels 6 and 7 give 8. Levels 8
        // to 10 give 10 with hardware or 8 without, and any other level gives 8.
        int level = PerformanceLevel.getLevel();
        switch (level) {
            case 1:
                result = getFrameRate(1);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                result = getFrameRate(2);
                break;
            case 6:
            case 7:
                result = getFrameRate(4);
                break;
            // 高配的手机可用用硬编码
            case 8:
            case 9:
            case 10:
                boolean hw;
                if (forceHardwareCodec.get()) {
                    VideoCodecHelper.enableHwEncoder();
                    hw = VideoCodecHelper.isEncoderEnabled();
                } else {
                    // 恶魔手机 高配置且稳定了 可用用硬编吧
                    int networkLevel = DeviceUtils2.getNetworkLevel(cx.getApplicationContext());
                    // Without forcing, high-end devices use hardware only on wifi or ethernet, and
                    // only if the encoder is also enabled.
                    if (networkLevel == RtcConnectionType.CONNECTION_WIFI || networkLevel == RtcConnectionType.CONNECTION_ETHERNET) {
                        hw = VideoCodecHelper.isEncoderEnabled();
                    } else {
                        hw = false;
                    }
                }
                result = hw ? getFrameRate(5) : getFrameRate(4);
                break;
            default:
                result = getFrameRate(4);
                break;
        }

        int networkLevel = DeviceUtils2.getNetworkLevel(cx.getApplicationContext());
        // Only a result of 10 exceeds 8; networks other than ethernet and wifi then drop to 5 if
        // hqOrHard, else 8.
        if (result > getFrameRate(4)) {
            if (networkLevel != RtcConnectionType.CONNECTION_ETHERNET && networkLevel != RtcConnectionType.CONNECTION_WIFI) {
                result = hqOrHard ? getFrameRate(3) : getFrameRate(4);
            }
        }

        if (result > getFrameRate(5)) {
            result = hqOrHard ? getFrameRate(4) : getFrameRate(5);
        }
        return result;
    }

    /**
     * 判断改帧率是否为硬编码
     */
    public static boolean isHardwareLevel(int level) {
        // Only level 4 counts as hardware; note maxResolutionLevel's 11 is not treated as hardware
        // here.
        switch (level) {
            case 1:
                return false;
            case 2:
                return false;
            case 3:
                return false;
            case 4:
                return true;
            default:
                return false;
        }
    }
}
