/*
 * Tracks whether a Bluetooth headset is connected, using the State machine, and turns SCO audio
 * routing on and off through the AudioManager. The profile listener and the broadcast receiver
 * both change the state and then call deviceManager.updateAudioDeviceState, so the owning manager
 * can read isHeadsetAvailable again after each change. Both callbacks ignore everything while the
 * state is UNINITIALIZED, and stop() sets that state again. No method here moves the state out of
 * UNINITIALIZED, sets adapter or registers the receiver; its public fields leave that to the
 * caller. startScoAudio acts only from HEADSET_AVAILABLE and stopScoAudio only from the two SCO
 * states, so a repeated call does nothing.
 */
package com.netease.nrtc.voice.device.proximity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.utility.ReceiverUtil;

import java.util.List;

/**
 * Follows the Bluetooth headset profile and routes call audio over SCO when the headset is the
 * selected device. AudioDeviceManager starts it and is told of every change.
 */
public final class BluetoothManager {
    private static final String TAG = "BluetoothManager";

    /**
     * HEADSET_AVAILABLE, SCO_CONNECTING and SCO_CONNECTED count as headset available.
     * UNINITIALIZED makes both callbacks return at once.
     */
    public enum State {
        UNINITIALIZED, HEADSET_UNAVAILABLE, HEADSET_AVAILABLE, SCO_CONNECTING, SCO_CONNECTED
    }

    public final Context context;
    public final AudioManager audioManager;
    public State state = State.UNINITIALIZED;
    public BluetoothHeadset bluetoothHeadset;
    public BluetoothDevice bluetoothDevice;
    /**
     * Counts startScoAudio calls since the last headset connect or SCO audio connect, and both of
     * those reset it to 0. Nothing in this class reads it.
     */
    public int scoConnectionAttempts;
    /**
     * Only stop() uses it, to close the headset proxy. If it is left null, stop() skips the close
     * and only clears the fields.
     */
    public BluetoothAdapter adapter;
    private final AudioDeviceManager deviceManager;

