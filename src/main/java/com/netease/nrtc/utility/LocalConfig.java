/*
 * Singleton holding optional overrides read from nrtc.properties in the app's external config
 * directory. readConfig locates the file, and parse then loads it and fills the TURN server, audio
 * codec and video encoder and decoder fields. Codec values are checked against the @StringDef
 * lists on the key constants, which are gathered by reflection, and any value outside its list
 * becomes null.
 */
package com.netease.nrtc.utility;

import android.content.Context;

import com.netease.nrtc.base.IOUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.annotation.StringDef;
import com.netease.nrtc.base.reflect.FieldUtils;
import com.netease.nrtc.base.reflect.HierarchyFields;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 外部配置文件
 * 位于SDK的外部的SD卡空间
 *
 * 文件名称：nrtc.properties，存放在SD卡的config目录下，例如：/mnt/sdcard/Android/data/package_name/files/config
 */
public class LocalConfig {
    /**
     * Declared volatile so that a thread passing the unlocked null check in getInstance sees a
     * fully built object.
     */
    private static volatile LocalConfig instance;

    private LocalConfig() {}

    /**
     * Double-checked lock on a volatile field.
     */
    public static LocalConfig getInstance() {
        if (instance == null) {
            synchronized (LocalConfig.class) {
                if (instance == null) {
                    instance = new LocalConfig();
                }
            }
        }
        return instance;
    }

    /**
     * The annotation's value list is the set of accepted settings for its key; collectStringDefs
     * reads these lists at run time, keyed by the constant's string.
     */
    @StringDef({"opus", "ilbc", "g711"})
    private static final String KEY_AUDIO_CODECS = "audio.codecs";

    @StringDef({"ffmpeg", "openh264", "hw_h264", "i420"})
    private static final String KEY_VIDEO_ENCODER = "video.encoder";

    @StringDef({"ffmpeg", "openh264", "hw_h264", "i420"})
    private static final String KEY_VIDEO_DECODER = "video.decoder";

    /**
     * 是否存在、并已加载配置文件
     */
    public boolean ready = false;

    /**
     * TURN
     */
    public String turnServer;

    /**
     * 音频编解码器
     */
    public String audioCodecs;

    /**
     * 视频编码器
     */
    public String videoEncoder;

    /**
     * 视频解码器
     */
    public String videoDecoder;

    /**
     * 加载外部配置文件
     *
     * @param file 外部配置文件
     * @return 成功返回true，否则返回false(见错误日志)
     */
    public final boolean parse(File file) {
        // A null file fails at once and leaves every field unchanged.
        if (file == null) {
            return false;
        }

        Properties props = new Properties();
        // Built on each call, so the allowed values come only from the annotations.
        Map<String, StringDef> stringDefs = collectStringDefs();

        BufferedInputStream input = null;
        boolean success = true;
        try {
            // load
            input = new BufferedInputStream(new FileInputStream(file));
            props.load(input);

            // net
            turnServer = props.getProperty("net.server.turn");

            // audio
            audioCodecs = props.getProperty("audio.codecs");
            // A value outside the allowed list, or an absent key, is stored as null; for example
            // audio.codecs=aac gives null, while opus is kept. A key with no annotation in the map
            // would throw here and end in the catch below.
            audioCodecs = Arrays.asList(stringDefs.get("audio.codecs").value()).contains(audioCodecs) ? audioCodecs : null;

            // video
            videoEncoder = props.getProperty("video.encoder");
            videoEncoder = Arrays.asList(stringDefs.get("video.encoder").value()).contains(videoEncoder) ? videoEncoder : null;
            videoDecoder = props.getProperty("video.decoder");
            videoDecoder = Arrays.asList(stringDefs.get("video.decoder").value()).contains(videoDecoder) ? videoDecoder : null;
        } catch (Exception e) {
            Trace.logError("LocalConfig", "parse local config error: " + e.getMessage());
            // Fields assigned before the failure keep their new values, and later fields keep what
            // they held before.
            success = false;
        } finally {
            // Runs whether or not loading failed, including when input was never opened.
            IOUtils.close(input);
        }
        return success;
    }

    /**
     * 收集带有StringDef注解的静态字段, 以字段的值为键
     */
    private static Map<String, StringDef> collectStringDefs() {
        Map<String, StringDef> stringDefs = new HashMap<>();
        // The map keys are the constants' values, such as video.encoder, which parse then looks up
        // by literal string.
        for (Field field : HierarchyFields.getAllFields(LocalConfig.class)) {
            StringDef stringDef = FieldUtils.getFieldAnnotation(field, StringDef.class);
            if (stringDef != null) {
                try {
                    stringDefs.put((String) field.get(null), stringDef);
                } catch (IllegalAccessException e) {
                    // A field that cannot be read is logged and skipped, so its key is absent from
                    // the map.
                    e.printStackTrace();
                }
            }
        }
        return stringDefs;
    }

    /**
     * 获取外部配置文件
     * 若无法获取，返回null
     *
     * @return 若存在外部配置文件，返回这个文件，否则返回null
     */
    public static File readConfig(Context context) {
        File dir = context.getExternalFilesDir("config");
        // No external storage or no config directory means no file.
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return null;
        }

        File file = new File(dir, "nrtc.properties");
        // A directory named nrtc.properties is not accepted as the file.
        return file.exists() && !file.isDirectory() ? file : null;
    }
}
