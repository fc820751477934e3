/*
 * Drives a native network session through a Netlib handle: init creates the handle, login and
 * logout open and close the session, and dispose frees the handle once logged out. Each public
 * command holds lock and checks the initialized, loggedIn and loggingOut flags, which some native
 * callbacks also update. Most callbacks pass their data to the listener in a Runnable posted
 * through postWithRetry, while incoming audio and video frames reach the listener directly and
 * four callbacks do nothing. Disposing while logged in sends a logout and starts a helper thread
 * that retries dispose until the logout finishes or a time limit passes.
 */
package com.netease.nrtc.net;

import android.os.Handler;
import android.os.HandlerThread;

import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.thread.HandlerUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class NetEngine implements net_callback {
    private static final String TAG = "NetEngine";

    /**
     * True while netlib.handle holds a live native instance; init sets it only for a nonzero
     * handle, and dispose clears it after freeing the handle.
     */
    public volatile boolean initialized = false;
    /**
     * Set by login when the native login returns 0; cleared by cb_login on a failed auth, by
     * cb_logout_finish_callback, or by the dispose timeout, and those writes happen without
     * holding lock.
     */
    public AtomicBoolean loggedIn = new AtomicBoolean(false);
    /**
     * True from the moment logout sends the native logout until the next init or login; it keeps
     * logout from sending twice and makes relogin refuse.
     */
    private AtomicBoolean loggingOut = new AtomicBoolean(false);
    public Netlib netlib = new Netlib();
    private NetEngineListener listener;
    /**
     * Every public command holds this, so native calls on the handle never overlap with init or
     * dispose; the native callbacks do not take it.
     */
    private final Object lock = new Object();


    /**
     * Posts r to the handler from HandlerUtils.getHandler() and, if Handler.post returns false
     * because the queue did not accept it, tries exactly once more; returns whether either attempt
     * queued it.
     */
    private static boolean postWithRetry(Runnable r) {
        boolean ret = HandlerUtils.getHandler().post(r);
        if(!ret) {
            ret = HandlerUtils.getHandler().post(r);
        }
        return ret;
    }

    public NetEngine(NetEngineListener listener) {
        this.listener = listener;
    }

    /**
     * Creates the native instance only if none exists, resetting both login flags first, and
     * returns whether one now exists; a repeat call just logs and returns true. Trace.acquire here
     * pairs with Trace.release in dispose or in the failure branch below.
     */
    public final boolean init() {
        synchronized (lock) {
            if (!initialized) {
                Trace.acquire();
                loggedIn.set(false);
                loggingOut.set(false);
                // A nonzero handle means the native instance was created; 0 is treated as failure.
                netlib.handle = netlib.create(this, new rtc_parameter(), new auth_result());
                initialized = netlib.handle != 0;
                Trace.logInfo(TAG, "net engine init -> " + initialized);
                // Balances the acquire above, because dispose never reaches its release for an
                // engine that failed to initialize.
                if (!initialized) {
                    Trace.release();
                }
            } else {
                Trace.logInfo(TAG, "net engine is already init!");
            }
            return initialized;
        }
    }

    public final void setVoipMode(int mode) {
        synchronized (lock) {
            if (initialized) {
                Trace.logInfo(TAG, "set rtc mode " + mode);
                netlib.setMode(netlib.handle, mode);
            } else {
                Trace.logWarn(TAG, "set rtc mode warning");
            }
        }
    }

    /**
     * Never returns null: the stats stay all zero unless logged in and netstat returns 0, in which
     * case result holds rtt, audio loss rate and video loss rate in that order.
     */
    public final NetStats2 getStats() {
        synchronized (lock) {
            NetStats2 ret = new NetStats2();
            if (loggedIn.get()) {
                int[] result = new int[3];
                if (netlib.netstat(netlib.handle, result) == 0) {
                    ret.rtt = result[0];
                    ret.audioLostRate = result[1];
                    ret.videoLostRate = result[2];
                }
            }
            return ret;
        }
    }

    /**
     * Like getStats, returns a fresh SessionInfo whose strings stay empty unless logged in and the
     * native query returns 0; it then takes the id from result[0] and the data from result[1].
     */
    public final SessionInfo getSessionInfo() {
        synchronized (lock) {
            SessionInfo ret = new SessionInfo();
            if (loggedIn.get()) {
                String[] result = new String[2];
                if (netlib.sessionInfo(netlib.handle, result) == 0) {
                    ret.sessionId = result[0];
                    ret.sessionData = result[1];
                }
            }
            return ret;
        }
    }

    /**
     * Returns true once the native instance is gone. While logged in it cannot free the handle
     * yet, so it sends a logout and returns false; the helper thread then calls dispose every 50
     * ms, so if the logout finishes at 130 ms the call at 150 ms frees the handle and the 2000 ms
     * path never runs.
     */
    public final boolean dispose() {
        synchronized (lock) {
            if (initialized) {
                if (loggedIn.get()) {
                    // retry dispose until logout has finished, force it after a timeout
                    if (disposeHandler == null) {
                        Trace.logInfo(TAG, "net engine dispose checker start");
                        // Only one helper thread at a time: while disposeHandler is non-null,
                        // further dispose calls, including the retries below, skip this block and
                        // only resend the logout, which logout ignores while loggingOut is set.
                        HandlerThread ht = new HandlerThread("nrtc_check");
                        ht.start();
                        disposeHandler = new Handler(ht.getLooper());
                        disposeHandler.postDelayed(new Runnable() {
                            public void run() {
                                // Runs on the helper thread and takes lock again through dispose;
                                // on success, quitting the looper drops the still-queued timeout
                                // runnable and ends the thread.
                                boolean disposed = dispose();
                                if (!disposed) {
                                    disposeHandler.postDelayed(this, 50);
                                } else {
                                    disposeHandler.getLooper().quit();
                                    disposeHandler = null;
                                }
                            }
                        }, 50);
                        // Forced path after 2000 ms: clearing loggedIn lets the nested dispose
                        // free the handle even though no logout finish arrived.
                        disposeHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Trace.logWarn(TAG, "net dispose timeout!");
                                loggedIn.set(false);
                                dispose();
                                disposeHandler.getLooper().quit();
                                disposeHandler = null;
                            }
                        }, 2000);
                    }
                    // With an empty voice summary. It does nothing if a logout is already in
                    // progress.
                    logout(0, 0, 0);
                } else {
                    // Not logged in, so the handle can be freed; resetting it to 0 and clearing
                    // initialized lets a later init create a new instance.
                    int err = netlib.dispose(netlib.handle);
                    netlib.handle = 0;
                    Trace.logInfo(TAG, "dispose retsult " + err);
                    Trace.release();
                    initialized = false;
                }
            } else {
                Trace.logWarn(TAG, "dispose warning, not inited!");
            }
            return !initialized;
        }
    }

    /**
     * Sends the native login only when initialized and not yet logged in, and returns loggedIn:
     * true after an earlier login, otherwise whether the native call returned 0. cb_login may
     * clear loggedIn later if authentication fails.
     */
    public final boolean login(net_config param) {
        synchronized (lock) {
            if (initialized) {
                if (loggedIn.get()) {
                    Trace.logWarn(TAG, "login warning, already logined!");
                } else {
                    int err = netlib.login(netlib.handle, param);
                    for (String log : param.toLog()) {
                        Trace.logInfo(TAG, log);
                    }
                    Trace.logInfo(TAG, "login -> " + err);
                    // A new login starts a new session, so an earlier logout no longer blocks
                    // relogin or logout.
                    loggingOut.set(false);
                    loggedIn.set(err == 0);
                }
            } else {
                Trace.logError(TAG, "login error, not initialized!");
            }
            return loggedIn.get();
        }
    }

    /**
     * Returns false before init, when logged out, or once a logout is under way; otherwise true
     * when the native relogin returns 0.
     */
    public final boolean relogin() {
        synchronized (lock) {
            if (initialized && loggedIn.get() && !loggingOut.get()) {
                    int err = netlib.relogin(netlib.handle);
                    Trace.logInfo(TAG, "relogin -> " + err);
                    return err == 0;
            } else {
                return false;
            }
        }
    }

    public final boolean setLiveUrl(String url) {
        synchronized (lock) {
            if (initialized) {
                return netlib.setLiveUrl(netlib.handle, url) == 0;
            } else {
                Trace.logError(TAG, "set live url error, not initialized!");
            }
            return false;
        }
    }

    /**
     * Sends the native logout at most once per login, and repeat calls while loggingOut is set
     * return silently. loggedIn stays true until cb_logout_finish_callback clears it.
     */
    public final void logout(int freezeRate, int gapCount, int outOfDateCount) {
        synchronized (lock) {
            if (initialized) {
                if (loggedIn.get()) {
                    if (!loggingOut.get()) {
                        netlib.logout(netlib.handle, freezeRate, gapCount, outOfDateCount);
                        Trace.logInfo(TAG, "logout -> OK");
                        loggingOut.set(true);
                    }
                } else {
                    Trace.logWarn(TAG, "logout warning, not logined!");
                }
            } else {
                Trace.logWarn(TAG, "logout warning, not initialized!");
            }
        }
    }

    /**
     * Native received byte count, or 0 before init or after dispose; getTxBytes below does the
     * same for sent bytes.
     */
    public final long getRxBytes() {
        synchronized (lock) {
            if (initialized) {
                return netlib.trafficRx(netlib.handle);
            }
            return 0;
        }
    }

    public final long getTxBytes() {
        synchronized (lock) {
            if (initialized) {
                return netlib.trafficTx(netlib.handle);
            }
            return 0;
        }
    }

    /**
     * Returns true whenever initialized, whatever the two native calls return; the first call
     * takes the audio bitrate and rtt bounds, the second the video values.
     */
    public final boolean setBitrateThreshold(int appBitrateLow, int appBitrateHigh, int appRttLow, int appRttHigh, int audioC1BitrateHigh, int videoBitrateNormal, int videoBitrateLow) {
        synchronized (lock) {
            if (initialized) {
                netlib.setAudioRateAndRttThreshold(netlib.handle, appBitrateLow, appBitrateHigh, appRttLow, appRttHigh);
                netlib.setVideoRateThreshold(netlib.handle, videoBitrateLow, audioC1BitrateHigh, videoBitrateNormal);
                return true;
            }
            Trace.logError(TAG, "set bitrate threshold error, not initialized!");
            return false;
        }
    }

    /**
     * Any native result of 0 or above counts as success, unlike setLiveUrl, which needs exactly 0.
     */
    public final boolean setVideoQuality(int quality) {
        synchronized (lock) {
            if (initialized) {
                return netlib.setVideoQuality(netlib.handle, quality) >= 0;
            }
            Trace.logError(TAG, "set video quality error, not initialized!");
            return false;
        }
    }

    /**
     * The native library passes the flattened auth result. A string that does not parse (null
     * authResult) or any code other than 200 clears loggedIn at once on the calling thread, before
     * the listener hears; the listener then receives authResult, which may be null.
     */
    @Override
    public final int cb_login(String result) {
        final auth_result authResult = auth_result.unflatten(result);
        if (authResult == null || authResult.code != 200) {
            loggedIn.set(false);
        }
        if (!postWithRetry(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onLogin(authResult);
                }
            }
        })) {
            Trace.logError(TAG, "cb_login post failed!!");
        }
        return 0;
    }

    @Override
    public final int cb_live(final int ok) {
        if (!postWithRetry(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onLive(ok);
                }
            }
        })) {
            Trace.logError(TAG, "cb_live post failed!!");
        }
        return 0;
    }

    @Override
    public final int cb_connected(String param) {
        final rtc_parameter rTC_parameter = rtc_parameter.unflatten(param);
        if (!postWithRetry(new Runnable() {

            public void run() {
                if (listener != null) {
                    listener.onConnected(rTC_parameter);
                }
            }
        })) {
            Trace.logError(TAG, "cb_connected post failed!!");
        }
        return 0;
    }

    @Override
    public final int cb_user_join(final long userId, String info) {
        final user_info rTC_user_info = user_info.unflatten(info);
        if (!postWithRetry(new Runnable() {

            public void run() {
                if (listener != null) {
                    listener.onUserJoin(userId, rTC_user_info);
                }
            }
        })) {
            Trace.logError(TAG, "cb_user_join post failed!!");
        }
        return 0;
    }

    @Override
    public final int cb_user_leave(final long userId, final int why) {
        if (!postWithRetry(new Runnable() {

            public void run() {
                if (listener != null) {
                    listener.onUserLeave(userId, why);
                }
            }
        })) {
            Trace.logError(TAG, "cb_user_leave post failed!!");
        }
        return 0;
    }

    @Override
    public final int cb_p2p_state(final int type) {
        if (!postWithRetry(new Runnable() {

            public void run() {
                if (listener != null) {
                    listener.onP2pState(type);
                }
            }
        })) {
            Trace.logError(TAG, "cb_p2p_state post failed!!");
        }
        return 0;
    }

    /**
     * Frames go to the listener synchronously on the native calling thread, without posting, so
     * the native side waits until the listener returns.
     */
    @Override
    public final int cb_video_recv(byte[] data, long userId, int timestamp, int len, int encodeInCode) {
        if (listener != null) {
            listener.onVideoRecv(data, userId, timestamp, len);
        }
        return 0;
    }

    @Override
    public final int cb_audio_recv(byte[] data, long userId, int timestamp, int len) {
        if (listener != null) {
            listener.onAudioRecv(data, userId, timestamp, len);
        }
        return 0;
    }

    @Override
    public final int cb_server_disconnected() {
        if (!postWithRetry(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onServerDisconnected();
                }
            }
        })) {
            Trace.logError(TAG, "cb_server_disconnected post failed!!");
        }
        return 0;
    }

    @Override
    public final int cb_peer_disconnected() {
        if (!postWithRetry(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPeerDisconnected();
                }
            }
        })) {
            Trace.logError(TAG, "cb_peer_disconnected post failed!!");
        }
        return 0;
    }

    /**
     * Acknowledged with 0 and not forwarded to the listener.
     */
    @Override
    public final int cb_voice_disrecv_callback() {
        return 0;
    }

    @Override
    public final int cb_mode_change(int state) {
        return 0;
    }

    /**
     * Parses net_stat, a comma-separated key=value list, into NetStats2; for example
     * "rtt=120,audioLostRate=3,videoLostRate=" gives rtt 120, audioLostRate 3 and videoLostRate 0.
     * Unknown keys are kept in the map but ignored, and values must be decimal integers for
     * Integer.parseInt.
     */
    @Override
    public final int cb_netstate_change(final long userId, final int type, final String net_stat) {
        NetStats2 parsed = null;
        if (!StringUtils.isEmpty(net_stat)) {
            String[] fields = net_stat.split(",");
            Map<String, String> map = new HashMap<String, String>();
            for (String f : fields) {
                if (StringUtils.isNotEmpty(f)) {
                    String[] values = f.split("=");
                    // A field like "a=b=c" splits into three parts and is skipped.
                    if (values.length == 2) {
                        map.put(values[0], values[1]);
                    } else if (values.length == 1) {
                        // A key with no value keeps the stat's default of 0.
                        map.put(values[0], "0");
                    }
                }
            }
            // An empty string or one made only of separators leaves parsed null, so the listener
            // receives null stats rather than zeros.
            if (map.size() > 0) {
                parsed = new NetStats2();
                if (map.containsKey("rtt")) {
                    parsed.rtt = Integer.parseInt(map.get("rtt"));
                }
                if (map.containsKey("audioLostRate")) {
                    parsed.audioLostRate = Integer.parseInt(map.get("audioLostRate"));
                }
                if (map.containsKey("videoLostRate")) {
                    parsed.videoLostRate = Integer.parseInt(map.get("videoLostRate"));
                }
            }
        }
        // Copied into a final local because the anonymous Runnable can only capture effectively
        // final variables, and parsed is reassigned above.
        final NetStats2 stats = parsed;
        if (!postWithRetry(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onNetStateChange(userId, type, stats);
                }
            }
        })) {
            Trace.logError(TAG, "cb_netstate_change post failed!!");
        }
        return 0;
    }

    @Override
    public final int cb_audio_key_change(long uid, int keyValue) {
        return 0;
    }

    @Override
    public final int cb_video_key_change(long uid, int keyValue) {
        return 0;
    }

    @Override
    public final int cb_protocal_incompatible(final int localVersion) {
        if (!postWithRetry(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onProtocolIncompatible(localVersion);
                }
            }
        })) {
            Trace.logError(TAG, "cb_protocal_incompatible post failed!!");
        }
        return 0;
    }

    @Override
    public final int cb_other_net_change(final int wifiStrength) {
        if (!postWithRetry(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onOtherNetChange(wifiStrength);
                }
            }
        })) {
            Trace.logError(TAG, "cb_other_net_change post failed!!");
        }
        return 0;
    }

    @Override
    public final int cb_send_frequency_change_callback(final int normal) {
        if (!postWithRetry(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onSendFrequencyChange(normal);
                }
            }
        })) {
            Trace.logError(TAG, "cb_send_frequency_change_callback post failed!!");
        }
        return 0;
    }

    @Override
    public final int cb_video_sendrate_change(final int bitrate) {
        if (!postWithRetry(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoSendRateChange(bitrate);
                }
            }
        })) {
            Trace.logError(TAG, "cb_video_sendrate_change post failed!!");
        }
        return 0;
    }

    /**
     * Clearing loggedIn here, before posting, lets a pending dispose retry free the handle on its
     * next 50 ms pass.
     */
    @Override
    public final int cb_logout_finish_callback() {
        Trace.logInfo(TAG, "logout finish callback");
        loggedIn.set(false);
        if (!postWithRetry(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onLogoutFinished();
                }
            }
        })) {
            Trace.logError(TAG, "cb_logout_finish_callback post failed!!");
        }
        return 0;
    }

    @Override
    public final int cb_app_notify_recv(final byte[] data, final long srcUid) {
        if (!postWithRetry(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAppNotify(data, srcUid);
                }
            }
        })) {
            Trace.logError(TAG, "cb_app_notify_recv post failed!!");
        }
        return 0;
    }

    @Override
    public final int cb_audio_sendrate_change(final int bitrate) {
        if (!postWithRetry(new Runnable() {
            
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAudioSendRateChange(bitrate);
                }
            }
        })) {
            Trace.logError(TAG, "cb_audio_sendrate_change post failed!!");
        }
        return 0;
    }

    /**
     * Receives NetEngine events. onVideoRecv and onAudioRecv run on the native calling thread;
     * every other method runs from a Runnable posted through postWithRetry, and NetEngine discards
     * the int results.
     */
    public interface NetEngineListener {
        void onServerDisconnected();

        void onLogin(auth_result auth);

        void onConnected(rtc_parameter param);

        void onUserJoin(long userId, user_info info);

        void onUserLeave(long userId, int why);

        void onP2pState(int type);

        void onVideoRecv(byte[] data, long userId, int timestamp, int len);

        void onAudioRecv(byte[] data, long userId, int timestamp, int len);

        void onLogoutFinished();

        void onPeerDisconnected();

        void onNetStateChange(long userId, int type, NetStats2 stats);

        void onOtherNetChange(int wifiStrength);

        void onProtocolIncompatible(int localVersion);

        int onSendFrequencyChange(int normal);

        int onVideoSendRateChange(int bitrate);

        int onAudioSendRateChange(int bitrate);

        void onAppNotify(byte[] data, long srcUid);

        void onLive(int ok);
    }

    /**
     * Non-null only while the dispose helper thread runs; dispose sets it under lock, and the
     * helper runnables clear it from the helper thread.
     */
    Handler disposeHandler;
}
