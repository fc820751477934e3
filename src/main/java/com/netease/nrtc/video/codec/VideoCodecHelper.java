/*
 * Picks a hardware H.264 MediaCodec and the input colour format to use with it, and keeps switches
 * that turn hardware encoding or decoding off. findH264Encoder and findH264Decoder pass the AVC
 * mime type, a name-prefix list and the preferred colour list into findEncoder and findDecoder.
 * Those first consult MonsterCodecs for a forced name or colour, then return null on API levels
 * below 19 or on blacklisted models, and otherwise scan the device codec list in order for the
 * first match. The enable and disable methods change two static sets, which isEncoderEnabled and
 * isDecoderEnabled read together with CodecManager; createCodec turns a chosen name into a
 * MediaCodec.
 */
package com.netease.nrtc.video.codec;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.utility.MonsterCodecs;
import com.netease.nrtc.utility.device.ApiLevelChecker;
import com.netease.nrtc.utility.device.CodecBlacklist;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class VideoCodecHelper {
    private static final String TAG = "VideoCodecHelper_J";
    /**
     * Mime types for which hardware encoding is switched off. Only "video/avc" is ever added or
     * removed, and the set is static, so a switch affects every caller in the process.
     */
    private static Set<String> encoderDisabledTypes = new HashSet<>();
    /**
     * Decoder counterpart of encoderDisabledTypes, changed only by disableHwDecoder and
     * enableHwDecoder.
     */
    private static Set<String> decoderDisabledTypes = new HashSet<>();
    /**
     * In the normal scan a codec name must start with one of these prefixes; a name forced through
     * MonsterCodecs bypasses the check.
     */
    static final String[] decoderNamePrefixes = new String[]{"OMX.qcom."};
    static final String[] encoderNamePrefixes = new String[]{"OMX.qcom."};
    /**
     * Colour formats in order of preference. The scan walks this list in the outer loop and the
     * codec's own formats in the inner loop, so a codec that offers both planar and semi-planar
     * input is given planar.
     */
    public static final List<Integer> supportedColorFormats = Arrays.asList(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar, 2141391876);

    /**
     * Result of findDecoder: the decoder to create by name, and the colour format it was matched
     * with.
     */
    static final class DecoderChoice {
        public final int colorFormat;
        public final String codecName;

        public DecoderChoice(String codecName, int colorFormat) {
            this.codecName = codecName;
            this.colorFormat = colorFormat;
        }
    }

    /**
     * Returns the first decoder in device order that handles mime and passes the name rule, paired
     * with a colour format. Returns null when none qualifies, when the API level is below 19, or
     * when the model blacklists H.264 decoding. Example with no overrides: a decoder named with
     * the "OMX.qcom." prefix that lists [semi-planar, planar] yields planar, because colorList
     * order wins over the codec's order.
     */
    @SuppressLint("NewApi")
    private static DecoderChoice findDecoder(String mime, String[] supportedDecoderPrefixes, List<Integer> colorList) {
        String hijackDecoderName;
        int hijackColorFormat;
        // a forced codec name and color format take precedence over the lookup
        if (MonsterCodecs.supportsCodec(5) && MonsterCodecs.supportsCodec(2)) {
            return new DecoderChoice(MonsterCodecs.getDecoderName(), MonsterCodecs.getDecoderColorFormat());
        }
        // Here at most one override is set. A forced name narrows the scan to that single codec,
        // while a forced colour is used for whichever codec the scan picks.
        if (MonsterCodecs.supportsCodec(5)) {
            hijackDecoderName = MonsterCodecs.getDecoderName();
        } else {
            hijackDecoderName = null;
        }
        if (MonsterCodecs.supportsCodec(2)) {
            hijackColorFormat = MonsterCodecs.getDecoderColorFormat();
        } else {
            // -1 marks "no forced colour" for the check further down.
            hijackColorFormat = -1;
        }
        // Unless both overrides are set, this floor still returns null below API 19, even when one
        // override exists.
        if (!ApiLevelChecker.isAtLeast(19)) {
            return null;
        }
        // The blacklist applies only to the AVC mime type and compares Build.MODEL by exact string
        // equality.
        if (mime.equals("video/avc") && Arrays.asList(CodecBlacklist.h264DecoderBlacklist).contains(Build.MODEL)) {
            Trace.logInfo(TAG, "Model: " + Build.MODEL + " has black listed H.264 decoder.");
            return null;
        }
        MediaCodecInfo[] mediaCodecInfos;
        // From API 21 a MediaCodecList instance is used (0 selects the regular codec list); older
        // levels fall back to the static index-based getters.
        if (ApiLevelChecker.isAtLeast(21)) {
            mediaCodecInfos = new MediaCodecList(0).getCodecInfos();
        } else {
            mediaCodecInfos = new MediaCodecInfo[MediaCodecList.getCodecCount()];
            for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
                mediaCodecInfos[i] = MediaCodecList.getCodecInfoAt(i);
            }
        }
        for (MediaCodecInfo mediaCodecInfo : mediaCodecInfos) {
            // Encoders are skipped, so only decoders can be returned.
            if (!(mediaCodecInfo.isEncoder())) {
                String hwDecoderName;
                // Without a forced name, a codec qualifies only if one of its supported types
                // equals mime exactly and its name starts with an allowed prefix.
                if (hijackDecoderName == null) {
                    hwDecoderName = null;
                    for (String supportedType : mediaCodecInfo.getSupportedTypes()) {
                        if (supportedType.equals(mime)) {
                            hwDecoderName = mediaCodecInfo.getName();
                            break;
                        }
                    }
                    if (hwDecoderName == null) {
                        continue;
                    }
                    Trace.logDebug(TAG, "hw candidate decoder " + hwDecoderName);
                    boolean supported = false;
                    for (String prefix : supportedDecoderPrefixes) {
                        if (hwDecoderName.startsWith(prefix)) {
                            supported = true;
                            break;
                        }
                    }
                    if (!supported) {
                        continue;
                    }
                } else if (mediaCodecInfo.getName().equals(hijackDecoderName)) {
                    // A forced name takes its colour from that decoder alone.
                    hwDecoderName = hijackDecoderName;
                    Trace.logDebug(TAG, "hw hijack encoder " + hwDecoderName);
                } else {
                    // With a forced name every other codec is skipped; if no codec carries that
                    // name, the loop ends and null is returned.
                    continue;
                }
                // The first colorList entry that the codec also lists wins. A codec with no
                // overlap falls through, and the scan moves on to the next codec.
                if (hijackColorFormat == -1) {
                    try {
                        // This can throw for a type the codec does not handle, which can happen
                        // when a forced name has bypassed the mime check.
                        MediaCodecInfo.CodecCapabilities capabilities = mediaCodecInfo.getCapabilitiesForType(mime);
                        for (Integer colorFormat : colorList) {
                            for (int supportedColorFormat : capabilities.colorFormats) {
                                if (supportedColorFormat == colorFormat) {
                                    Trace.logDebug(TAG, "Found target decoder " + hwDecoderName + ". Color: 0x" + Integer.toHexString(supportedColorFormat));
                                    return new DecoderChoice(hwDecoderName, supportedColorFormat);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // skip codecs whose capabilities cannot be read
                    }
                } else {
                    // A forced colour is returned as is, without checking it against the codec's
                    // own list.
                    Trace.logDebug(TAG, "Found target decoder " + hwDecoderName + ". hijack Color: 0x" + Integer.toHexString(hijackColorFormat));
                    return new DecoderChoice(hwDecoderName, hijackColorFormat);
                }
            }
        }
        return null;
    }

    /**
     * Result of findEncoder: the encoder name, paired with the colour format to configure it with.
     */
    static final class EncoderChoice {
        public final int colorFormat;
        public final String codecName;

        public EncoderChoice(String codecName, int colorFormat) {
            this.codecName = codecName;
            this.colorFormat = colorFormat;
        }
    }

    /**
     * Follows the same steps as findDecoder, but reads MonsterCodecs codes 4 and 1, uses
     * h264EncoderBlacklist, and keeps only codecs whose isEncoder is true. Returns null when no
     * encoder matches both mime and prefix with a shared colour format.
     */
    private static EncoderChoice findEncoder(String mime, String[] supportedEncoderPrefixes, List<Integer> colorList) {
        String hijackEncoderName;
        int hijackColorFormat;
        // a forced codec name and color format take precedence over the lookup
        if (MonsterCodecs.supportsCodec(4) && MonsterCodecs.supportsCodec(1)) {
            return new EncoderChoice(MonsterCodecs.getEncoderName(), MonsterCodecs.getEncoderColorFormat());
        }
        if (MonsterCodecs.supportsCodec(4)) {
            hijackEncoderName = MonsterCodecs.getEncoderName();
        } else {
            hijackEncoderName = null;
        }
        if (MonsterCodecs.supportsCodec(1)) {
            hijackColorFormat = MonsterCodecs.getEncoderColorFormat();
        } else {
            hijackColorFormat = -1;
        }
        // Here the API floor is read directly from SDK_INT rather than through ApiLevelChecker.
        if (Build.VERSION.SDK_INT < 19) {
            return null;
        }
        if (mime.equals("video/avc") && Arrays.asList(CodecBlacklist.h264EncoderBlacklist).contains(Build.MODEL)) {
            Trace.logInfo(TAG, "Model: " + Build.MODEL + " has black listed H.264 encoder.");
            return null;
        }
        MediaCodecInfo[] mediaCodecInfos;
        if (Build.VERSION.SDK_INT < 21) {
            mediaCodecInfos = new MediaCodecInfo[MediaCodecList.getCodecCount()];
            for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
                mediaCodecInfos[i] = MediaCodecList.getCodecInfoAt(i);
            }
        } else {
            mediaCodecInfos = new MediaCodecList(0).getCodecInfos();
        }
        for (MediaCodecInfo mediaCodecInfo : mediaCodecInfos) {
            // Decoders are skipped, so only encoders can be returned.
            if (mediaCodecInfo.isEncoder()) {
                String hwEncoderName;
                if (hijackEncoderName == null) {
                    hwEncoderName = null;
                    for (String supportedType : mediaCodecInfo.getSupportedTypes()) {
                        if (supportedType.equals(mime)) {
                            hwEncoderName = mediaCodecInfo.getName();
                            break;
                        }
                    }
                    if (hwEncoderName == null) {
                        continue;
                    }
                    Trace.logDebug(TAG, "hw candidate encoder " + hwEncoderName);
                    boolean supported = false;
                    for (String prefix : supportedEncoderPrefixes) {
                        if (hwEncoderName.startsWith(prefix)) {
                            supported = true;
                            break;
                        }
                    }
                    if (!supported) {
                        continue;
                    }
                } else if (mediaCodecInfo.getName().equals(hijackEncoderName)) {
                    // A forced name takes its colour from that encoder alone.
                    hwEncoderName = hijackEncoderName;
                    Trace.logDebug(TAG, "hw hijack encoder " + hwEncoderName);
                } else {
                    continue;
                }
                // As in findDecoder, preference order comes from colorList, and a codec whose
                // capabilities throw is passed over.
                if (hijackColorFormat == -1) {
                    try {
                        MediaCodecInfo.CodecCapabilities capabilities = mediaCodecInfo.getCapabilitiesForType(mime);
                        for (Integer colorFormat : colorList) {
                            for (int supportedColorFormat : capabilities.colorFormats) {
                                if (supportedColorFormat == colorFormat) {
                                    Trace.logDebug(TAG, "Found target hw encoder for mime " + mime + " : " + hwEncoderName + ". Color: 0x" + Integer.toHexString(supportedColorFormat));
                                    return new EncoderChoice(hwEncoderName, supportedColorFormat);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // skip codecs whose capabilities cannot be read
                    }
                } else {
                    Trace.logDebug(TAG, "Found target hw encoder for mime " + mime + " : " + hwEncoderName + ". hijack color: 0x" + Integer.toHexString(hijackColorFormat));
                    // A forced colour is trusted without checking the encoder's capabilities.
                    return new EncoderChoice(hwEncoderName, hijackColorFormat);
                }
            }
        }
        return null;
    }

    /**
     * Only records the mime type. Neither findH264Encoder nor an encoder that is already running
     * reads this set; only isEncoderEnabled does.
     */
    public static void disableHwEncoder() {
        Trace.logInfo(TAG, "HW H264 encoding is disabled.");
        encoderDisabledTypes.add("video/avc");
    }

    /**
     * Removing an entry that is not there changes nothing, so repeated calls are harmless.
     */
    public static void enableHwEncoder() {
        encoderDisabledTypes.remove("video/avc");
    }

    /**
     * Reports device capability alone and ignores the disable switch.
     */
    public static boolean isEncoderSupported() {
        return CodecManager.isHwEncoderSupported();
    }

    /**
     * True only when AVC encoding has not been disabled here and CodecManager reports hardware
     * encoding as supported.
     */
    public static boolean isEncoderEnabled() {
        return !encoderDisabledTypes.contains("video/avc") && CodecManager.isHwEncoderSupported();
    }

    /**
     * Looks up an AVC encoder using the OMX.qcom. prefix list and the preferred colour order.
     */
    public static EncoderChoice findH264Encoder() {
        return findEncoder("video/avc", encoderNamePrefixes, supportedColorFormats);
    }

    /**
     * Like disableHwEncoder, this only affects what isDecoderEnabled reports.
     */
    public static void disableHwDecoder() {
        Trace.logInfo(TAG, "HW H264 decoding is disabled");
        decoderDisabledTypes.add("video/avc");
    }

    public static void enableHwDecoder() {
        decoderDisabledTypes.remove("video/avc");
    }

    /**
     * Reports device capability alone and ignores the disable switch.
     */
    public static boolean isDecoderSupported() {
        return CodecManager.isHwDecoderSupported();
    }

    /**
     * True only when AVC decoding has not been disabled here and CodecManager reports hardware
     * decoding as supported.
     */
    public static boolean isDecoderEnabled() {
        return !decoderDisabledTypes.contains("video/avc") && CodecManager.isHwDecoderSupported();
    }

    public static DecoderChoice findH264Decoder() {
        return findDecoder("video/avc", decoderNamePrefixes, supportedColorFormats);
    }

    /**
     * Creates a codec by exact name. Any exception, such as an unknown name, is logged and turned
     * into null, so callers must check for null rather than catch.
     */
    @TargetApi(19)
    static MediaCodec createCodec(String codecName) {
        try {
            Trace.logInfo(TAG, "create hw codec -> " + codecName);
            return MediaCodec.createByCodecName(codecName);
        } catch (Exception e) {
            Trace.logError(TAG, "create hw encoder error -> " + e.getMessage());
            return null;
        }
    }
}
