/*
 * Caches which hardware H.264 encoder and decoder the device offers, with their color formats.
 * init either restores both choices from the private "codec" preferences or, when any stored value
 * is missing, probes the codecs once on a background HandlerThread. The probe stores its results
 * under the class lock, reports them to a weakly held callback and writes them back to
 * preferences. Once init has run, the getters return the cached choices; before that, they probe
 * synchronously on each call.
 */
package com.netease.nrtc.video.codec;

import static com.netease.nrtc.video.codec.VideoCodecHelper.findH264Decoder;
import static com.netease.nrtc.video.codec.VideoCodecHelper.findH264Encoder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.annotation.Annotated;
import com.netease.nrtc.utility.MonsterCodecs;
import com.netease.nrtc.video.codec.VideoCodecHelper.DecoderChoice;
import com.netease.nrtc.video.codec.VideoCodecHelper.EncoderChoice;

import java.lang.ref.WeakReference;

@Annotated
public class CodecManager {

    @Annotated
    public static interface Callback {
        @Annotated
        public void onHwCodecQueryResult(boolean hasEncoder, boolean hasDecoder);
    }

    private static Context context;
    private static boolean initialized = false;
    private static HandlerThread handlerThread;
    private static EncoderChoice encoderChoice;
    private static DecoderChoice decoderChoice;
    private static WeakReference<Callback> callbackRef;

    @Annotated
    public static void init(Context c, Callback callback) {
        // A repeat call, or a null callback, only logs the current state; with a null callback
        // initialized stays false, so the getters keep probing directly.
        if (initialized || callback == null) {
            logCodecInfo();
            return;
        }
        initialized = true;
        context = c;
        // Held weakly so this static field does not keep the caller alive; if it is collected
        // before the probe ends, notifyCallback skips it.
        callbackRef = new WeakReference<>(callback);
        // 初始化硬编硬解信息
        SharedPreferences sharedPreferences = context.getSharedPreferences("codec", Context.MODE_PRIVATE);
        String encoderName = sharedPreferences.getString("ENCODER_NAME", null);
        int encoderFormat = sharedPreferences.getInt("ENCODER_FORMAT", -1);
        String decoderName = sharedPreferences.getString("DECODER_NAME", null);
        int decoderFormat = sharedPreferences.getInt("DECODER_FORMAT", -1);
        // All four values must be present; for example, a stored encoder with a decoder format of
        // -1 triggers a full re-probe of both.
        if (TextUtils.isEmpty(encoderName) || TextUtils.isEmpty(decoderName) || encoderFormat == -1 || decoderFormat == -1) {
            if (handlerThread == null) {
                handlerThread = new HandlerThread("codec");
                handlerThread.start();
                Handler handler = new Handler(handlerThread.getLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Trace.logInfo("CodecManager", "query codec info.");
                        long elapsed = SystemClock.elapsedRealtime();
                        // Activated before the lookups so that findH264Encoder and findH264Decoder
                        // run with it active.
                        if (MonsterCodecs.isListed()) {
                            MonsterCodecs.setActive(true);
                        }
                        EncoderChoice encoderChoice = findH264Encoder();
                        DecoderChoice decoderChoice = findH264Decoder();
                        Trace.logInfo("CodecManager", "query codec info success. Elapsed " + (SystemClock.elapsedRealtime() - elapsed) + "ms");
                        // Same monitor as the synchronized getters; until this block runs,
                        // initialized is already true, so the getters return null instead of
                        // probing.
                        synchronized (CodecManager.class) {
                            CodecManager.encoderChoice = encoderChoice;
                            CodecManager.decoderChoice = decoderChoice;
                        }
                        logCodecInfo();
                        // callback
                        notifyCallback();
                        // Must come after notifyCallback and the logging, because
                        // saveToPreferences clears context.
                        saveToPreferences();
                        // Quitting lets the looper and its thread end once this single task is
                        // done.
                        handlerThread.quit();
                        handlerThread = null;
                    }
                });
            } else {
                logCodecInfo();
            }
        } else {
            // Stored names and formats are used as they are, with no probe, so the callback is
            // never invoked on this path.
            encoderChoice = new EncoderChoice(encoderName, encoderFormat);
            decoderChoice = new DecoderChoice(decoderName, decoderFormat);
            logCodecInfo();
        }
    }

    static void logCodecInfo() {
        Trace.logInfo("CodecManager", "hw encoder info -> " + (encoderChoice == null ? "null" : encoderChoice.codecName + " " + encoderChoice.colorFormat));
        Trace.logInfo("CodecManager", "hw decoder info -> " + (decoderChoice == null ? "null" : decoderChoice.codecName + " " + decoderChoice.colorFormat));
    }

    static void saveToPreferences() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("codec", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        boolean changed = false;
        if (encoderChoice != null) {
            editor.putString("ENCODER_NAME", encoderChoice.codecName);
            editor.putInt("ENCODER_FORMAT", encoderChoice.colorFormat);
            changed = true;
        }
        if (decoderChoice != null) {
            editor.putString("DECODER_NAME", decoderChoice.codecName);
            editor.putInt("DECODER_FORMAT", decoderChoice.colorFormat);
            changed = true;
        }
        if (changed) {
            // Nothing is written when both choices are null, so the next process start probes
            // again.
            editor.commit();
        }
        // Releases the Context once the choices are stored; only the probe path calls this method.
        context = null;
    }

    static void notifyCallback() {
        Callback callback = callbackRef != null ? callbackRef.get() : null;
        if (callback != null) {
            // Reports only whether each choice exists; clearing the reference afterwards means the
            // callback fires at most once.
            callback.onHwCodecQueryResult(encoderChoice != null, decoderChoice != null);
            if (callbackRef != null) {
                callbackRef.clear();
                callbackRef = null;
            }
        }
    }

    public static synchronized EncoderChoice getH264Encoder() {
        // After init this may return null while the background probe is still running; before init
        // each call repeats the full lookup.
        if (initialized) {
            return encoderChoice;
        }
        return findH264Encoder();
    }

    public static synchronized boolean isHwEncoderSupported() {
        if (initialized) {
            // Same cached-versus-probe rule as getH264Encoder, reduced to a presence check.
            return encoderChoice != null;
        }
        return findH264Encoder() != null;
    }

    public static synchronized DecoderChoice getDecoderChoice() {
        // Mirrors getH264Encoder for the decoder: the cached choice after init, otherwise a fresh
        // lookup.
        if (initialized) {
            return decoderChoice;
        }
        return findH264Decoder();
    }

    public static synchronized boolean isHwDecoderSupported() {
        if (initialized) {
            return decoderChoice != null;
        }
        return findH264Decoder() != null;
    }

}
