/*
 * Gathers the playback and recording settings for the native audio layer in one constructor pass,
 * then hands them over through nativeCacheAudioParameters along with the caller's native pointer.
 * Class-wide static values set the channel counts and can force the sample rate or the OpenSL ES
 * decision. Device checks choose the sample rate, low-latency and pro-audio support, buffer sizes
 * in frames, and whether OpenSL ES is used. The remaining private queries report audio effect
 * support and pick the recording source.
 */
package com.netease.nrtc.voice.device;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;

import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.annotation.Annotated;
import com.netease.nrtc.engine.impl.EngineGlobals;
import com.netease.nrtc.utility.device.ApiLevelChecker;
import com.netease.nrtc.utility.device.CodecBlacklist;

import java.util.Arrays;

@Annotated
public class AudioDeviceParameters {

    private final Context context;
    private final AudioManager audioManager;

    private boolean lowLatencyOutput;
    private boolean lowLatencyInput;
    private boolean proAudio;
    private int sampleRate;
    private int channelsOut;
    private int channelsIn;
    /**
     * Both buffer sizes are counted in frames, not bytes.
     */
    private int bufferSizeOut;
    private int bufferSizeIn;
    private boolean openSlesEnabled;

    // override default sample rate and output/input stereo mode
    private static boolean sampleRateOverridden = false;
    /**
     * Used both as the forced rate when sampleRateOverridden is true and as the fallback when the
     * device reports no output rate.
     */
    private static int defaultSampleRate = 16000;
    private static boolean outputStereo = false;
    private static boolean inputStereo = false;

    /**
     * When openSlesOverridden is true, openSlesBlacklisted alone decides and the per-model
     * blacklist is ignored.
     */
    private static boolean openSlesBlacklisted = false;
    private static boolean openSlesOverridden = false;

    private static synchronized boolean isSampleRateOverridden() {
        return sampleRateOverridden;
    }

    private static synchronized int getSampleRateOverride() {
        return defaultSampleRate;
    }

    private static synchronized boolean isOutputStereo() {
        return outputStereo;
    }

    private static synchronized boolean isInputStereo() {
        return inputStereo;
    }

