/*
 * Per-device hardware codec overrides. A device key is built once from the manufacturer and board,
 * and each listed key maps to a small table of codec settings keyed by number. The getters read
 * that table directly and throw when the device or the entry is absent. supportsCodec also
 * requires the global active flag, which setActive switches for all threads.
 */
package com.netease.nrtc.utility;

import android.media.MediaCodecInfo;
import android.os.Build;

import com.netease.nrtc.base.Trace;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 特定设备的硬件编解码器配置
 * 键: 1 编码颜色格式, 2 解码颜色格式, 4 编码器名称, 5 解码器名称
 */
public final class MonsterCodecs {
    /**
     * Atomic so that setActive and supportsCodec can run on different threads without locking; it
     * starts off.
     */
    private static AtomicBoolean monsterActive = new AtomicBoolean(false);
    private static final String deviceKey;

    static {
        // The key has the form MANUFACTURER#BOARD, so manufacturer X and board Y give X#Y; it must
        // match a deviceCodecs entry exactly, including case.
        StringBuilder builder = new StringBuilder();
        builder.append(Build.MANUFACTURER)
               .append('#')
               .append(Build.BOARD);
        deviceKey = builder.toString();
    }

    public static void setActive(boolean actived) {
        Trace.logInfo("Monster", "activate the monster : " + actived);
        monsterActive.set(actived);
    }

    public static boolean isActive() {
        return monsterActive.get();
    }

    public static boolean isListed() {
        // Listing ignores the active flag; only supportsCodec checks both.
        return deviceCodecs.containsKey(deviceKey);
    }

    private static final HashMap<Long, Object> allwinnerCodecs = new HashMap<Long, Object>() {
        {
            put(4L, "OMX.allwinner.video.encoder.avc");
            put(5L, "OMX.allwinner.video.decoder.avc");
        }
    };

    private static final HashMap<Long, Object> hisiCodecs = new HashMap<Long, Object>() {
        {
            put(4L, "OMX.hisi.video.encoder");
            put(5L, "OMX.hisi.video.decoder");
        }
    };


    /**
     * This is the only table with entries for keys 1 and 2, so the color-format getters succeed
     * only on devices mapped to it.
     */
    private static final HashMap<Long, Object> msCodecs = new HashMap<Long, Object>() {
        {
            put(1L, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            put(2L, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            put(4L, "OMX.MS.AVC.Encoder");
            put(5L, "OMX.MS.AVC.Decoder");
            put(9L, false);
        }
    };

    /**
     * Several device keys share one table instance, and the shown code never changes the tables
     * after class setup.
     */
    private static HashMap<String, Map<Long, Object>> deviceCodecs = new HashMap<String, Map<Long, Object>>() {{
        put("ZTE Corporation#9280MC", msCodecs);
        put("ZTE#9280MC", msCodecs);
        put("ZTE Corporation#Mstar mso9280", msCodecs);
        put("ZTE#Mstar mso9280", msCodecs);

        put("SKYWORTH#HISILICON-HI3798M", hisiCodecs);
        put("SKYWORTH#bigfish", hisiCodecs);
        put("Hisilicon#bigfish", hisiCodecs);
        put("HISENSE#HISILICON-HI3798M", hisiCodecs);
        put("Benign#exdroid", allwinnerCodecs);
        put("CHANGHONG#HISILICON-HI3798M", hisiCodecs);
        put("CHANGHONG#bigfish", hisiCodecs);
        put("JIUZHOU#bigfish", hisiCodecs);
        put("FIBERHOME#bigfish", hisiCodecs);
        put("UNIONMAN#bigfish", hisiCodecs);
        put("SCTY#HISILICON-HI3798M", hisiCodecs);
        put("HUAWEI#HISILICON-HI3798M", hisiCodecs);
    }};


    public static int getEncoderColorFormat() {
        Map<Long, Object> codecs = deviceCodecs.get(deviceKey);
        if (codecs != null && codecs.containsKey(1L)) {
            // The cast relies on the MediaCodecInfo color constant stored under key 1 being
            // autoboxed as an Integer.
            return (Integer)codecs.get(1L);
        }
        // Throws rather than returning a default, so callers check isListed or supportsCodec(1)
        // before calling.
        throw new RuntimeException("monster can not find video hw encoder color format!");
    }

    public static int getDecoderColorFormat() {
        Map<Long, Object> codecs = deviceCodecs.get(deviceKey);
        if (codecs != null && codecs.containsKey(2L)) {
            return (Integer)codecs.get(2L);
        }
        throw new RuntimeException("monster can not find video hw decoder color format!");
    }

    public static String getEncoderName() {
        Map<Long, Object> codecs = deviceCodecs.get(deviceKey);
        if (codecs != null && codecs.containsKey(4L)) {
            // Every listed table has key 4, so this throws only on unlisted devices.
            return (String)codecs.get(4L);
        }
        throw new RuntimeException("monster can not find video hw encoder!");
    }

    public static String getDecoderName() {
        Map<Long, Object> codecs = deviceCodecs.get(deviceKey);
        if (codecs != null && codecs.containsKey(5L)) {
            return (String)codecs.get(5L);
        }
        throw new RuntimeException("monster can not find video hw decoder!");
    }

    /**
     * mask is used as a table key and is not combined bitwise: supportsCodec(4) is true on any
     * listed device while active, and supportsCodec(1) only on devices using the table with color
     * formats.
     */
    public static boolean supportsCodec(long mask) {
        try {
            if (!monsterActive.get() || !deviceCodecs.containsKey(deviceKey)) {
                return false;
            }

            Map<Long, Object> codecs = deviceCodecs.get(deviceKey);
            if (codecs != null && codecs.containsKey(mask)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
