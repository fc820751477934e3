/*
 * Picks and applies the call's audio route among speaker, earpiece, wired headset and Bluetooth
 * headset, and puts back the system audio state when the call ends. updateAudioDeviceState
 * rebuilds the set of present devices, chooses one by priority, routes audio through
 * BluetoothManager and AudioManager, and tells the listener when the choice or the set changes. A
 * wired-headset broadcast and setAudioDevice both feed that method while state is RUNNING. stop
 * reaches into the proximity, Bluetooth and volume helpers to undo start, then writes back the
 * saved mode, speakerphone and mute values.
 */
package com.netease.nrtc.voice.device.proximity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.rawapi.RtcAudioDevice;
import com.netease.nrtc.utility.ReceiverUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Chooses the audio route of a call (speaker, wired headset, earpiece or Bluetooth headset) and
 * keeps the system audio state it changed, to give it back on stop. The engine performs the start
 * sequence on these public fields.
 */
public final class AudioDeviceManager implements CallProximityManager.ProximityListener {
    private static final String TAG = "RtcAudioDeviceManager";

    public enum State {
        UNINITIALIZED, RUNNING
    }

    public interface AudioDeviceListener {
        void onAudioDeviceChanged(int selectedDevice, Set<Integer> availableDevices);
    }

    /** Indexed by AudioManager.getMode(). */
    public static final String[] audioModeNames = {
            "MODE_NORMAL", "MODE_RINGTONE", "MODE_IN_CALL", "MODE_IN_COMMUNICATION", "MODE_CALL_SCREENING"
    };

    /**
     * Only RUNNING lets headset broadcasts and device choices change the route, and stop does
     * nothing unless the state is RUNNING.
     */
    public State state = State.UNINITIALIZED;
    public AudioDeviceListener listener;
    /**
     * The saved values are written back to AudioManager by stop.
     */
    public int savedAudioMode = AudioManager.MODE_INVALID;
    public boolean savedSpeakerphoneOn;
    public boolean savedMicrophoneMute;
    public boolean hasWiredHeadset;
    public final AudioManager audioManager;
    public AudioManager.OnAudioFocusChangeListener audioFocusListener;
    public int userSelectedDevice = -1;
    public int selectedDevice = -1;
    public int defaultDevice = -1;
    public final Set<Integer> availableDevices = new HashSet<>();
    public final BluetoothManager bluetoothManager;
    public final Context context;
    public final CallProximityManager proximityManager;
    public final VolumeLogger volumeLogger;

