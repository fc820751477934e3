/*
 * Holds process-wide audio effect settings as static volatile flags, so a write from any thread is
 * seen by the next read without locking. For echo cancelling, noise suppression and gain control,
 * the is...Supported checks combine the app's two flags with whether the platform reports the
 * effect available. The blacklist checks match this device's model and manufacturer against lists
 * kept in CodecBlacklist.
 */
package com.netease.nrtc.voice.device;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import com.netease.nrtc.utility.device.CodecBlacklist;

import java.util.Arrays;

/**
 * The app's choice for each audio effect (off, the platform's effect first, or the SDK's first)
 * and what the platform offers for it.
 */
public final class AudioEffects {
    /**
     * Each effect has two flags: enabled turns it off entirely when false, and the SDK-preferred
     * flag, when true, rules out the platform effect even while enabled.
     */
    private static volatile boolean aecEnabled = true;
    private static volatile boolean sdkAecPreferred = false;
    private static volatile boolean nsEnabled = true;
    private static volatile boolean sdkNsPreferred = false;
    private static volatile boolean agcEnabled = true;
    private static volatile boolean sdkAgcPreferred = false;
    private static volatile boolean howlingSuppressEnabled = false;

    /**
     * Whether the platform's effect is to be used: the app has not turned it off or preferred the
     * SDK's own, and the platform offers it.
     */
    public static boolean isAecSupported() {
        // All three must hold, so with the defaults (enabled, not SDK-preferred) the answer is
        // just whether the platform effect exists on this device.
        return aecEnabled && !sdkAecPreferred && AcousticEchoCanceler.isAvailable();
    }

    public static boolean isNsSupported() {
        return nsEnabled && !sdkNsPreferred && NoiseSuppressor.isAvailable();
    }

    public static boolean isAgcSupported() {
        return agcEnabled && !sdkAgcPreferred && AutomaticGainControl.isAvailable();
    }

    public static boolean isAecBlacklisted() {
        return isListed(CodecBlacklist.aecExcludedModels, CodecBlacklist.aecExtraModels,
                CodecBlacklist.aecManufacturers, CodecBlacklist.aecExtraManufacturers);
    }

    public static boolean isNsBlacklisted() {
        return isListed(CodecBlacklist.nsExcludedModels, CodecBlacklist.nsExtraModels,
                CodecBlacklist.nsManufacturers, CodecBlacklist.nsExtraManufacturers);
    }

    /**
     * True when Build.MODEL is in either model list or Build.MANUFACTURER is in either
     * manufacturer list; List.contains uses equals, so matching is exact and case-sensitive.
     */
    private static boolean isListed(String[] models, String[] extraModels, String[] manufacturers, String[] extraManufacturers) {
        return Arrays.asList(models).contains(Build.MODEL) || Arrays.asList(extraModels).contains(Build.MODEL)
                || Arrays.asList(manufacturers).contains(Build.MANUFACTURER)
                || Arrays.asList(extraManufacturers).contains(Build.MANUFACTURER);
    }

    /**
     * The SDK has its own howling suppression; it runs when the app asks for it.
     */
    public static boolean isHowlingSuppressSupported() {
        // There is no platform check here, unlike the other effects, so the answer follows the app
        // flag alone.
        return howlingSuppressEnabled;
    }

    /**
     * Only sets the enabled flag; the SDK-preferred flag for gain control is left as it is.
     */
    public static void enableAgc() {
        agcEnabled = true;
    }

    public static boolean isAecEnabled() {
        return aecEnabled;
    }

    public static void setAecEnabled(boolean enabled) {
        aecEnabled = enabled;
    }

    public static boolean isSdkAecPreferred() {
        return sdkAecPreferred;
    }

    public static void setSdkAecPreferred(boolean preferred) {
        sdkAecPreferred = preferred;
    }

    public static boolean isNsEnabled() {
        return nsEnabled;
    }

    public static void setNsEnabled(boolean enabled) {
        nsEnabled = enabled;
    }

    public static boolean isSdkNsPreferred() {
        return sdkNsPreferred;
    }

    public static void setSdkNsPreferred(boolean preferred) {
        sdkNsPreferred = preferred;
    }

    public static boolean isAgcEnabled() {
        return agcEnabled;
    }

    public static void setAgcEnabled(boolean enabled) {
        agcEnabled = enabled;
    }

    public static boolean isSdkAgcPreferred() {
        return sdkAgcPreferred;
    }

    public static void setSdkAgcPreferred(boolean preferred) {
        sdkAgcPreferred = preferred;
    }

    public static boolean isHowlingSuppressEnabled() {
        return howlingSuppressEnabled;
    }

    public static void setHowlingSuppressEnabled(boolean enabled) {
        howlingSuppressEnabled = enabled;
    }
}