    @Annotated
    public AudioDeviceParameters(long nativePointer) {
        Trace.logInfo("AudioDeviceParameters", "ctor");
        // EngineGlobals.appContext must be set before construction, because getSystemService is
        // called on it directly.
        context = EngineGlobals.appContext;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // check channel count
        channelsOut = isOutputStereo() ? 2 : 1;
        channelsIn = isInputStereo() ? 2 : 1;
        // get sample rate
        boolean maybeEmulator = (StringUtils.isNotEmpty(Build.MODEL) && Build.MODEL.toLowerCase().contains("sdk")) ||
                (StringUtils.isNotEmpty(Build.MANUFACTURER) && Build.MANUFACTURER.toLowerCase().contains("unknown")) ||
                (StringUtils.isNotEmpty(Build.DEVICE) && Build.DEVICE.toLowerCase().contains("generic"));
        // Priority order: the emulator heuristic gives 8000 Hz, then the static override, then the
        // device's reported output rate, then defaultSampleRate.
        if (maybeEmulator) {
            Trace.logInfo("AudioDeviceParameters", "Running emulator, overriding sample rate to 8 kHz.");
            sampleRate = 8000;
        } else if (isSampleRateOverridden()) {
            Trace.logDebug("AudioDeviceParameters", "Default sample rate is overriden to " + getSampleRateOverride() + " Hz");
            sampleRate = getSampleRateOverride();
        } else {
            if (ApiLevelChecker.isAtLeast(17)) {
                String sampleRateString = audioManager.getProperty("android.media.property.OUTPUT_SAMPLE_RATE");
                // The property is a decimal string, so "48000" gives 48000. When the property is
                // absent, defaultSampleRate is used.
                sampleRate = sampleRateString == null ? getSampleRateOverride() : Integer.parseInt(sampleRateString);
            } else {
                sampleRate = getSampleRateOverride();
            }
            Trace.logDebug("AudioDeviceParameters", "Sample rate is set to " + sampleRate + " Hz");
        }
        // get low latency
        lowLatencyOutput = isLowLatencyOutputSupported();
        lowLatencyInput = isLowLatencyInputSupported();
        proAudio = ApiLevelChecker.isAtLeast(23) && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO);
        // get buffer size
        if (lowLatencyOutput) {
            // Low-latency output uses the device's native frames per buffer.
            bufferSizeOut = getFramesPerBuffer();
        } else {
            int channelConfigOut = (channelsOut == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfigOut, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns bytes, and dividing by 2 bytes per 16-bit sample times the
            // channel count gives frames. For example, 3840 bytes in stereo gives 3840 / 4 = 960
            // frames.
            bufferSizeOut = minBufferSize / (2 * channelsOut);
        }
        if (lowLatencyInput) {
            // Always holds here, because lowLatencyInput came from this same check.
            Preconditions.checkState(isLowLatencyInputSupported());
            bufferSizeIn = getFramesPerBuffer();
        } else {
            int channelConfigIn = (channelsIn == 1) ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
            int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfigIn, AudioFormat.ENCODING_PCM_16BIT);
            // Same bytes-to-frames conversion for recording. For example, 1280 bytes in mono gives
            // 640 frames.
            bufferSizeIn = minBufferSize / (2 * channelsIn);
        }
        // check whether OpenSL ES is blacklisted for this device
        boolean blacklisted;
        if (openSlesOverridden) {
            blacklisted = openSlesBlacklisted;
        } else {
            blacklisted = Arrays.asList(CodecBlacklist.OPENSLES_BLACKLIST).contains(Build.MODEL);
        }
        if (blacklisted) {
            Trace.logError("AudioDeviceParameters", Build.MODEL + " is blacklisted for OpenSL ES usage!");
        }
        openSlesEnabled = !blacklisted;
        // cache in native
        nativeCacheAudioParameters(sampleRate, channelsOut, channelsIn, lowLatencyOutput, lowLatencyInput, proAudio, bufferSizeOut, bufferSizeIn, openSlesEnabled, nativePointer);
        Trace.logInfo("AudioDeviceParameters", toString());
    }

    private boolean isLowLatencyOutputSupported() {
        return ApiLevelChecker.isAtLeast(9) && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
    }

    private boolean isLowLatencyInputSupported() {
        // Low-latency input needs API 21 as well as low-latency output support.
        return ApiLevelChecker.isAtLeast(21) && isLowLatencyOutputSupported();
    }

    @TargetApi(17)
    private int getFramesPerBuffer() {
        // Fails if low-latency output is unsupported. Below API 17, or when the property is
        // missing, 256 frames is the fallback.
        Preconditions.checkState(isLowLatencyOutputSupported());
        if (!ApiLevelChecker.isAtLeast(17)) return 256;
        String framesPerBuffer = audioManager.getProperty("android.media.property.OUTPUT_FRAMES_PER_BUFFER");
        return framesPerBuffer == null ? 256 : Integer.parseInt(framesPerBuffer);
    }

    @Annotated
    private boolean isSoftwareAutomaticGainControlSupported() {
        if (AudioEffects.isAgcSupported()) {
            // Enables automatic gain control as a side effect when it reports support.
            AudioEffects.enableAgc();
            return true;
        }
        return false;
    }

    @Annotated
    private boolean isSoftwareAcousticEchoCancelerSupported() {
        if (AudioEffects.isAecSupported() && !AudioEffects.isAecBlacklisted()) {
            return true;
        } else {
            return false;
        }
    }

    @Annotated
    private boolean isSoftwareNoiseSuppressorSupported() {
        if (AudioEffects.isNsSupported() && !AudioEffects.isNsBlacklisted()) {
            return true;
        } else {
            return false;
        }
    }

    @Annotated
    private int recordAudioSource(boolean useVoiceCommunication) {
        if (!useVoiceCommunication) {
            return MediaRecorder.AudioSource.DEFAULT;
        }
        if (Build.MODEL.equals("ROB6_QW")) {
            return MediaRecorder.AudioSource.DEFAULT;
        }
        if (Build.MANUFACTURER.equalsIgnoreCase("HTC") && Build.MODEL.equalsIgnoreCase("HTC_D820u")) {
            return MediaRecorder.AudioSource.DEFAULT;
        }
        return MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    }

    @Annotated
    private boolean isHowlingSuppressSupported() {
        return AudioEffects.isHowlingSuppressSupported();
    }

    @Override
    public String toString() {
        return "lowLatencyO:" + lowLatencyOutput + ", lowLatencyI:" + lowLatencyInput + ", proAudio:" + proAudio + ", sampleRate:" + sampleRate
                + ", channelsO:" + channelsOut + ", channelsI:" + channelsIn + ", bufferSizeO:" + bufferSizeOut + ", bufferSizeI:" + bufferSizeIn
                + ", opensles:" + openSlesEnabled;
    }

    private native void nativeCacheAudioParameters(int sampleRate, int channelsO, int channelsI, boolean lowLatencyO, boolean lowLatencyI,
                                                   boolean proAudio, int bufferSizeO, int bufferSizeI, boolean openSlesEnabled, long nativePointer);
}