    public final BroadcastReceiver wiredHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast's state extra is 1 when a headset is plugged; a missing extra reads as
            // 0, unplugged.
            hasWiredHeadset = intent.getIntExtra("state", 0) == 1;
            Trace.logInfo(TAG, "wired headset " + (hasWiredHeadset ? "plugged" : "unplugged"));
            // Before start or after stop only the flag is kept, and the next update reads it.
            if (state == State.RUNNING) {
                updateAudioDeviceState();
            }
        }
    };

    private AudioDeviceManager(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.bluetoothManager = new BluetoothManager(context, audioManager, this);
        this.proximityManager = new CallProximityManager(context, this);
        this.volumeLogger = new VolumeLogger(audioManager);
    }

    public static AudioDeviceManager create(Context context) {
        // The application context is used when there is one, so the manager, its receiver and its
        // helpers do not keep a shorter-lived context alive.
        return new AudioDeviceManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public static String audioModeToString(int mode) {
        // Modes outside the array, such as MODE_INVALID (-2), map to the string MODE_INVALID.
        return mode >= 0 && mode < audioModeNames.length ? audioModeNames[mode] : "MODE_INVALID";
    }

    public void setMute(boolean mute) {
        audioManager.setMicrophoneMute(mute);
    }

    /**
     * Picks the device from those present: the user's choice, else a Bluetooth headset, else a
     * wired headset, else the default; applies the route and tells the listener on a change.
     */
    public void updateAudioDeviceState() {
        // Built fresh each time: Bluetooth when its headset is available, then a wired headset or
        // the earpiece but never both, and the speaker always.
        Set<Integer> devices = new HashSet<>();
        if (bluetoothManager.isHeadsetAvailable()) {
            devices.add(RtcAudioDevice.BLUETOOTH_HEADSET);
        }
        devices.add(hasWiredHeadset ? RtcAudioDevice.WIRED_HEADSET : RtcAudioDevice.EARPIECE);
        devices.add(RtcAudioDevice.SPEAKER_PHONE);
        // Compared before availableDevices is overwritten, so a plug or unplug is reported even
        // when the chosen device stays the same.
        boolean devicesChanged = !devices.equals(availableDevices);
        availableDevices.clear();
        availableDevices.addAll(devices);

        int device;
        // For example, with a wired headset plugged and the user's choice being the speaker, the
        // set is {wired, speaker} and the speaker wins. If the user's choice is not in the set,
        // wired wins unless Bluetooth is there.
        if (devices.contains(userSelectedDevice)) {
            device = userSelectedDevice;
        } else if (devices.contains(RtcAudioDevice.BLUETOOTH_HEADSET)) {
            device = RtcAudioDevice.BLUETOOTH_HEADSET;
        } else if (devices.contains(RtcAudioDevice.WIRED_HEADSET)) {
            device = RtcAudioDevice.WIRED_HEADSET;
        } else {
            // With no headset, the default is used if it is present, otherwise the speaker, so the
            // earpiece is picked only as the user's choice or the default.
            device = devices.contains(defaultDevice) ? defaultDevice : RtcAudioDevice.SPEAKER_PHONE;
        }
        // SCO audio is started only for the Bluetooth route and stopped for every other route.
        if (device == RtcAudioDevice.BLUETOOTH_HEADSET) {
            bluetoothManager.startScoAudio();
        } else {
            bluetoothManager.stopScoAudio();
        }
        // Speakerphone is on only for the speaker route, so choosing any other device turns it
        // off.
        audioManager.setSpeakerphoneOn(device == RtcAudioDevice.SPEAKER_PHONE);
        if (device != selectedDevice || devicesChanged) {
            selectedDevice = device;
            Trace.logInfo(TAG, "audio device -> " + device + ", available " + devices);
            if (listener != null) {
                // The listener gets a read-only view of this call's local set, which later updates
                // do not change.
                listener.onAudioDeviceChanged(device, Collections.unmodifiableSet(devices));
            }
        }
    }

    /**
     * The choice counts at once: while a call runs its route is applied, else it is kept as the
     * selected device and as the default device that the next start keeps.
     */
    public void setAudioDevice(int device) {
        userSelectedDevice = device;
        // While stopped nothing is routed, and the choice also becomes the default and the
        // selected device, so the next start begins on it.
        if (state == State.RUNNING) {
            updateAudioDeviceState();
        } else {
            selectedDevice = device;
            defaultDevice = device;
        }
    }

    /**
     * While enabled, holding the phone to the ear in a call turns the screen off.
     */
    public void setProximityEnabled(boolean enabled) {
        proximityManager.callActive = enabled;
        if (state == State.RUNNING) {
            // Only a running call is told of the change, through the current screen orientation.
            proximityManager.onOrientationChanged(context.getResources().getConfiguration().orientation);
        }
    }

    @Override
    public boolean isCallActive() {
        return state == State.RUNNING && proximityManager.callActive;
    }

    @Override
    public void setScreenOff(boolean off) {
        // Only logs; the manager itself does not change the screen.
        Trace.logDebug(TAG, "proximity screen " + (off ? "off" : "on"));
    }

    /**
     * Gives back the audio state saved at start and releases what start took; a second call does
     * nothing.
     */
    public void stop() {
        if (state != State.RUNNING) {
            return;
        }
        Trace.logInfo(TAG, "stop");
        // Undoes start in turn: the sensor listener, the wake lock helper, the display listener
        // and wake lock, the headset receiver, Bluetooth and the volume timer, then the saved
        // AudioManager values and audio focus.
        CallProximityManager proximity = proximityManager;
        if (proximity.sensorRegistered) {
            proximity.sensorManager.unregisterListener(proximity);
            proximity.sensorRegistered = false;
            proximity.tracking = false;
        }
        if (proximity.wakeLockHelperEnabled) {
            proximity.wakeLockHelper.setEnabled(false);
            proximity.wakeLockHelperEnabled = false;
        }
        if (proximity.displayListener != null) {
            proximity.displayListener.displayManager.unregisterDisplayListener(proximity.displayListener);
        }
        proximity.releaseWakeLock(0);
        ReceiverUtil.unregisterReceiver(context, wiredHeadsetReceiver);
        bluetoothManager.stop();
        if (volumeLogger.timer != null) {
            volumeLogger.timer.cancel();
            volumeLogger.timer = null;
        }
        // Puts back the speakerphone, mute and mode values saved before the call.
        audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        audioManager.setMicrophoneMute(savedMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        if (audioFocusListener != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
            audioFocusListener = null;
        }
        // Clearing the set makes the first update of the next call count as a device change and
        // notify its listener.
        availableDevices.clear();
        state = State.UNINITIALIZED;
        // The listener is dropped, so a later call must set it again.
        listener = null;
    }

    public static final class FocusChangeListener implements AudioManager.OnAudioFocusChangeListener {
        private final AudioDeviceManager manager;

        public FocusChangeListener(AudioDeviceManager manager) {
            this.manager = manager;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Focus changes are only logged; nothing in the route reacts to them.
            Trace.logInfo(TAG, "audio focus change " + focusChange + ", state " + manager.state);
        }
    }

    /** Logs the stream volumes while a call runs. */
    public static final class VolumeLogger {
        /**
         * stop cancels the timer and sets it to null; it is null while no logging runs.
         */
        public Timer timer;
        public final AudioManager audioManager;

        VolumeLogger(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        public final class LogVolumeTask extends TimerTask {
            private final int maxRingVolume;
            private final int maxVoiceCallVolume;
            private final int maxMusicVolume;

            public LogVolumeTask(int maxRingVolume, int maxVoiceCallVolume, int maxMusicVolume) {
                this.maxRingVolume = maxRingVolume;
                this.maxVoiceCallVolume = maxVoiceCallVolume;
                this.maxMusicVolume = maxMusicVolume;
            }

            @Override
            public void run() {
                // Logs the current and maximum volume of the ring, voice call and music streams
                // each time the timer runs it.
                Trace.logInfo(TAG, "volume [ring " + audioManager.getStreamVolume(AudioManager.STREAM_RING) + "/" + maxRingVolume
                        + ", voice call " + audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) + "/" + maxVoiceCallVolume
                        + ", music " + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + "/" + maxMusicVolume + "]");
            }
        }
    }
}