    /**
     * Takes the headset profile proxy. A proxy for any other profile is ignored.
     */
    public final BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile != BluetoothProfile.HEADSET || state == State.UNINITIALIZED) {
                return;
            }
            // The cast relies on the HEADSET check above. The proxy must be stored before
            // updateDevice, which reads the connected devices from it.
            bluetoothHeadset = (BluetoothHeadset) proxy;
            updateDevice();
            deviceManager.updateAudioDeviceState();
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile != BluetoothProfile.HEADSET || state == State.UNINITIALIZED) {
                return;
            }
            // SCO is stopped while the state still says SCO. That sets HEADSET_AVAILABLE, and the
            // lines below override it with HEADSET_UNAVAILABLE.
            stopScoAudio();
            bluetoothHeadset = null;
            bluetoothDevice = null;
            state = State.HEADSET_UNAVAILABLE;
            deviceManager.updateAudioDeviceState();
        }
    };

    /**
     * Handles headset connection broadcasts and SCO audio broadcasts. Any other action returns
     * without notifying the device manager.
     */
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (state == State.UNINITIALIZED) {
                return;
            }
            String action = intent.getAction();
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // A missing extra counts as disconnected. CONNECTING and DISCONNECTING are only
                // logged; they still reach the notify at the end, with the state unchanged.
                int connection = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                Trace.logDebug(TAG, "headset connection: " + stateToString(connection));
                if (connection == BluetoothProfile.STATE_CONNECTED) {
                    // A new connection resets the attempt counter. updateDevice then takes the
                    // first connected device and raises only HEADSET_UNAVAILABLE to
                    // HEADSET_AVAILABLE.
                    scoConnectionAttempts = 0;
                    updateDevice();
                } else if (connection == BluetoothProfile.STATE_DISCONNECTED) {
                    // stopScoAudio acts only in SCO states, so it has to run before the state is
                    // forced to HEADSET_UNAVAILABLE.
                    stopScoAudio();
                    bluetoothDevice = null;
                    state = State.HEADSET_UNAVAILABLE;
                }
            } else if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action)) {
                int audio = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                // Audio connected sets SCO_CONNECTED from any state except UNINITIALIZED, which
                // returned earlier.
                if (audio == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                    state = State.SCO_CONNECTED;
                    scoConnectionAttempts = 0;
                } else if (audio == BluetoothHeadset.STATE_AUDIO_DISCONNECTED && state == State.SCO_CONNECTED) {
                    state = State.HEADSET_AVAILABLE;
                }
            } else {
                return;
            }
            // Reached for both handled actions, even when the state did not change.
            deviceManager.updateAudioDeviceState();
        }
    };

    BluetoothManager(Context context, AudioManager audioManager, AudioDeviceManager deviceManager) {
        this.context = context;
        this.audioManager = audioManager;
        this.deviceManager = deviceManager;
    }

    /**
     * False for UNINITIALIZED and HEADSET_UNAVAILABLE, and true for the other three states.
     */
    public boolean isHeadsetAvailable() {
        return state == State.HEADSET_AVAILABLE || state == State.SCO_CONNECTING || state == State.SCO_CONNECTED;
    }

    /**
     * A null proxy, a SecurityException or an empty device list all give HEADSET_UNAVAILABLE with
     * no device. Otherwise the first connected device is kept, HEADSET_UNAVAILABLE becomes
     * HEADSET_AVAILABLE, and any SCO state is left as it is.
     */
    private void updateDevice() {
        List<BluetoothDevice> devices = null;
        try {
            // Listing connected devices can throw SecurityException when the Bluetooth permission
            // is not granted. In that case devices stays null.
            devices = bluetoothHeadset == null ? null : bluetoothHeadset.getConnectedDevices();
        } catch (SecurityException e) {
            Trace.logError(TAG, "cannot list connected headsets: " + e.getMessage());
        }
        if (devices == null || devices.isEmpty()) {
            bluetoothDevice = null;
            state = State.HEADSET_UNAVAILABLE;
        } else {
            bluetoothDevice = devices.get(0);
            if (state == State.HEADSET_UNAVAILABLE) {
                state = State.HEADSET_AVAILABLE;
            }
        }
        Trace.logDebug(TAG, "device updated: BT state=" + state);
    }

    /** Routes audio to the headset over SCO, once it is available. */
    public void startScoAudio() {
        // Acting only from HEADSET_AVAILABLE means a second call while connecting or connected
        // does nothing and does not raise the counter again.
        if (state != State.HEADSET_AVAILABLE) {
            return;
        }
        // The state stays SCO_CONNECTING until the receiver sees STATE_AUDIO_CONNECTED.
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        scoConnectionAttempts++;
        state = State.SCO_CONNECTING;
    }

    public void stopScoAudio() {
        if (state != State.SCO_CONNECTING && state != State.SCO_CONNECTED) {
            return;
        }
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        // Goes back to HEADSET_AVAILABLE. Callers that have lost the headset then set
        // HEADSET_UNAVAILABLE themselves.
        state = State.HEADSET_AVAILABLE;
    }

    /** Undoes the start that AudioDeviceManager's owner performs; calling it twice does nothing. */
    public void stop() {
        // The method ends by setting UNINITIALIZED, so this early return is what makes a second
        // stop do nothing.
        if (state == State.UNINITIALIZED) {
            return;
        }
        stopScoAudio();
        ReceiverUtil.unregisterReceiver(context, receiver);
        // Closing the proxy needs both the adapter and the proxy. If either is null, only the
        // fields are cleared.
        if (adapter != null && bluetoothHeadset != null) {
            adapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
        }
        bluetoothHeadset = null;
        bluetoothDevice = null;
        state = State.UNINITIALIZED;
        Trace.logDebug(TAG, "stopped");
    }

    /**
     * Reading the name or the address can throw SecurityException without Bluetooth permission.
     * Then only the exception message is logged.
     */
    public static void logBluetoothAdapterInfo(BluetoothAdapter adapter) {
        try {
            Trace.logDebug(TAG, "BluetoothAdapter: enabled=" + adapter.isEnabled() + ", state="
                    + adapter.getState() + ", name=" + adapter.getName() + ", address=" + adapter.getAddress());
        } catch (SecurityException e) {
            Trace.logDebug(TAG, "BluetoothAdapter: " + e.getMessage());
        }
    }

    /**
     * Turns BluetoothProfile connection states into text for the log. Any other value gives
     * INVALID.
     */
    public static String stateToString(int state) {
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED:
                return "DISCONNECTED";
            case BluetoothProfile.STATE_CONNECTING:
                return "CONNECTING";
            case BluetoothProfile.STATE_CONNECTED:
                return "CONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "DISCONNECTING";
            default:
                return "INVALID";
        }
    }
}
