/*
 * Exchanges small JSON control messages with peers and tracks each peer's mute, camera and mode
 * state. The synchronized public methods only check the started flag and queue work on one
 * single-thread executor, where serialCounter, syncStates and the timer are used. send builds a
 * message and transmit encodes it for the Listener; types with a timeout schedule a
 * TimeoutTimerTask that retransmits until retries run out or every target has acked. onMessage
 * decodes input, acks it, and applies sync updates only when their serial is newer than the last
 * one seen for that field, notifying the Listener on real changes. start must come first: send and
 * onMessage return -1 before it.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.base.Trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

public final class Signalling {

    /**
     * Guarded by this object's monitor; it records whether start's setup was queued, not whether
     * it has already run.
     */
    private boolean started = false;
    /**
     * Incremented only inside executor tasks, so serials start at 0 and rise with each message
     * this instance creates.
     */
    long serialCounter = 0L;

    Listener listener;

    Timer timer;
    /**
     * Retransmission timers keyed by message serial; an entry leaves on timeout or once every
     * target has acked.
     */
    ConcurrentHashMap<Long, TimeoutTimerTask> pendingTimers = new ConcurrentHashMap<>();
    /**
     * Last known state per peer uid; a plain HashMap suffices because only executor tasks touch
     * it.
     */
    Map<Long, SyncState> syncStates = new HashMap<>();

    /**
     * The single thread runs queued tasks one at a time in submission order, so start's setup
     * precedes later sends and received messages are applied in arrival order.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {

        @Override
        public final Thread newThread(Runnable r) {
            return new Thread(r, "nrtc_signalling");
        }
    });

    final class TimeoutTimerTask extends TimerTask {

        SignallingMessage command;

        TimeoutTimerTask(SignallingMessage msg) {
            command = msg;
        }

        @Override
        public final void run() {
            final Signalling self = Signalling.this;
            final SignallingMessage message = command;
            // The timer thread only hands off to the executor, so retry bookkeeping cannot
            // interleave with ack handling in onMessage.
            self.executor.execute(new Runnable() {

                @Override
                public final void run() {
                    // Removing first means a message already fully acked is neither retried nor
                    // logged. Each retry re-enters transmit, which schedules a new task under the
                    // same serial, so SYNC_AUDIO_MUTE is sent at most 1 + 5 times, 300 ms apart.
                    TimeoutTimerTask task = self.pendingTimers.remove(message.serial);
                    if (task != null) {
                        if (task.command.retry > 0) {
                            task.command.retry--;
                            self.transmit(message);
                        } else {
                            Trace.logInfo("RtcSignalling", "timeout -> { c:" + message.type
                                    + ", s:" + message.serial
                                    + ", u:" + (
                                    message.broadcast ? 0L : message.targets.get(0))
                                    + " }");
                        }
                    }
                }
            });
        }
    }

    /**
     * Receives peer state changes and carries outgoing encoded text; a targetId of 0 marks a
     * broadcast.
     */
    public interface Listener {

        void onMuteChanged(long senderId, boolean mute);

        void onCameraChanged(long senderId, boolean on);

        void onModeChanged(long senderId, int mode);

        void onKeyFrameRequested(long userId);

        void sendMessage(String message, long targetId);
    }

    public Signalling(Listener listener) {
        this.listener = listener;
    }

    /**
     * Calling start again has no effect until stop; the timer is created on the executor so any
     * later-queued send finds it.
     */
    public final synchronized void start() {
        Trace.logInfo("RtcSignalling", "start");
        if (!started) {
            executor.execute(new Runnable() {

                @Override
                public final void run() {
                    // A fresh Timer is needed each session because stop cancels the previous one
                    // and a cancelled Timer cannot schedule again.
                    Signalling.this.timer = new Timer("nrtc_signalling_timer");
                    Signalling.this.pendingTimers.clear();
                    Signalling.this.syncStates.clear();
                }
            });
            started = true;
        }
    }

    /**
     * The cleanup is queued after any already-queued work, which therefore still runs. The
     * listener is kept, so the next start serves a new session.
     */
    public final synchronized void stop() {
        Trace.logInfo("RtcSignalling", "shutdown start");
        if (started) {
            executor.execute(new Runnable() {

                @Override
                public final void run() {
                    Signalling.this.timer.cancel();
                    Signalling.this.pendingTimers.clear();
                    Signalling.this.syncStates.clear();
                }
            });
            started = false;
            Trace.logInfo("RtcSignalling", "shutdown done");
        } else {
            Trace.logInfo("RtcSignalling", "shutdown no start");
        }
    }

    /**
     * Returns -1 without queuing for a null type, an empty target list or before start; 0 only
     * means queued. The targets list is kept by reference and ACK handling removes entries from
     * it, so it must be mutable and changes after this call.
     */
    public final synchronized int send(final MessageType type, final SyncState state, final List<Long> targets) {
        if (type == null || targets.size() == 0 || !started)
            return -1;

        executor.execute(new Runnable() {

            @Override
            public final void run() {
                SignallingMessage message = new SignallingMessage();
                // The serial is taken on the executor, so serial order matches the order of send
                // calls.
                message.serial = serialCounter++;
                message.type = type.mTag;
                message.broadcast = type.mBroadcast;
                message.retry = type.mRetry;
                message.targets = targets;
                message.timeout = type.mTimeout;
                message.state = state;
                message.stateful = type.mStateful;
                transmit(message);
            }
        });
        return 0;
    }

    /**
     * uid is the sender; decoding and dispatch happen later on the executor, so 0 only means the
     * message was queued.
     */
    public final synchronized int onMessage(final String raw, final long uid) {
        if (!started)
            return -1;

        executor.execute(new Runnable() {

            @Override
            public final void run() {
                SignallingMessage message = decode(raw);
                if (message.type == MessageType.ACK.mTag) {
                    // Remove the acknowledging peer; stop retrying once every target has acked.
                    TimeoutTimerTask task = pendingTimers.get(message.serial);
                    if (task != null) {
                        SignallingMessage pending = task.command;
                        pending.targets.remove(Long.valueOf(uid));
                        // For one target the first ack cancels retries; the scheduled TimerTask
                        // still fires but finds no map entry and does nothing.
                        if (pending.targets.size() == 0) {
                            pendingTimers.remove(Long.valueOf(message.serial));
                        }
                    }
                    return;
                }
                // Any non-ACK message with a non-negative serial is acked to its sender only, with
                // timeout 0 so the ack itself is never retried.
                if (message.serial >= 0L) {
                    SignallingMessage ack = new SignallingMessage();
                    ack.type = MessageType.ACK.mTag;
                    ack.serial = message.serial;
                    ack.broadcast = false;
                    ack.timeout = 0;
                    ack.retry = 0;
                    ack.stateful = false;
                    ArrayList<Long> targets = new ArrayList<>();
                    targets.add(uid);
                    ack.targets = targets;
                    transmit(ack);
                }
                // Key frame requests carry no state, so they are handled before the state check.
                if (message.type == MessageType.REQ_VIDEO_KEY_FRAME.mTag) {
                    if (listener != null) {
                        listener.onKeyFrameRequested(uid);
                    }
                    return;
                } else if (message.state == null) {
                    // decode leaves the state null when the value object or its field is missing.
                    Trace.logInfo("RtcSignalling", "invalid command ->" + message.type);
                } else if (message.type == MessageType.SYNC_AUDIO_MUTE.mTag) {
                    // A new SyncState has every serial at -1, so the first message with serial 0
                    // or more is accepted and counts as a change.
                    SyncState state = syncStates.get(uid);
                    if (state == null) {
                        state = new SyncState();
                    }
                    // E.g. stored muteSerial 4 with mute false: serial 3 is dropped as stale,
                    // serial 5 with mute true is stored and fires onMuteChanged(uid, true), then
                    // serial 6 with mute true is stored silently.
                    if (message.serial > state.muteSerial) {
                        boolean valueChanged = false;
                        if (state.muteSerial >= 0L) {
                            if (state.muteSerial < 0L || state.mute == message.state.mute)
                                valueChanged = false;
                            else
                                valueChanged = true;
                        } else
                            valueChanged = true;

                        state.muteSerial = message.serial;
                        state.mute = message.state.mute;
                        syncStates.put(uid, state);
                        if (listener != null && valueChanged) {
                            listener.onMuteChanged(uid, state.mute);
                        }
                        return;
                    }
                } else if (message.type == MessageType.SYNC_VIDEO_CAMERA.mTag) {
                    SyncState state = syncStates.get(uid);
                    if (state == null) {
                        state = new SyncState();
                    }
                    // Same rule as mute, tracked with its own serial, so a camera update never
                    // blocks a newer mute or mode update.
                    if (message.serial > state.cameraSerial) {
                        boolean valueChanged = false;
                        if (state.cameraSerial >= 0L) {
                            if (state.cameraSerial < 0L || state.camera == message.state.camera)
                                valueChanged = false;
                            else
                                valueChanged = true;
                        } else
                            valueChanged = true;

                        state.cameraSerial = message.serial;
                        state.camera = message.state.camera;
                        syncStates.put(uid, state);
                        if (listener != null && valueChanged) {
                            listener.onCameraChanged(uid, state.camera);
                        }
                        return;
                    }
                } else if (message.type == MessageType.SYNC_MODE.mTag) {
                    SyncState state = syncStates.get(uid);
                    if (state == null) {
                        state = new SyncState();
                    }
                    if (message.serial > state.modeSerial) {
                        boolean valueChanged = false;
                        if (state.modeSerial >= 0L) {
                            if (state.modeSerial < 0L || state.mode.equals(message.state.mode))
                                valueChanged = false;
                            else
                                valueChanged = true;
                        } else {
                            valueChanged = true;
                        }

                        state.modeSerial = message.serial;
                        state.mode = message.state.mode;
                        syncStates.put(uid, state);
                        if (listener != null && valueChanged) {
                            listener.onModeChanged(uid, state.mode);
                        }
                        return;
                    }
                } else if (message.type == MessageType.SYNC_ALL_STATUS.mTag) {
                    // Each field present in the message is checked against its own serial, so one
                    // message can fire up to three callbacks, in mode, camera, mute order.
                    SyncState state = syncStates.get(uid);
                    if (state == null) {
                        state = new SyncState();
                    }
                    if (message.state.mode != null && message.serial > state.modeSerial) {
                        boolean valueChanged = false;
                        if (state.modeSerial >= 0L) {
                            if (state.modeSerial < 0L || state.mode.equals(message.state.mode))
                                valueChanged = false;
                            else
                                valueChanged = true;
                        } else {
                            valueChanged = true;
                        }
                        state.modeSerial = message.serial;
                        state.mode = message.state.mode;
                        if (listener != null && valueChanged) {
                            listener.onModeChanged(uid, state.mode);
                        }
                    }
                    if (message.state.camera != null && message.serial > state.cameraSerial) {
                        boolean valueChanged = false;
                        if (state.cameraSerial >= 0L) {
                            if (state.cameraSerial < 0L || state.camera.equals(message.state.camera))
                                valueChanged = false;
                            else
                                valueChanged = true;
                        } else {
                            valueChanged = true;
                        }
                        state.cameraSerial = message.serial;
                        state.camera = message.state.camera;
                        if (listener != null && valueChanged) {
                            listener.onCameraChanged(uid, state.camera);
                        }
                    }
                    if (message.state.mute != null && message.serial > state.muteSerial) {
                        boolean valueChanged = false;
                        if (state.muteSerial >= 0L) {
                            if (state.muteSerial < 0L || state.mute.equals(message.state.mute))
                                valueChanged = false;
                            else
                                valueChanged = true;
                        } else {
                            valueChanged = true;
                        }
                        state.muteSerial = message.serial;
                        state.mute = message.state.mute;
                        if (listener != null && valueChanged) {
                            listener.onMuteChanged(uid, state.mute);
                        }
                    }
                    // Stored even when no field was accepted, so a first all-status message always
                    // creates an entry for the peer.
                    syncStates.put(uid, state);
                } else {
                    Trace.logInfo("RtcSignalling", "unsupported command ->" + message.type);
                }
            }
        });
        return 0;
    }

    /**
     * Ignored when not started; otherwise it drops the peer's record, so its next sync message of
     * any non-negative serial counts as a change.
     */
    final synchronized void removeUser(final long uid) {
        if (started) {
            executor.execute(new Runnable() {

                @Override
                public final void run() {
                    syncStates.remove(uid);
                }
            });
        }
    }

    /**
     * Unicast messages go to the first remaining target, and since acks remove targets, a retry
     * goes to the next unacknowledged one.
     */
    final void transmit(SignallingMessage message) {
        if (listener != null) {
            String binary = encode(message);
            listener.sendMessage(binary, message.broadcast ? 0L : message.targets.get(0));
        }
        // ACKs and key frame requests have timeout 0, so they are sent once and no timer is kept.
        if (message.timeout > 0) {
            try {
                TimeoutTimerTask task = new TimeoutTimerTask(message);
                // Scheduling throws if the timer was cancelled by stop; that is caught and the
                // message is not retried.
                timer.schedule(task, task.command.timeout);
                pendingTimers.put(message.serial, task);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds an object whose c is the type tag and whose v holds the serial plus only the fields
     * that type carries; e.g. SYNC_AUDIO_MUTE with serial 7 and mute true gives c 2 and v with
     * serial 7 and mute true. Returns null if building fails.
     */
    private static String encode(SignallingMessage message) {
        try {
            JSONObject root = new JSONObject();
            root.put("c", message.type);
            JSONObject v = new JSONObject();
            v.put("serial", message.serial);
            if (message.type == MessageType.SYNC_AUDIO_MUTE.mTag) {
                v.put("mute", message.state.mute);
            }
            if (message.type == MessageType.SYNC_VIDEO_CAMERA.mTag) {
                v.put("camera", message.state.camera);
            }
            if (message.type == MessageType.SYNC_MODE.mTag) {
                v.put("mode", message.state.mode);
            }
            if (message.type == MessageType.SYNC_ALL_STATUS.mTag) {
                if (message.state.mute != null) {
                    v.put("mute", message.state.mute);
                }
                if (message.state.camera != null) {
                    v.put("camera", message.state.camera);
                }
                if (message.state.mode != null) {
                    v.put("mode", message.state.mode);
                }
                if (message.state.record != null) {
                    v.put("record", message.state.record);
                }
            }
            root.put("v", v);
            return root.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Never returns null: text that cannot be parsed or lacks c leaves type 0, serial 0 and state
     * null, which onMessage acks and then logs as invalid. SYNC_ALL_STATUS tolerates each missing
     * field, leaving it null.
     */
    static SignallingMessage decode(String raw) {
        SignallingMessage message = new Signalling.SignallingMessage();
        try {
            JSONObject root = new JSONObject(raw);
            int type = root.getInt("c");
            message.type = type;
            if (!root.isNull("v")) {
                JSONObject v = root.getJSONObject("v");
                SyncState state = new SyncState();
                long serial = 0L;
                if (!v.isNull("serial")) {
                    serial = v.getLong("serial");
                }
                if (type == MessageType.SYNC_AUDIO_MUTE.mTag) {
                    state.mute = v.getBoolean("mute");
                }
                if (type == MessageType.SYNC_VIDEO_CAMERA.mTag) {
                    state.camera = v.getBoolean("camera");
                }
                if (type == MessageType.SYNC_MODE.mTag) {
                    state.mode = v.getInt("mode");
                }
                if (type == MessageType.SYNC_ALL_STATUS.mTag) {
                    try {
                        state.mute = v.getBoolean("mute");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        state.camera = v.getBoolean("camera");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        state.mode = v.getInt("mode");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        state.record = v.getBoolean("record");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                message.serial = serial;
                message.state = state;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    static final class SignallingMessage {

        long serial;
        int type;
        /**
         * Delay in milliseconds before a retransmission check; 0 means no timer.
         */
        int timeout;
        /**
         * Retransmissions left, decremented on each timeout.
         */
        int retry;
        List<Long> targets;
        boolean broadcast;
        boolean stateful;
        SyncState state;
    }

    /**
     * Serves both as a message payload, where a null boxed field means absent, and as the stored
     * per-peer record, where a serial of -1 means no value seen yet.
     */
    static final class SyncState {

        Integer mode;
        Boolean mute;
        Boolean camera;
        Boolean record;
        long muteSerial = -1L;
        long cameraSerial = -1L;
        long modeSerial = -1L;
        long allStatusSerial = -1L;

        SyncState(boolean mu, boolean cm, int md) {
            mode = md;
            mute = mu;
            camera = cm;
            record = false;
        }

        SyncState() {
        }
    }

    /**
     * Arguments are tag, timeout in ms, retry count, broadcast and stateful; the tag is the c
     * value on the wire, e.g. SYNC_VIDEO_CAMERA is broadcast under tag 3 and retried up to 10
     * times, 300 ms apart.
     */
    public enum MessageType {
        REQ_VIDEO_KEY_FRAME(1, 0, 0, false, false),

        SYNC_AUDIO_MUTE(2, 300, 5, true, true),

        SYNC_VIDEO_CAMERA(3, 300, 10, true, true),

        SYNC_MODE(4, 300, 10, true, true),

        SYNC_ALL_STATUS(10, 300, 10, false, true),

        ACK(100, 0, 0, false, false);

        public int mTag;
        public int mTimeout;
        public int mRetry;
        public boolean mBroadcast;
        public boolean mStateful;

        MessageType(int tag, int timeout, int retry, boolean broadcast, boolean stateful) {
            mTag = tag;
            mTimeout = timeout;
            mRetry = retry;
            mBroadcast = broadcast;
            mStateful = stateful;
        }
    }
}
