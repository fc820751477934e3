/*
 * Implements the RTC engine. It owns the network, voice, video and recorder engines, runs a
 * join/leave state machine, and turns callbacks from those engines into IRtcEventHandler events
 * posted on the main looper. joinChannel moves the state counter from 1 to 2 to 3, and
 * leaveChannel moves it from 3 to 4 to 1; most callbacks do nothing unless it reads 3. onConnected
 * turns a successful login into a call: it registers the local user, starts audio routing and
 * sending, and replays users who were announced early. After that, onUserJoin and onUserLeave
 * create and tear down per-user voice and video channels. Settings go through setParameters, which
 * validates every key before applyParameter applies any; statistics live in 90-slot sample windows
 * and per-user maps guarded by statsLock, and collectPeriodicStats turns them into rates.
 */
package com.netease.nrtc.engine.impl;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.Display;
import android.view.WindowManager;

import com.netease.nrtc.base.NativeLibLoader;
import com.netease.nrtc.base.PermissionUtils;
import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.annotation.Privilege;
import com.netease.nrtc.base.device.DeviceUtils;
import com.netease.nrtc.base.thread.HandlerUtils;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcDeviceEvent;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.engine.rawapi.VideoRxStatistics;
import com.netease.nrtc.engine.rawapi.VoiceRxStatistics;
import com.netease.nrtc.engine.rawapi.VoiceTxStatistics;
import com.netease.nrtc.monitor.AudioSampleWindow;
import com.netease.nrtc.monitor.AudioSendSampleWindow;
import com.netease.nrtc.monitor.CpuMonitor;
import com.netease.nrtc.monitor.CpuSampleTask;
import com.netease.nrtc.monitor.ProcessInfo;
import com.netease.nrtc.monitor.StatsBundle;
import com.netease.nrtc.monitor.StatsData;
import com.netease.nrtc.monitor.UidStats;
import com.netease.nrtc.monitor.VideoSampleWindow;
import com.netease.nrtc.monitor.VideoSendSampleWindow;
import com.netease.nrtc.net.NetEngine;
import com.netease.nrtc.net.NetStats2;
import com.netease.nrtc.net.Netlib;
import com.netease.nrtc.net.SessionInfo;
import com.netease.nrtc.net.auth_result;
import com.netease.nrtc.net.net_config;
import com.netease.nrtc.net.rtc_parameter;
import com.netease.nrtc.net.user_info;
import com.netease.nrtc.rec.Recorder;
import com.netease.nrtc.rec.impl.RecEngine;
import com.netease.nrtc.sdk.common.AudioFrame;
import com.netease.nrtc.sdk.common.IVideoCapturer;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.utility.AppUtils;
import com.netease.nrtc.utility.LocalConfig;
import com.netease.nrtc.utility.MonsterCodecs;
import com.netease.nrtc.utility.NativeVersion;
import com.netease.nrtc.utility.OrientationListener;
import com.netease.nrtc.utility.ReceiverUtil;
import com.netease.nrtc.utility.ThreadManager;
import com.netease.nrtc.utility.device.ApiLevelChecker;
import com.netease.nrtc.utility.bitrate.BitrateController;
import com.netease.nrtc.utility.bitrate.BitrateRange;
import com.netease.nrtc.utility.display.DisplayUtils;
import com.netease.nrtc.utility.network.NetworkMonitor;
import com.netease.nrtc.utility.network.NetworkObserver;
import com.netease.nrtc.video.ReceiverManager;
import com.netease.nrtc.video.codec.VideoCodecHelper;
import com.netease.nrtc.video.config.AspectRatioTable;
import com.netease.nrtc.video.config.EncodingPolicy;
import com.netease.nrtc.video.config.EngineCallback;
import com.netease.nrtc.video.config.ResolutionTable;
import com.netease.nrtc.video.config.VideoEngine2;
import com.netease.nrtc.video.config.VideoFormat;
import com.netease.nrtc.video.receiver.VideoSession;
import com.netease.nrtc.video.render.IVideoRender;
import com.netease.nrtc.voice.AudioCallback;
import com.netease.nrtc.voice.VoiceEngine;
import com.netease.nrtc.voice.VoiceEngineNative;
import com.netease.nrtc.voice.codec.CodecG711Inst;
import com.netease.nrtc.voice.codec.CodecInst;
import com.netease.nrtc.voice.codec.CodecOpusInst;
import com.netease.nrtc.voice.codec.DefaultCodecInst;
import com.netease.nrtc.voice.device.AudioEffects;
import com.netease.nrtc.voice.device.proximity.AudioDeviceManager;
import com.netease.nrtc.voice.device.proximity.BluetoothManager;
import com.netease.nrtc.voice.device.proximity.CallProximityManager;
import com.netease.nrtc.voice.payload.PayloadTypes;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Callbacks arrive here from NetEngine, the voice and video engines, Signalling, the recorder,
 * BitrateController, NetworkMonitor and AudioDeviceManager. Methods that change channel or user
 * state are synchronized on the engine. The packet and frame paths (onVideoRecv, onAudioRecv,
 * onLocalFrame, onRemoteFrame) are not synchronized: they check inChannel or netEngine and use
 * their own locks.
 */
public final class RtcEngineImpl extends IRtcEngine
implements Signalling.Listener, FrameSink, NetEngine.NetEngineListener, Recorder.RecorderCallback,
Recorder.RecordingControl, BitrateController.ChangeListener, NetworkObserver, EngineCallback, AudioCallback,
AudioDeviceManager.AudioDeviceListener {
    /**
     * Checked to be non-empty in the constructor, which also hands it to the StatsBundle.
     */
    private final String appKey;

    /**
     * Cleared by dispose. Each EventTask copies this reference when it is constructed, so only
     * tasks created after dispose see null and deliver nothing.
     */
    IRtcEventHandler eventHandler;
    /**
     * Carries mute, camera, mode and key-frame messages to other users. It is started on a
     * successful join and stopped on leave; dispose shuts down its executor and drops the
     * reference.
     */
    private Signalling syncNotifier = null;
    /**
     * Stored by joinChannel only after every field has passed validation. Many callbacks read
     * config.userId without a null check, so they expect a join to have happened first.
     */
    RtcConfig config;

    /**
     * Main-looper handler on which postEvent and postSyncEvent deliver every IRtcEventHandler call
     * except onLive.
     */
    Handler callbackHandler;
    NetEngine netEngine;
    VoiceEngine voiceEngine;
    private AudioDeviceManager audioDeviceManager;

    private Recorder recEngine;
    VideoEngine2 videoEngine;

    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;

    /**
     * Session state: 1 idle, 2 inside joinChannel, 3 running (logged as "status not running" when
     * it differs), 4 during leaveChannel teardown. Only joinChannel's compareAndSet(1, 2) and
     * leaveChannel's compareAndSet(3, 4) begin a transition, so a second join or leave returns -1
     * instead of running twice.
     */
    private AtomicInteger state = new AtomicInteger(1);
    /**
     * onLogin consumes this flag and reconnectPending with compareAndSet(true, false), so each
     * login reply counts at most once.
     */
    private AtomicBoolean joinPending = new AtomicBoolean(false);
    /**
     * Holds the result of NetEngine.relogin() from refreshReconnectFlag. leaveChannel clears it.
     */
    private AtomicBoolean reconnectPending = new AtomicBoolean(false);

    /**
     * True from onConnected until leaveChannel. State 3 is already set while login is still
     * pending, so the frame, mute, sync and video-switch paths test this flag instead of the
     * state.
     */
    boolean inChannel;
    private OrientationListener orientationListener;
    /**
     * Last rotation in degrees sent to the video engine. It starts at -1, which no computed
     * rotation (0 to 359) can equal, so the first sensor reading always counts as a change.
     */
    private int deviceRotation = -1;
    private boolean videoEnabled = false;
    /**
     * True when onP2pState last reported 4. refreshNetStats copies it into the statistics.
     */
    private boolean p2pConnected = false;
    /**
     * Code of the last auth_result received in onLogin; refreshNetStats reports it as
     * connectState.
     */
    private int authCode;

    /**
     * Everyone in the call, including the local user that onConnected adds. The helpers that take
     * uid -1 iterate this map, so the voice helpers skip config.userId explicitly, while the video
     * helpers include it.
     */
    Map<Long, ChannelUser> users;
    StatsBundle statistics;
    /**
     * Reusable output buffers for onSpeakerReport. They are replaced only when a report has more
     * users than they can hold.
     */
    private long[] speakerUids;
    private int[] speakerVolumes;

    private int audioParameter;
    /**
     * Audio codec index picked by the remote side, copied from rtc_parameter in onConnected.
     * startVoiceSend uses it to choose the send codec.
     */
    private int remoteAudioCodec;
    private int videoParameter;
    private int videoResolution;
    /**
     * Resolution level the local encoder uses. joinChannel derives it from the device and
     * videoQuality, and onConnected lowers it to what the peer can decode.
     */
    private int videoEncodeResolution;
    private int remoteVideoCodec;
    /**
     * Highest level the peer can decode. It starts at 11, caps the encode level in the
     * video-quality branch of applyParameter, and is replaced in onConnected.
     */
    private int remoteVideoResolution;

    /**
     * -1 means no scene has been chosen yet. The first updateSceneState picks a value from 1 to 4;
     * after that only the 1 to 4 and 4 to previous transitions change it, and it is not reset
     * between calls.
     */
    private int sceneState = -1;
    /**
     * Scene restored when a live session drops back out of scene 4.
     */
    private int prevSceneState = -1;
    /**
     * Can change only while the state is not 3. Profile 1 counts toward isHighQualityScene and
     * blocks the switch from scene 1 to scene 4.
     */
    private int channelProfile = 0;
    /**
     * Users announced by onUserJoin before onConnected. They are replayed and then cleared in
     * onConnected, and the map is also cleared at the start of every join.
     */
    private Map<Long, user_info> pendingUsers = new HashMap<>();
    /**
     * Time of the last key-frame request sent to a peer; onRemoteKeyFrameNeeded uses it to space
     * requests out.
     */
    private long lastKeyFrameRequestTime = 0;
    /**
     * Last quality value from onNetStateChange. It lengthens the minimum gap between key-frame
     * requests.
     */
    private int networkType = 0;

    private boolean supportAudioRecord;
    private boolean supportVideoRecord;
    /**
     * Set when RecEngine.init succeeds in initLocalRecord. leaveChannel and low storage reset it,
     * so the next recording creates a new timestamped directory.
     */
    private boolean localRecordStarted;
    private boolean audioCallProximity;
    private boolean rotateInRendering;
    private boolean defaultFrontCamera;
    private int videoQuality;
    private int multiModeRole;
    private boolean multiMode;
    private boolean fpsReported;
    private int defaultRotation;
    private int rotationFixedOffset;
    private boolean liveMode;
    private String liveUrl;
    private int videoFrameRate;
    private int pipMode;
    private String pipLayout;
    private int osCategory;
    /**
     * Kept between 0 and 1. startAudioMixing stores it already rounded to one decimal.
     */
    private float mixingVolume;
    private boolean highQuality;
    private boolean localVideoMuted;
    private boolean localAudioMuted;
    private boolean dtxEnable;
    private boolean liveRecord;
    private int captureOrientation;
    private int fixedCropRatio;
    /**
     * Set in onLogin to highQuality && the server's audioQualityLegal. startVoiceSend still asks
     * the native engine whether the device supports high-quality audio before using it.
     */
    private boolean deviceHighQualityAudio;
    /**
     * The AEC, NS and AGC mode strings saved when the scene switches from 1 to 4, and applied
     * again when it switches back.
     */
    private String savedEchoCanceler;
    private String savedNoiseSuppressor;
    private String savedAutoGainControl;

    /**
     * Gap and total packet counts of users who have already left. summarizeVoiceStats adds them
     * into the session-wide freeze figure.
     */
    private SessionStats historicalSessionStats;
    /**
     * Lowest and highest freeze rate among departed users. collectUserStats updates them and
     * summarizeVoiceStats compares them with the current users.
     */
    private VoiceRxStatistics bestVoiceRxStats;
    private VoiceRxStatistics worstVoiceRxStats;
    SessionStats sessionStats;
    /**
     * Per-user receive statistics keyed by uid. joinChannel replaces them and all access happens
     * under statsLock; the mixed maps hold only the uids the voice engine reported as mixed in the
     * last poll.
     */
    LongSparseArray<VoiceRxStatistics> voiceRxStats;
    LongSparseArray<VoiceRxStatistics> mixedVoiceRxStats;
    LongSparseArray<VideoRxStatistics> videoRxStats;
    LongSparseArray<VideoRxStatistics> mixedVideoRxStats;
    VoiceTxStatistics voiceTxStats;
    /**
     * Guards the statistics maps, sessionStats, voiceTxStats and sessionStatsTask. Every method
     * here that touches them takes this lock, including nested re-entry from collectPeriodicStats.
     */
    final Object statsLock = new Object();

    /**
     * Main-looper handler used for the stats poll and for the stats flush that onLogin posts after
     * code 101.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null while the stats poll is scheduled. It makes startSessionStats and stopSessionStats
     * idempotent.
     */
    private Runnable sessionStatsTask;
    private String logDir;

    /**
     * Fails fast on a null context, callback or log dir, an API level below 16, or an empty app
     * key, before any native library is loaded. EngineGlobals.appContext and startTime are set
     * first because Trace setup, permission logging, logHostInfo and init all read the application
     * context from there.
     */
    public RtcEngineImpl(Context context, String appKey, IRtcEventHandler engineCallback, String logDir) {
        Preconditions.requireNonNull(context, "create rtc engine error [context is null]");
        Preconditions.requireNonNull(engineCallback, "create rtc engine error [callback is null]");
        Preconditions.requireNonNull(logDir, "create rtc engine error [log dir is null]");
        Preconditions.checkState(ApiLevelChecker.isAtLeast(16), "Rtc require sdk level 16!");
        Preconditions.checkState(StringUtils.isNotEmpty(appKey), "App key is empty!");

        this.appKey = appKey;
        this.statistics = new StatsBundle(appKey);
        Context applicationContext = context.getApplicationContext();
        long startTime = SystemClock.elapsedRealtime();
        EngineGlobals.appContext = applicationContext;
        EngineGlobals.startTime = startTime;
        loadLibraries();
        this.callbackHandler = new Handler(Looper.getMainLooper());
        this.eventHandler = engineCallback;
        this.logDir = logDir;
        // Balanced by Trace.release at the end of dispose.
        Trace.acquire();
        // The expression parses as ((!debuggable && !dev) || !hostAppCheck) ? 3 : 1. Filter 1 is
        // used only when the app is debuggable or the server environment is dev, and AppUtils'
        // host-app check also passes; every other combination gets 3.
        Trace.setTraceFilter(!AppUtils.isDebuggable(EngineGlobals.appContext) && !"dev".equals(serverEnv())
                || !AppUtils.isNetEaseApp(EngineGlobals.appContext) ? 3 : 1);
        // An empty log dir skips file logging. Otherwise the directory is created if missing and
        // the engine log goes to nrtc_engine.log inside it.
        if (!StringUtils.isEmpty(this.logDir)) {
            File dir = new File(this.logDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            Trace.setTraceFile(new File(this.logDir, "nrtc_engine.log").getAbsolutePath(), false);
        }
        logMissingPermissions();
        Trace.logInfo("RtcEngineImpl", "SDK:ver:" + versionName() + "." + versionCode() + ",rev:" + buildRevision()
                + ",branch:" + buildBranch() + ",date:" + buildDate() + ",server:" + serverEnv() + ",host:"
                + buildHost() + ",type:" + buildType());
        logHostInfo();
        // Sub-engines are built last, once libraries, globals and logging are ready.
        this.init(context);
    }

    /**
     * Resets every tunable setting to its default and builds the net, voice, video and recording
     * engines. It throws RuntimeException if the net engine or the native voice engine fails to
     * start, so a constructed engine always has both. It then creates the Signalling instance,
     * registers for network changes, takes the wake locks, prepares audio routing and the
     * orientation listener, and reads LocalConfig, whose turnServer can override the TURN list in
     * buildNetConfig.
     */
    private void init(Context context) {
        this.supportAudioRecord = false;
        this.supportVideoRecord = false;
        this.audioCallProximity = true;
        this.rotateInRendering = true;
        this.defaultFrontCamera = true;
        this.videoQuality = 0;
        this.multiModeRole = 1;
        this.multiMode = false;
        this.fpsReported = false;
        this.defaultRotation = 0;
        this.rotationFixedOffset = 0;
        this.liveMode = false;
        this.liveUrl = null;
        // Default capture and encode rate of 15 fps. startVideoPreview, startVideoSend and
        // applyLiveFrameRate use it until a parameter changes it.
        this.videoFrameRate = 15;
        this.pipMode = 0;
        this.pipLayout = "";
        this.osCategory = 1;
        this.mixingVolume = 0.2f;
        this.highQuality = false;
        this.localVideoMuted = false;
        this.localAudioMuted = false;
        this.dtxEnable = true;
        this.liveRecord = false;
        this.captureOrientation = 0;
        this.fixedCropRatio = 0;
        this.deviceHighQualityAudio = false;

        // On API 23 and later, an app that is not exempt from battery optimizations only gets a
        // warning in the log; no setting changes.
        PowerManager pm = (PowerManager) EngineGlobals.appContext.getSystemService(Context.POWER_SERVICE);
        if (ApiLevelChecker.isAtLeast(23) && !pm.isIgnoringBatteryOptimizations(EngineGlobals.appContext.getPackageName())) {
            Trace.logWarn("RtcEngineImpl", "App is not on the device's power whitelist, please refer to https://goo.gl/FE5SeB");
        }

        this.remoteVideoResolution = 11;
        this.inChannel = false;
        this.users = new ConcurrentHashMap<>();

        // EncodingPolicy holds these flags statically, so fresh AtomicBooleans replace any left
        // over from an earlier engine. Both start unforced, and hardware encoding and decoding are
        // enabled.
        EncodingPolicy.forceHardwareDecoder = new AtomicBoolean(false);
        EncodingPolicy.forceHardwareCodec = new AtomicBoolean(false);
        VideoCodecHelper.enableHwDecoder();
        VideoCodecHelper.enableHwEncoder();

        this.netEngine = new NetEngine(this);
        this.voiceEngine = new VoiceEngine(EngineGlobals.appContext, this, this);
        this.videoEngine = new VideoEngine2(EngineGlobals.appContext, this, this);
        this.recEngine = new RecEngine();

        // A false init result aborts construction, so later code can use netEngine without
        // checking it.
        if (!Preconditions.checkResult(this.netEngine.init(), "RtcEngineImpl", "net#init")) {
            throw new RuntimeException("net engine init error");
        }
        // This is the only place in this class that calls acquireEngine with true. Every other
        // call passes false and is followed by releaseEngine whether or not the acquire succeeded.
        if (!Preconditions.checkResult(this.voiceEngine.engine.acquireEngine(true), "RtcEngineImpl", "voe#create")) {
            throw new RuntimeException("voe create error");
        }
        if (this.videoEngine != null) {
            Preconditions.checkResult(true, "RtcEngineImpl", "vie#create");
        }

        this.syncNotifier = new Signalling(this);
        // NetworkMonitor is a process-wide singleton created on first use. This engine adds itself
        // as an observer and removes itself in dispose.
        if (NetworkMonitor.instance == null) {
            NetworkMonitor.instance = new NetworkMonitor(context);
        }
        NetworkMonitor.addObserver(this);
        this.updateWakeLocks(true);

        this.audioDeviceManager = AudioDeviceManager.create(EngineGlobals.appContext);
        // Maps the sensor's rotation index 0, 1, 2, 3 to 0, 270, 180, 90 degrees, adds
        // DisplayUtils.rotationToDegrees(rotationFixedOffset) and wraps at 360. For example, index
        // 1 with an offset that converts to 180 gives 450 % 360 = 90. The video engine is told
        // only when the result differs from deviceRotation.
        this.orientationListener = new OrientationListener(context, this.callbackHandler) {
            @Override
            public final void onOrientationChanged(int rotation) {
                int degree = 0;
                switch (rotation) {
                    case 0: degree = 0; break;
                    case 1: degree = 270; break;
                    case 2: degree = 180; break;
                    case 3: degree = 90; break;
                    default: break;
                }

                degree += DisplayUtils.rotationToDegrees(rotationFixedOffset);
                degree = degree % 360;
                if (degree != RtcEngineImpl.this.deviceRotation) {
                    RtcEngineImpl.this.deviceRotation = degree;
                    Trace.logInfo("RtcEngineImpl", "orientationChanged -> " + RtcEngineImpl.this.deviceRotation);
                    if (RtcEngineImpl.this.videoEngine != null) {
                        RtcEngineImpl.this.videoEngine.setRotation(RtcEngineImpl.this.deviceRotation);
                    }
                }
            }
        };
        // ready records whether the config read from the app context parsed. buildNetConfig uses
        // turnServer only when ready is true.
        LocalConfig localConfig = LocalConfig.getInstance();
        localConfig.ready = localConfig.parse(LocalConfig.readConfig(EngineGlobals.appContext));
    }

    /**
     * Loads the network library, then the engine library. It throws an Error when the Java
     * versionCode differs from the version code compiled into the native engine, so a mismatched
     * pair never runs.
     */
    private static void loadLibraries() {
        NativeLibLoader.loadNativeLibrary("nrtc_network");
        NativeLibLoader.loadNativeLibrary("nrtc_engine");
        if (IRtcEngine.versionCode() == NativeVersion.buildVersionCode()) {
            Log.d("RtcEngineImpl", "check nrtc_engine.so ok");
        } else {
            throw new Error("native lib version wrong!!!");
        }
    }

    /**
     * Only logs: "OK" when nothing is missing, otherwise one error line per non-empty missing
     * permission. Construction continues either way.
     */
    private static void logMissingPermissions() {
        List<String> miss = PermissionUtils.getMissingPermissions(EngineGlobals.appContext);
        if (miss.isEmpty()) {
            Trace.logInfo("RtcEngineImpl", "permission is OK");
        } else {
            for (String m : miss) {
                if (!StringUtils.isEmpty(m)) {
                    Trace.logError("RtcEngineImpl", "permission miss : " + m);
                }
            }
        }

    }

    /**
     * Acquires or releases a high-performance Wi-Fi lock and a partial wake lock, and does nothing
     * at all without the wake-lock permission. Both locks are not reference-counted, so a single
     * release frees them however many acquires came before.
     */
    private void updateWakeLocks(boolean enable) {
        if (PermissionUtils.hasWakeLockPermission(EngineGlobals.appContext)) {
            String tag;
            if (enable) {
                tag = "acquire";
            } else {
                tag = "release";
            }

            Trace.logInfo("RtcEngineImpl", tag + " high performance wifi lock");
            if (enable) {
                WifiManager wm = (WifiManager) EngineGlobals.appContext.getSystemService(Context.WIFI_SERVICE);
                // A new Wi-Fi lock object is created on every enable, but it is acquired only when
                // the supplicant state maps to OBTAINING_IPADDR or CONNECTED. Without Wi-Fi it
                // stays unheld.
                this.wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "nrtc.voip.wifilock");
                this.wifiLock.setReferenceCounted(false);

                if (!this.wifiLock.isHeld()) {
                    WifiInfo info = wm.getConnectionInfo();
                    if (info != null) {
                        NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(info.getSupplicantState());
                        if (state == NetworkInfo.DetailedState.OBTAINING_IPADDR || state == NetworkInfo.DetailedState.CONNECTED) {
                            this.wifiLock.acquire();
                        }
                    }
                }
            } else if (this.wifiLock != null && this.wifiLock.isHeld()) {
                // Release also drops the lock reference; an unheld lock is left in place.
                this.wifiLock.release();
                this.wifiLock = null;
            }

            if (enable) {
                tag = "acquire";
            } else {
                tag = "release";
            }

            Trace.logInfo("RtcEngineImpl", tag + " partial wake lock");
            if (enable) {
                PowerManager pm = (PowerManager) EngineGlobals.appContext.getSystemService(Context.POWER_SERVICE);
                // The wake lock object is created once and reused across enables until a release
                // sets it back to null.
                if (this.wakeLock == null) {
                    this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nrtc.voip.wakelock");
                    this.wakeLock.setReferenceCounted(false);
                }

                if (!this.wakeLock.isHeld()) {
                    this.wakeLock.acquire();
                }
            } else if (this.wakeLock != null && this.wakeLock.isHeld()) {
                this.wakeLock.release();
                this.wakeLock = null;
            }

        }
    }

    /**
     * Logs the package name, version, target SDK, debuggable and large-heap flags, device model,
     * SDK level and supported ABIs. Any exception, for example from the package lookup, collapses
     * the output to a single "Unknown" line.
     */
    @SuppressLint("NewApi")
    private static void logHostInfo() {
        try {
            PackageManager pm = EngineGlobals.appContext.getPackageManager();
            PackageInfo pkgInfo = pm.getPackageInfo(EngineGlobals.appContext.getPackageName(), 0);
            String packageName = pkgInfo.packageName;
            String versionName = pkgInfo.versionName;
            int versionCode = pkgInfo.versionCode;
            int targetSdk = pkgInfo.applicationInfo.targetSdkVersion;
            String[] supportedAbis;
            // SUPPORTED_ABIS needs API 21; older devices report only the primary CPU_ABI.
            if (ApiLevelChecker.isAtLeast(21)) {
                supportedAbis = Build.SUPPORTED_ABIS;
            } else {
                supportedAbis = new String[]{Build.CPU_ABI};
            }

            StringBuilder abis = new StringBuilder();
            abis.append("SUPPORTED_ABIS:[ ");
            if (supportedAbis != null) {
                for (String abi : supportedAbis) {
                    abis.append(abi).append(" ");
                }
            }

            abis.append("]");
            String hostApp = "Host App->{[" + packageName + "]" + "#" + "version:" + versionName + "#"
                    + "build:" + versionCode + "#" + "targetSdkVer:" + targetSdk + "#" + "debuggable:"
                    + AppUtils.isDebuggable(EngineGlobals.appContext) + "#" + "largeheap:";
            Context appContext = EngineGlobals.appContext;
            Preconditions.requireNonNull(appContext);
            Trace.logInfo("RtcEngineImpl", hostApp + ((appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0) + "}");
            Trace.logInfo("RtcEngineImpl", "Host Device->{MANUFACTURER:" + Build.MANUFACTURER + "#" + "MODEL:" + Build.MODEL + "#" + "VERSION.SDK_INT:" + Build.VERSION.SDK_INT + "#" + abis.toString() + "}");
        } catch (Exception ex) {
            Trace.logInfo("RtcEngineImpl", "Host -> {Unknown}");
        }

    }

    /**
     * An audience member is role 1 in multi-user mode. Audience users neither send voice nor
     * video, and the mute and mixing calls return -1 for them.
     */
    private boolean isAudience() {
        return this.multiMode && this.multiModeRole == 1;
    }

    @Override
    public final synchronized RtcParameters getParameters(RtcParameters in) {
        RtcParameters result = new RtcParameters();
        List<String> keys = new ArrayList<>();
        Privilege privilege = AppUtils.isNetEaseApp(EngineGlobals.appContext) ? Privilege.PROTECTED : Privilege.PUBLIC;
        if (in == null) {
            keys.addAll(RtcParameters.getReadableKeys(privilege));
        } else {
            keys.addAll(RtcParameters.getReadableKeys(in.keys(), privilege));
        }

        for (String key : keys) {
            Object value;
            switch (key) {
                case "key_video_encoder_mode":
                    // While running (state 3), the encoder actually in use is reported. Otherwise
                    // the configured policy is reported: hardware when forced, auto when hardware
                    // encoding is enabled, otherwise software. Devices without a hardware encoder
                    // always read software.
                    if (this.state.get() == 3) {
                        value = this.videoEngine.engine.isHardwareEncoding() ? "media_codec_hardware" : "media_codec_software";
                    } else if (VideoCodecHelper.isEncoderSupported()) {
                        if (EncodingPolicy.forceHardwareCodec.get()) {
                            value = "media_codec_hardware";
                        } else {
                            value = VideoCodecHelper.isEncoderEnabled() ? "media_codec_auto" : "media_codec_software";
                        }
                    } else {
                        value = "media_codec_software";
                    }
                    break;
                case "key_video_decoder_mode":
                    // Only one-to-one calls report the decoder in use, taken from the first remote
                    // uid found. Multi-user sessions and idle engines report the configured
                    // decoder policy instead.
                    if (this.state.get() == 3 && !this.multiMode) {
                        value = this.videoEngine.channelManager.isHardwareDecoding(this.getFirstRemoteUid())
                                ? "media_codec_hardware" : "media_codec_software";
                    } else if (VideoCodecHelper.isDecoderSupported()) {
                        if (EncodingPolicy.forceHardwareDecoder.get()) {
                            value = "media_codec_hardware";
                        } else {
                            value = VideoCodecHelper.isDecoderEnabled() ? "media_codec_auto" : "media_codec_software";
                        }
                    } else {
                        value = "media_codec_software";
                    }
                    break;
                case "key_video_supported_hw_encoder":
                    value = VideoCodecHelper.isEncoderSupported();
                    break;
                case "key_video_supported_hw_decoder":
                    value = VideoCodecHelper.isDecoderSupported();
                    break;
                case "key_audio_effect_acoustic_echo_canceler":
                    value = getAecMode();
                    break;
                case "key_audio_effect_noise_suppressor":
                    value = getNsMode();
                    break;
                case "key_audio_effect_automatic_gain_control":
                    value = getAgcMode();
                    break;
                case "key_audio_howling_suppress":
                    value = AudioEffects.isHowlingSuppressEnabled();
                    break;
                case "key_server_audio_record":
                    value = this.supportAudioRecord;
                    break;
                case "key_server_video_record":
                    value = this.supportVideoRecord;
                    break;
                case "key_audio_call_proximity":
                    value = this.audioCallProximity;
                    break;
                case "key_video_quality": {
                    VideoFormat vf = this.videoEngine.engine.getCaptureFormat();
                    // While capturing, the level is derived from the current capture size;
                    // otherwise the stored videoQuality is returned.
                    value = this.videoEngine.engine.isCapturing() ? EncodingPolicy.getResolutionLevel(vf.width, vf.height) : this.videoQuality;
                    break;
                }
                case "key_video_rotate_in_rending":
                    value = this.rotateInRendering;
                    break;
                case "key_video_default_front_camera":
                    value = this.defaultFrontCamera;
                    break;
                case "key_audio_mute_local_stream":
                    value = this.localAudioMuted;
                    break;
                case "key_video_mute_local_stream":
                    value = this.localVideoMuted;
                    break;
                case "key_session_multi_mode_user_role":
                    value = this.multiModeRole;
                    break;
                case "key_session_multi_mode":
                    value = this.multiMode;
                    break;
                case "key_video_fps_reported":
                    value = this.fpsReported;
                    break;
                case "key_device_default_rotation":
                    value = this.defaultRotation;
                    break;
                case "key_device_rotation_fixed_offset":
                    value = this.rotationFixedOffset;
                    break;
                case "key_video_max_bitrate":
                    value = BitrateController.getInstance().getVideoBitrateRange().max;
                    break;
                case "key_session_live_mode":
                    value = this.isLiveSession();
                    break;
                case "key_session_live_url":
                    value = this.liveUrl;
                    break;
                case "key_video_frame_rate": {
                    VideoFormat ret = this.videoEngine.engine.getCaptureFormat();
                    // While capturing, this is the capture's real frame rate; otherwise the
                    // configured videoFrameRate.
                    value = this.videoEngine.engine.isCapturing() ? ret.frameRate : this.videoFrameRate;
                    break;
                }
                case "key_monster_mode":
                    value = MonsterCodecs.isActive();
                    break;
                case "key_monster_supported":
                    value = MonsterCodecs.isListed();
                    break;
                case "key_video_frame_filter":
                    value = this.videoEngine.engine.isFrameFilterEnabled();
                    break;
                case "key_video_frame_filter_format":
                    value = this.videoEngine.engine.getFrameFilterFormat();
                    break;
                case "key_audio_frame_filter":
                    value = this.voiceEngine.frameFilterEnabled.get();
                    break;
                case "key_audio_report_speaker": {
                    // When the native voice engine cannot be acquired, false is reported.
                    VoiceEngine voe = this.voiceEngine;
                    boolean enabled = false;
                    if (voe.engine.acquireEngine(false)) {
                        VoiceEngineNative engine = voe.engine;
                        enabled = engine.isReportSpeakerEnabled(engine.handle);
                    }
                    voe.engine.releaseEngine();
                    value = enabled;
                    break;
                }
                case "key_session_live_pip_mode":
                    value = this.pipMode;
                    break;
                case "key_session_live_pip_mode_enhance":
                    value = this.pipLayout;
                    break;
                case "key_os_category":
                    value = this.osCategory;
                    break;
                case "key_audio_mixing_stream_volume":
                    value = this.mixingVolume;
                    break;
                case "key_audio_high_quality":
                    value = this.highQuality;
                    break;
                case "key_audio_dtx_enable":
                    value = this.dtxEnable;
                    break;
                case "key_server_live_record":
                    value = this.liveRecord;
                    break;
                case "key_video_capture_orientation":
                    value = this.captureOrientation;
                    break;
                case "key_video_fixed_crop_ratio":
                    value = this.fixedCropRatio;
                    break;
                case "key_video_local_preview_mirror":
                    value = this.videoEngine.engine.isLocalPreviewMirror();
                    break;
                case "key_video_transport_mirror":
                    value = this.videoEngine.engine.isTransportMirror();
                    break;
                // An unknown key is logged and its value is null, which removes it from the
                // result.
                default:
                    Trace.logError("RtcEngineImpl", "get parameter [" + key.toUpperCase() + "] unsupported!");
                    value = null;
                    break;
            }

            if (value != null) {
                try {
                    result.setObject(key, value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                result.removeParameters(key);
            }
        }

        return result;
    }

    @Override
    public final synchronized void setParameters(RtcParameters params) {
        Preconditions.checkArgument(params != null, "parameters is null");
        Set<String> paramKeys = params.keys();
        if (paramKeys.size() != 0) {
            String[] keys = new String[paramKeys.size()];
            Object[] values = new Object[paramKeys.size()];
            Privilege privilege = AppUtils.isNetEaseApp(EngineGlobals.appContext) ? Privilege.PROTECTED : Privilege.PUBLIC;
            // When both pip keys are present and the layout string is non-empty, the mode key is
            // removed; applying the layout then sets pipMode to 4. If reading the layout throws,
            // the exception is swallowed and both keys are applied.
            if (params.containsKey("key_session_live_pip_mode") && params.containsKey("key_session_live_pip_mode_enhance")) {
                try {
                    String layout = params.getString("key_session_live_pip_mode_enhance");
                    if (StringUtils.isNotEmpty(layout)) {
                        params.removeParameters("key_session_live_pip_mode");
                    }
                } catch (Exception e) {
                }
            }

            int i = 0;
            for (String key : paramKeys) {
                if (!RtcParameters.checkPrivilege(key, privilege)) {
                    throw new IllegalArgumentException("check parameter [" + key.toUpperCase() + "] privilege failed!");
                }

                if (!RtcParameters.writeSupported(key)) {
                    throw new IllegalArgumentException("check parameter [" + key.toUpperCase() + "] access mode failed!");
                }

                if (this.state.get() == 3 && !RtcParameters.runtimeSupported(key)) {
                    throw new IllegalArgumentException("parameter [" + key.toUpperCase() + "] unsupported runtime!");
                }

                keys[i] = key;
                values[i] = params.getObject(key);
                ++i;
            }

            for (i = 0; i < keys.length; ++i) {
                this.applyParameter(keys[i], values[i]);
            }

        }
    }

    /**
     * Encodes the AEC setting as one of three strings: disabled, or enabled with either the SDK's
     * or the platform's implementation preferred. getNsMode and getAgcMode follow the same rule,
     * and the strings are exactly those that applyParameter accepts, so a saved mode can be
     * re-applied.
     */
    private static String getAecMode() {
        return AudioEffects.isAecEnabled()?(!AudioEffects.isSdkAecPreferred()?"audio_effect_mode_platform_builtin_priority":"audio_effect_mode_sdk_builtin_priority"):"audio_effect_mode_disable";
    }

    private static String getNsMode() {
        return AudioEffects.isNsEnabled()?(!AudioEffects.isSdkNsPreferred()?"audio_effect_mode_platform_builtin_priority":"audio_effect_mode_sdk_builtin_priority"):"audio_effect_mode_disable";
    }

    private static String getAgcMode() {
        return AudioEffects.isAgcEnabled()?(!AudioEffects.isSdkAgcPreferred()?"audio_effect_mode_platform_builtin_priority":"audio_effect_mode_sdk_builtin_priority"):"audio_effect_mode_disable";
    }

    /**
     * Logs, then applies one key. Each value is cast to the type its key expects, so a wrong type
     * throws ClassCastException; a null value is logged and ignored, and an unknown string inside
     * a mode switch changes nothing. updateSceneState also calls this directly to swap audio
     * effect modes, bypassing setParameters' checks.
     */
    private void applyParameter(String key, Object value) {
        // The live URL and the pip layout are logged only as "url"/"layout" or "null", never with
        // their contents.
        if (key.equals("key_session_live_url")) {
            Trace.logInfo("RtcEngineImpl", "set parameter: [" + key.toUpperCase() + ", " + (StringUtils.isEmpty((String)value)?"null":"url") + "]");
        } else if (key.equals("key_session_live_pip_mode_enhance")) {
            Trace.logInfo("RtcEngineImpl", "set parameter: [" + key.toUpperCase() + ", " + (StringUtils.isEmpty((String)value)?"null":"layout") + "]");
        } else {
            Trace.logInfo("RtcEngineImpl", "set parameter: [" + key.toUpperCase() + ", " + value + "]");
        }

        if (value == null) {
            Trace.logInfo("RtcEngineImpl", "ignore parameter: [" + key.toUpperCase() + "]");
            return;
        }

        switch (key) {
            // Auto and hardware both enable hardware encoding; hardware also forces it. While
            // running, resetCodec is called so the change takes effect in the call: the encoder
            // branch passes true, the decoder branch false.
            case "key_video_encoder_mode":
                switch ((String) value) {
                    case "media_codec_auto":
                        EncodingPolicy.forceHardwareCodec.set(false);
                        EncodingPolicy.applyEncoderMode(true);
                        break;
                    case "media_codec_software":
                        EncodingPolicy.forceHardwareCodec.set(false);
                        EncodingPolicy.applyEncoderMode(false);
                        break;
                    case "media_codec_hardware":
                        EncodingPolicy.forceHardwareCodec.set(true);
                        EncodingPolicy.applyEncoderMode(true);
                        break;
                    default:
                        break;
                }
                if (this.state.get() == 3) {
                    this.videoEngine.resetCodec(true);
                }
                break;
            case "key_video_decoder_mode":
                switch ((String) value) {
                    case "media_codec_auto":
                        EncodingPolicy.forceHardwareDecoder.set(false);
                        EncodingPolicy.applyDecoderMode(true);
                        break;
                    case "media_codec_software":
                        EncodingPolicy.forceHardwareDecoder.set(false);
                        EncodingPolicy.applyDecoderMode(false);
                        break;
                    case "media_codec_hardware":
                        EncodingPolicy.forceHardwareDecoder.set(true);
                        EncodingPolicy.applyDecoderMode(true);
                        break;
                    default:
                        break;
                }
                if (this.state.get() == 3) {
                    this.videoEngine.resetCodec(false);
                }
                break;
            case "key_server_audio_record":
                this.supportAudioRecord = (Boolean) value;
                break;
            case "key_server_video_record":
                this.supportVideoRecord = (Boolean) value;
                break;
            case "key_audio_call_proximity":
                this.audioCallProximity = (Boolean) value;
                break;
            case "key_video_quality":
                // While capturing, the encode size is recomputed immediately from the new quality
                // and capped by the peer's decode level, keeping the current frame rate. For
                // example, if getFrameRateForLevel returns 6 and the peer decodes up to level 4,
                // ResolutionTable level 4 is used.
                this.videoQuality = (Integer) value;
                if (this.videoEngine.engine.isCapturing()) {
                    int level = EncodingPolicy.getFrameRateForLevel(this.videoQuality, EncodingPolicy.chooseLevelForDevice(EngineGlobals.appContext, this.multiMode));
                    VideoFormat resolution = ResolutionTable.getResolution(Math.min(this.remoteVideoResolution, level));
                    VideoFormat current = this.videoEngine.engine.getEncodeFormat();
                    this.videoEngine.setEncodeFormat(resolution.width, resolution.height, current.frameRate);
                }
                break;
            case "key_video_rotate_in_rending":
                this.rotateInRendering = (Boolean) value;
                this.videoEngine.setRotateInRendering(this.rotateInRendering);
                break;
            case "key_video_default_front_camera":
                this.defaultFrontCamera = (Boolean) value;
                break;
            case "key_audio_mute_local_stream":
                this.localAudioMuted = (Boolean) value;
                // Goes through muteLocalAudioStream, so an audience member gets no change in the
                // engine, and a connected call sends a mute sync.
                this.muteLocalAudioStream(this.localAudioMuted);
                break;
            case "key_video_mute_local_stream":
                this.localVideoMuted = (Boolean) value;
                this.muteLocalVideoStream(this.localVideoMuted);
                break;
            case "key_session_multi_mode_user_role":
                this.multiModeRole = (Integer) value;
                if (this.state.get() == 3) {
                    this.setRole(this.multiModeRole);
                }
                break;
            case "key_session_multi_mode":
                this.multiMode = (Boolean) value;
                break;
            case "key_video_fps_reported":
                this.fpsReported = (Boolean) value;
                break;
            case "key_video_max_bitrate":
                // Changes the upper bound held by the BitrateController singleton, which
                // getParameters reads back.
                BitrateController.getInstance().setVideoMaxBitrate((Integer) value);
                break;
            case "key_audio_effect_acoustic_echo_canceler":
                switch ((String) value) {
                    case "audio_effect_mode_disable":
                        AudioEffects.setAecEnabled(false);
                        break;
                    case "audio_effect_mode_platform_builtin_priority":
                        AudioEffects.setAecEnabled(true);
                        AudioEffects.setSdkAecPreferred(false);
                        break;
                    case "audio_effect_mode_sdk_builtin_priority":
                        AudioEffects.setAecEnabled(true);
                        AudioEffects.setSdkAecPreferred(true);
                        break;
                    default:
                        break;
                }
                break;
            case "key_audio_effect_noise_suppressor":
                switch ((String) value) {
                    case "audio_effect_mode_disable":
                        AudioEffects.setNsEnabled(false);
                        break;
                    case "audio_effect_mode_platform_builtin_priority":
                        AudioEffects.setNsEnabled(true);
                        AudioEffects.setSdkNsPreferred(false);
                        break;
                    case "audio_effect_mode_sdk_builtin_priority":
                        AudioEffects.setNsEnabled(true);
                        AudioEffects.setSdkNsPreferred(true);
                        break;
                    default:
                        break;
                }
                break;
            case "key_audio_effect_automatic_gain_control":
                switch ((String) value) {
                    case "audio_effect_mode_disable":
                        AudioEffects.setAgcEnabled(false);
                        break;
                    case "audio_effect_mode_platform_builtin_priority":
                        AudioEffects.setAgcEnabled(true);
                        AudioEffects.setSdkAgcPreferred(false);
                        break;
                    case "audio_effect_mode_sdk_builtin_priority":
                        AudioEffects.setAgcEnabled(true);
                        AudioEffects.setSdkAgcPreferred(true);
                        break;
                    default:
                        break;
                }
                break;
            case "key_audio_howling_suppress":
                AudioEffects.setHowlingSuppressEnabled((Boolean) value);
                break;
            case "key_device_default_rotation":
                // Stored as a rotation index and passed to the video engine in degrees through
                // DisplayUtils.
                this.defaultRotation = (Integer) value;
                this.videoEngine.setRotation(DisplayUtils.rotationToDegrees(this.defaultRotation));
                break;
            case "key_device_rotation_fixed_offset":
                this.rotationFixedOffset = (Integer) value;
                break;
            case "key_session_live_mode":
                this.liveMode = (Boolean) value;
                break;
            case "key_session_live_url":
                // Stored for the next buildNetConfig and, while running, also sent to the net
                // engine at once.
                this.liveUrl = (String) value;
                if (this.state.get() == 3) {
                    this.netEngine.setLiveUrl(this.liveUrl);
                }
                break;
            case "key_video_frame_rate":
                // Applied immediately to the encoder while capturing, keeping the current width
                // and height.
                this.videoFrameRate = (Integer) value;
                if (this.videoEngine.engine.isCapturing()) {
                    VideoFormat current = this.videoEngine.engine.getEncodeFormat();
                    this.videoEngine.setEncodeFormat(current.width, current.height, this.videoFrameRate);
                }
                break;
            case "key_monster_mode":
                MonsterCodecs.setActive((Boolean) value);
                break;
            case "key_video_frame_filter":
                this.videoEngine.engine.setFrameFilterEnabled((Boolean) value);
                break;
            case "key_video_frame_filter_format":
                this.videoEngine.engine.setFrameFilterFormat((Integer) value);
                break;
            case "key_audio_frame_filter": {
                boolean enabled = (Boolean) value;
                Trace.logInfo("VoiceEngine_J", "frame filter -> " + enabled);
                // Only the flag changes here; the voice engine reads it from the AtomicBoolean.
                this.voiceEngine.frameFilterEnabled.set(enabled);
                break;
            }
            case "key_audio_report_speaker": {
                VoiceEngine voe = this.voiceEngine;
                boolean enabled = (Boolean) value;
                if (voe.engine.acquireEngine(false)) {
                    VoiceEngineNative engine = voe.engine;
                    engine.setReportSpeaker(engine.handle, enabled);
                }
                voe.engine.releaseEngine();
                break;
            }
            case "key_session_live_pip_mode":
                // Any mode other than 4 clears the layout, and a non-empty layout forces mode 4,
                // so the two settings cannot disagree after either is set.
                this.pipMode = (Integer) value;
                if (this.pipMode != 4) {
                    this.pipLayout = "";
                }
                break;
            case "key_session_live_pip_mode_enhance":
                this.pipLayout = (String) value;
                if (StringUtils.isNotEmpty(this.pipLayout)) {
                    this.pipMode = 4;
                }
                break;
            case "key_os_category": {
                this.osCategory = (Integer) value;
                VoiceEngine voe = this.voiceEngine;
                if (voe.engine.acquireEngine(false)) {
                    VoiceEngineNative engine = voe.engine;
                    engine.setOsCategory(engine.handle, this.osCategory);
                }
                voe.engine.releaseEngine();
                break;
            }
            case "key_audio_mixing_stream_volume": {
                // Clamped to the range 0 to 1 and stored unrounded, but sent to the native mixer
                // rounded to one decimal. For example, 0.46 becomes round(4.6) / 10 = 0.5, and 1.7
                // becomes 1.0.
                this.mixingVolume = (Float) value;
                if (this.mixingVolume < 0.0F) {
                    this.mixingVolume = 0.0F;
                }

                if (this.mixingVolume > 1.0F) {
                    this.mixingVolume = 1.0F;
                }

                VoiceEngine voe = this.voiceEngine;
                float volume = Math.round(this.mixingVolume * 10.0F) / 10.0F;
                if (voe.engine.acquireEngine(false)) {
                    VoiceEngineNative engine = voe.engine;
                    engine.setMixingStreamVolume(engine.handle, volume);
                }
                voe.engine.releaseEngine();
                break;
            }
            case "key_audio_high_quality":
                this.highQuality = (Boolean) value;
                break;
            case "key_audio_dtx_enable": {
                // Stored so that startVoiceSend copies it into the next send codec, and pushed to
                // the native engine now if the engine can be acquired.
                this.dtxEnable = (Boolean) value;
                VoiceEngine voe = this.voiceEngine;
                if (voe.engine.acquireEngine(false)) {
                    VoiceEngineNative engine = voe.engine;
                    engine.setDtx(engine.handle, this.dtxEnable);
                }
                voe.engine.releaseEngine();
                break;
            }
            case "key_server_live_record":
                this.liveRecord = (Boolean) value;
                break;
            case "key_video_capture_orientation":
                // Stored as a rotation index; the capture engine receives degrees.
                this.captureOrientation = (Integer) value;
                this.videoEngine.engine.setCaptureOrientation(DisplayUtils.rotationToDegrees(this.captureOrientation));
                break;
            case "key_video_fixed_crop_ratio":
                this.fixedCropRatio = (Integer) value;
                this.videoEngine.setFixedCropRatio(this.fixedCropRatio);
                break;
            case "key_video_local_preview_mirror":
                this.videoEngine.engine.setLocalPreviewMirror((Boolean) value);
                break;
            case "key_video_transport_mirror":
                this.videoEngine.engine.setTransportMirror((Boolean) value);
                break;
            case "key_audio_adjust_playback_signal_volume": {
                // This volume is not stored in a field, so getParameters cannot return it and
                // nothing is applied when the native engine is unavailable.
                VoiceEngine voe = this.voiceEngine;
                int volume = (Integer) value;
                if (voe.engine.acquireEngine(false)) {
                    VoiceEngineNative engine = voe.engine;
                    engine.adjustPlaybackSignalVolume(engine.handle, volume);
                }
                voe.engine.releaseEngine();
                break;
            }
            default:
                Trace.logError("RtcEngineImpl", "set parameter [" + key.toUpperCase() + "] unsupported!");
                break;
        }
    }

    @Override
    public final synchronized int dispose() {
        Trace.logInfo("RtcEngineImpl", "dispose");
        this.netEngine.dispose();
        VoiceEngine voe = this.voiceEngine;
        Trace.logInfo("VoiceEngine_J", "dispose start");
        if (voe.sender != null) {
            voe.sender.stop();
        }
        voe.engine.releaseEngine();
        Trace.logInfo("VoiceEngine_J", "dispose done");
        VideoEngine2 vie = this.videoEngine;
        Trace.logInfo("VideoEngine2", "vie2 dispose start");
        vie.engine.dispose();
        ReceiverManager channels = vie.channelManager;
        try {
            // The write lock excludes onVideoRecv, which holds the read lock while handing a
            // packet to a session, so no packet reaches a session being disposed.
            channels.lock.writeLock().lock();
            for (VideoSession session : channels.receivers.values()) {
                if (session != null) {
                    session.dispose();
                }
            }
            channels.receivers.clear();
            channels.framePool.clear();
        } finally {
            channels.lock.writeLock().unlock();
        }
        vie.engine = null;
        vie.channelManager = null;
        Trace.logInfo("VideoEngine2", "vie2 dispose done");
        this.stopSessionStats();
        this.syncNotifier.stop();
        this.syncNotifier.executor.shutdown();
        this.audioDeviceManager.stop();
        NetworkMonitor.removeObserver(this);
        // BitrateController is a singleton, so its limits are reset for the next engine.
        BitrateController.getInstance().reset();
        this.updateWakeLocks(false);
        this.voiceEngine = null;
        this.videoEngine = null;
        this.syncNotifier = null;
        this.audioDeviceManager = null;
        this.recEngine = null;
        // The listener's lock also guards enableVideo and disableVideo, which register and
        // unregister the same sensor listener.
        synchronized (this.orientationListener.lock) {
            // A listener that enableVideo left registered is released with the engine.
            if (this.orientationListener.enabled) {
                this.orientationListener.sensorManager.unregisterListener(this.orientationListener.listener);
                this.orientationListener.enabled = false;
            }
        }
        this.orientationListener = null;
        this.eventHandler = null;
        Trace.logInfo("RtcEngineImpl", "dispose done");
        Trace.release();
        ThreadManager threadManager = ThreadManager.getInstance();
        if (threadManager.handler != null) {
            // quitSafely (API 18 and later) lets messages that are already due run first. On older
            // platforms only quit exists, which drops every pending message.
            if (ApiLevelChecker.isAtLeast(18)) {
                threadManager.handler.getLooper().quitSafely();
            } else {
                threadManager.handler.getLooper().quit();
            }
            threadManager.handler = null;
        }
        ThreadManager.instance = null;
        return 0;
    }

    @Override
    public final int setChannelProfile(int profile) {
        Trace.logInfo("RtcEngineImpl", "setChannelProfile " + profile);
        if (this.state.get() == 3) {
            Trace.logInfo("RtcEngineImpl", "set channel profile error, rtc is running.");
            return -1;
        } else {
            this.channelProfile = profile;
            return 0;
        }
    }

    @Override
    public final synchronized int startVideoPreview() {
        Trace.logInfo("RtcEngineImpl", "start video preview");
        if (!this.videoEnabled) {
            Trace.logError("RtcEngineImpl", "start video preview error: video is not enable!!");
            return -1;
        } else if (Camera.getNumberOfCameras() <= 0) {
            Trace.logError("RtcEngineImpl", "no video capture device");
            return -2;
        } else {
            int level = EncodingPolicy.getFrameRateForLevel(this.videoQuality, EncodingPolicy.chooseLevelForDevice(EngineGlobals.appContext, this.multiMode));
            VideoFormat vf = ResolutionTable.getResolution(level);
            this.videoEngine.engine.startCapture(this.defaultFrontCamera, vf.width, vf.height, this.videoFrameRate);
            this.videoEngine.startRender(0L);
            return 0;
        }
    }

    @Override
    public final synchronized int setupVideoCapturer(IVideoCapturer videoCapturer) {
        Trace.logInfo("RtcEngineImpl", "setupVideoCapturer");
        return this.videoEngine.engine.setupCapturer(videoCapturer);
    }

    @Override
    public final synchronized int stopVideoPreview() {
        Trace.logInfo("RtcEngineImpl", "stop video preview");
        this.videoEngine.stopRender(0L);
        this.videoEngine.engine.stopCapture();
        return 0;
    }

    @Override
    public final synchronized int joinChannel(RtcConfig config) {
        Trace.logInfo("RtcEngineImpl", "joinChannel");
        Preconditions.requireNonNull(config, "join channel error [config is null]");
        if (!this.state.compareAndSet(1, 2)) {
            Trace.logError("RtcEngineImpl", "joinChannel error (status not stop)");
            return -1;
        }
        // The voice engine is initialised before the config is validated. A failed init or an
        // invalid config sends the state back to idle, so a later join can be tried.
        if (!this.voiceEngine.init(this.highQuality)) {
            Trace.logError("RtcEngineImpl", "joinChannel error (voe init error)");
            this.state.set(1);
            return -2;
        }
        // Per-call state is cleared before validation, so even a rejected config leaves no users
        // or statistics from the previous call.
        this.pendingUsers.clear();
        this.lastKeyFrameRequestTime = 0L;
        this.networkType = 0;
        this.users.clear();
        // The statistics containers are replaced under statsLock because the poll and the collect
        // methods read them under the same lock.
        synchronized (this.statsLock) {
            this.mixedVoiceRxStats = new LongSparseArray<>();
            this.voiceRxStats = new LongSparseArray<>();
            this.voiceTxStats = new VoiceTxStatistics();
            this.sessionStats = new SessionStats();
            this.videoRxStats = new LongSparseArray<>();
            this.mixedVideoRxStats = new LongSparseArray<>();
        }

        // Validation rules: a positive userId, at least one TURN group, a non-zero channel, a
        // userType in {0, 1, 2, 3, 101, 201}, a non-null encryptToken and an encrypt_type of 0, 1
        // or 2. Each failure returns the state to 1 before throwing IllegalArgumentException.
        if (config.userId <= 0L) {
            this.state.set(1);
            throw new IllegalArgumentException("RtcConfig invalid [id]");
        }
        if (config.turn == null || config.turn.size() == 0) {
            this.state.set(1);
            throw new IllegalArgumentException("RtcConfig invalid [turn]");
        }
        if (config.channel == 0L) {
            this.state.set(1);
            throw new IllegalArgumentException("RtcConfig invalid [channel]");
        }
        if (config.userType != 201 && config.userType != 101 && config.userType != 1 && config.userType != 0
                && config.userType != 2 && config.userType != 3) {
            this.state.set(1);
            throw new IllegalArgumentException("RtcConfig invalid [userType]");
        }
        if (config.encryptToken == null) {
            this.state.set(1);
            throw new IllegalArgumentException("RtcConfig invalid [encryptToken]");
        }
        if (config.encrypt_type != 1 && config.encrypt_type != 2 && config.encrypt_type != 0) {
            this.state.set(1);
            throw new IllegalArgumentException("RtcConfig invalid [encrypt_type]");
        }

        Trace.logInfo("Config_J", "userId:" + config.userId + ", userType:" + config.userType + ", remote_user_type:" + config.peerUserType);
        Trace.logInfo("Config_J", "channel:" + config.channel);
        // Only the encrypt type is logged; the token is masked.
        Trace.logInfo("Config_J", "encrypt_type:" + config.encrypt_type + ", token:****");

        // The net, audio and video optional blocks are logged field by field. A missing block or
        // field prints null instead of failing the join.
        StringBuilder netLog = new StringBuilder("net optional = {");
        if (config.netOptionalParam == null) {
            netLog.append("null");
        } else {
            netLog.append("rtt_2g:");
            if (config.netOptionalParam.rtt2G == null) {
                netLog.append("[null]");
            } else {
                netLog.append("[min:").append(config.netOptionalParam.rtt2G.min);
                netLog.append(", max:").append(config.netOptionalParam.rtt2G.max).append("]");
            }
            netLog.append(", rtt_3g:");
            if (config.netOptionalParam.rtt3G == null) {
                netLog.append("[null]");
            } else {
                netLog.append("[min:").append(config.netOptionalParam.rtt3G.min);
                netLog.append(", max:").append(config.netOptionalParam.rtt3G.max).append("]");
            }
            netLog.append(", rtt_4g:");
            if (config.netOptionalParam.rtt4G == null) {
                netLog.append("[null]");
            } else {
                netLog.append("[min:").append(config.netOptionalParam.rtt4G.min);
                netLog.append(", max:").append(config.netOptionalParam.rtt4G.max).append("]");
            }
            netLog.append(", rtt_wifi:");
            if (config.netOptionalParam.rttWifi == null) {
                netLog.append("[null]");
            } else {
                netLog.append("[min:").append(config.netOptionalParam.rttWifi.min);
                netLog.append(", max:").append(config.netOptionalParam.rttWifi.max).append("]");
            }
            netLog.append(", p2p:");
            if (config.netOptionalParam.p2p == null) {
                netLog.append("[null]");
            } else {
                netLog.append(config.netOptionalParam.p2p.enable);
            }
            netLog.append(", dTunnel:");
            if (config.netOptionalParam.dTunnel == null) {
                netLog.append("[null]");
            } else {
                netLog.append(config.netOptionalParam.dTunnel.enable);
            }
            netLog.append(", other:");
            if (config.netOptionalParam.threshold == null) {
                netLog.append("[null]");
            } else {
                netLog.append("[bandwidth:").append(config.netOptionalParam.threshold.bandwidthThreshold);
                netLog.append(", packet loss:").append(config.netOptionalParam.threshold.packetLossThreshold);
                netLog.append("]");
            }
        }
        netLog.append("}");
        Trace.logInfo("Config_J", netLog.toString());

        StringBuilder audioLog = new StringBuilder("audio_optional = {");
        if (config.audioOptionalParam == null) {
            audioLog.append("null");
        } else {
            audioLog.append("2g:");
            if (config.audioOptionalParam.bitrate2G == null) {
                audioLog.append("[null]");
            } else {
                audioLog.append("[v:").append(config.audioOptionalParam.bitrate2G.value);
                audioLog.append(", op:").append(config.audioOptionalParam.bitrate2G.operation);
                audioLog.append("]");
            }
            audioLog.append(", 3g:");
            if (config.audioOptionalParam.bitrate3G == null) {
                audioLog.append("[null]");
            } else {
                audioLog.append("[v:").append(config.audioOptionalParam.bitrate3G.value);
                audioLog.append(", op:").append(config.audioOptionalParam.bitrate3G.operation);
                audioLog.append("]");
            }
            audioLog.append(", 4g:");
            if (config.audioOptionalParam.bitrate4G == null) {
                audioLog.append("[null]");
            } else {
                audioLog.append("[v:").append(config.audioOptionalParam.bitrate4G.value);
                audioLog.append(", op:").append(config.audioOptionalParam.bitrate4G.operation);
                audioLog.append("]");
            }
            audioLog.append(", wifi:");
            if (config.audioOptionalParam.bitrateWifi == null) {
                audioLog.append("[null]");
            } else {
                audioLog.append("[v:").append(config.audioOptionalParam.bitrateWifi.value);
                audioLog.append(", op:").append(config.audioOptionalParam.bitrateWifi.operation);
                audioLog.append("]");
            }
            audioLog.append(", weight:");
            if (config.audioOptionalParam.weight == null) {
                audioLog.append("[null]");
            } else {
                audioLog.append("[up:").append(config.audioOptionalParam.weight.up);
                audioLog.append(", down:").append(config.audioOptionalParam.weight.down);
                audioLog.append("]");
            }
        }
        audioLog.append("}");
        Trace.logInfo("Config_J", audioLog.toString());

        StringBuilder videoLog = new StringBuilder("video_optional = {");
        if (config.videoOptionalParam == null) {
            videoLog.append("null");
        } else {
            videoLog.append("cellular:");
            if (config.videoOptionalParam.bitrateCellular == null) {
                videoLog.append("[null]");
            } else {
                videoLog.append("[v:").append(config.videoOptionalParam.bitrateCellular.value);
                videoLog.append(", op:").append(config.videoOptionalParam.bitrateCellular.operation);
                videoLog.append("]");
            }
            videoLog.append(", wifi:");
            if (config.videoOptionalParam.bitrateWifi == null) {
                videoLog.append("[null]");
            } else {
                videoLog.append("[v:").append(config.videoOptionalParam.bitrateWifi.value);
                videoLog.append(", op:").append(config.videoOptionalParam.bitrateWifi.operation);
                videoLog.append("]");
            }
            videoLog.append(", ethernet:");
            if (config.videoOptionalParam.bitrateEthernet == null) {
                videoLog.append("[null]");
            } else {
                videoLog.append("[v:").append(config.videoOptionalParam.bitrateEthernet.value);
                videoLog.append(", op:").append(config.videoOptionalParam.bitrateEthernet.operation);
                videoLog.append("]");
            }
        }
        videoLog.append("}");
        Trace.logInfo("Config_J", videoLog.toString());

        // The config is stored only after validation. BitrateController then takes its ranges from
        // the optional parameters.
        this.config = config;
        BitrateController.getInstance().applyConfig(EngineGlobals.appContext, config.netOptionalParam, config.audioOptionalParam,
                config.videoOptionalParam);
        // Proximity handling follows audioCallProximity from the start of the call; enableVideo
        // and onConnected change it later.
        this.audioDeviceManager.setProximityEnabled(this.audioCallProximity);
        VideoEngine2 vie = this.videoEngine;
        // The video engine gets the local uid both on its wrapper (used by takeSnapshot) and on
        // the capture engine.
        long userId = config.userId;
        vie.localUid = userId;
        vie.engine.setLocalUid(userId);
        this.videoEngine.setRotateInRendering(this.rotateInRendering);
        // The encode level starts from the device's level adjusted by videoQuality through
        // getFrameRateForLevel. The announced decode level is then raised to at least that value:
        // for example, maximum 4 and encode 5 give videoResolution max(4, 5) = 5. onConnected
        // later lowers the encode level to what the peer decodes.
        this.audioParameter = PayloadTypes.getPayloadType(this.multiMode);
        this.videoParameter = 5;
        this.videoEncodeResolution = EncodingPolicy.chooseLevelForDevice(EngineGlobals.appContext, this.multiMode);
        this.videoResolution = EncodingPolicy.maxResolutionLevel(this.multiMode);
        this.videoEncodeResolution = EncodingPolicy.getFrameRateForLevel(this.videoQuality, this.videoEncodeResolution);
        this.videoResolution = Math.max(this.videoResolution, this.videoEncodeResolution);
        // On the first join this picks the starting scene. Because sceneState is kept across calls
        // and the user map is empty here, later joins keep the previous scene, and no transition
        // fires at this point.
        this.updateSceneState();

        // Builds the native configuration from the now stored config and the levels computed
        // above, so it must come after them.
        net_config netConfig = this.buildNetConfig();
        // joinPending becomes true only when login() returns true. onLogin later clears it to
        // tell a join reply from a reconnect reply. A false login leaves it false and sends the
        // state back to idle.
        boolean result = this.netEngine.login(netConfig);
        this.joinPending.set(result);
        if (result) {
            this.state.set(3);
        } else {
            this.state.set(1);
        }
        if (result) {
            // The monitors restart from zero for the new call: CPU figures, the traffic baseline
            // (started = false makes the next poll take a fresh baseline) and memory. Then the
            // stats poll is scheduled.
            synchronized (this.statsLock) {
                StatsBundle bundle = this.statistics;
                bundle.data.reset();
                CpuMonitor cpu = bundle.cpuMonitor;
                cpu.totalCpuUsage = 0;
                cpu.appCpuUsage = 0;
                cpu.cpuFreq = 0L;
                UidStats traffic = bundle.trafficMonitor;
                traffic.started = false;
                traffic.txBytes = 0L;
                traffic.rxBytes = 0L;
                traffic.lastRxBytes = 0L;
                traffic.rxBytesNow = 0L;
                traffic.lastTxBytes = 0L;
                traffic.txBytesNow = 0L;
                ProcessInfo memory = bundle.memoryMonitor;
                memory.appMemoryMb = 0L;
                memory.availMemoryMb = 0L;
                this.startSessionStats();
            }
            this.syncNotifier.start();
            // The bitrate listener and network monitoring are started only on a successful login;
            // leaveChannel turns both off again.
            BitrateController.getInstance().registerListener(this, true);
            NetworkMonitor monitor = NetworkMonitor.instance;
            Trace.logInfo("NetworkMonitor_J", "Start network monitoring");
            monitor.setMonitoring(true);
        }
        Trace.logInfo("RtcEngineImpl", "joinChannel (" + (result ? "ok" : "failed") + ")");
        return result ? 0 : -5;
    }

    @Override
    public final synchronized int leaveChannel() {
        Trace.logInfo("RtcEngineImpl", "leaveChannel");
        this.joinPending.set(false);
        this.reconnectPending.set(false);
        if (!this.state.compareAndSet(3, 4)) {
            Trace.logError("RtcEngineImpl", "leaveChannel error (status not running)");
            return -1;
        } else {
            this.inChannel = false;
            this.stopSessionStats();
            this.audioDeviceManager.stop();
            this.syncNotifier.stop();

            BitrateController.getInstance().registerListener(this, false);
            NetworkMonitor monitor = NetworkMonitor.instance;
            Trace.logInfo("NetworkMonitor_J", "Stop network monitoring");
            monitor.setMonitoring(false);
            this.stopVideoSend();
            this.stopVideoRendering(-1L);
            this.stopVideoReceive(-1L);
            this.deleteVideoChannel(-1L);
            this.stopVoiceSend();
            this.stopVoicePlayout(-1L);
            this.stopVoiceReceiving(-1L);
            // deleteVoiceChannel collects each remote user's final voice counters before deleting
            // the channel, and summarizeVoiceStats below relies on them.
            this.deleteVoiceChannel(-1L);
            this.recEngine.stopAll();
            this.localRecordStarted = false;
            // summarizeVoiceStats also fills sessionStats, which onLogoutFinished later hands to
            // the app.
            VoiceRxStatistics rxStats = this.summarizeVoiceStats();
            this.netEngine.logout(rxStats.freezeSessionRate, rxStats.gapPacketCount, rxStats.outOfDatePacketCount);
            this.state.set(1);
            Trace.logInfo("RtcEngineImpl", "leaveChannel done");
            return 0;
        }
    }

    /**
     * Initial scenes: a live session starts at 1 when highQuality is set and at 2 otherwise; any
     * other session starts at 4 or 3. After that only two transitions exist. Scene 1 becomes 4
     * once more than one user is present and the profile is not 1; this saves the three audio
     * effect modes and switches them to platform implementations. Scene 4 returns to the previous
     * scene when a live session is down to one user; this restores the saved modes. Each switch
     * re-initialises the voice engine and sets its scene.
     */
    private void updateSceneState() {
        if (this.sceneState <= 0) {
            if (this.isLiveSession()) {
                this.sceneState = this.highQuality ? 1 : 2;
            } else {
                this.sceneState = this.highQuality ? 4 : 3;
            }
        } else {
            switch (this.sceneState) {
                case 1:
                    if (this.users.size() > 1 && this.channelProfile != 1) {
                        this.prevSceneState = this.sceneState;
                        this.sceneState = 4;
                        Trace.logInfo("RtcEngineImpl", "transition scene to high quality call!");
                        this.savedEchoCanceler = getAecMode();
                        this.savedNoiseSuppressor = getNsMode();
                        this.savedAutoGainControl = getAgcMode();
                        this.applyParameter("key_audio_effect_acoustic_echo_canceler", "audio_effect_mode_platform_builtin_priority");
                        this.applyParameter("key_audio_effect_noise_suppressor", "audio_effect_mode_platform_builtin_priority");
                        this.applyParameter("key_audio_effect_automatic_gain_control", "audio_effect_mode_platform_builtin_priority");
                        this.voiceEngine.init(this.highQuality);
                        this.voiceEngine.setScene(1);
                    }
                    break;
                case 4:
                    // Only a live session can leave scene 4. A non-live high-quality session that
                    // started in 4 stays there.
                    if (this.isLiveSession() && this.users.size() == 1) {
                        this.sceneState = this.prevSceneState;
                        Trace.logInfo("RtcEngineImpl", "transition scene to high quality live!");
                        this.applyParameter("key_audio_effect_acoustic_echo_canceler", this.savedEchoCanceler);
                        this.applyParameter("key_audio_effect_noise_suppressor", this.savedNoiseSuppressor);
                        this.applyParameter("key_audio_effect_automatic_gain_control", this.savedAutoGainControl);
                        this.voiceEngine.init(this.highQuality);
                        this.voiceEngine.setScene(2);
                    }
                    break;
                default:
                    break;
            }
        }
        Trace.logInfo("RtcEngineImpl", "rtc scene: " + this.sceneState + ", prev: " + this.prevSceneState);
    }

    /**
     * Called when the connection type changes. Outside state 3 the previous flag value stays.
     */
    private void refreshReconnectFlag() {
        if(this.state.get() == 3) {
            this.reconnectPending.set(this.netEngine.relogin());
        }

    }

    /**
     * Flattens the stored RtcConfig and the engine settings into the native net_config. Proxies
     * become one comma-joined string (null when there are none). TURN groups become comma-joined
     * lists separated by '#', and a LocalConfig turnServer replaces the configured list entirely.
     * checkproxy is set only when a proxy string exists; p2p and the double tunnel default to on
     * unless the optional parameters say otherwise.
     */
    private net_config buildNetConfig() {
        net_config config = new net_config();
        config.checkproxy = 0;
        config.client_type = this.config.userType;
        config.peer_client_type = this.config.peerUserType;
        config.app_key_source = this.config.appKeyChannel;
        StringBuilder sb = new StringBuilder();
        String str;
        // Empty or null proxy entries are skipped: {"a", "", "b"} yields "a,b".
        if(this.config.proxy != null) {
            for (String proxy : this.config.proxy) {
                if(!StringUtils.isEmpty(proxy)) {
                    if(sb.length() > 0) {
                        sb.append(",");
                    }

                    sb.append(proxy);
                }
            }
        }

        str = sb.toString();
        if(StringUtils.isEmpty(str)) {
            config.proxyip = null;
        } else {
            config.proxyip = str;
        }

        LocalConfig localConfig = LocalConfig.getInstance();
        // The override is written back into the stored RtcConfig's turn list, so later builds in
        // the same call see only the local server.
        if(localConfig.ready && StringUtils.isNotEmpty(localConfig.turnServer)) {
            List<List<String>> turnIpArrayLst = new ArrayList<>();
            ArrayList<String> turnIpLst = new ArrayList<>();
            turnIpLst.add(LocalConfig.getInstance().turnServer);
            turnIpArrayLst.add(turnIpLst);
            this.config.turn = turnIpArrayLst;
        }

        sb = new StringBuilder();

        // For example, [[t1, t2], [t3]] yields "t1,t2#t3". An empty group still adds its
        // separator: [[t1], []] yields "t1#".
        for (List<String> iplist : this.config.turn) {
            if (sb.length() > 0) {
                sb.append("#");
            }

            StringBuilder group = new StringBuilder();

            for (String ip : iplist) {
                if (!StringUtils.isEmpty(ip)) {
                    if (group.length() > 0) {
                        group.append(",");
                    }

                    group.append(ip);
                }
            }

            sb.append(group.toString());
        }

        config.turnip = sb.toString();
        if(!StringUtils.isEmpty(config.proxyip)) {
            config.checkproxy = 1;
        }

        // The id and channel are sent as decimal strings.
        config.id = "" + this.config.userId;
        config.channel = "" + this.config.channel;
        config.checkp2p = 1;
        config.double_tunnel = true;
        if(this.config.netOptionalParam != null) {
            if(this.config.netOptionalParam.p2p != null) {
                config.checkp2p = this.config.netOptionalParam.p2p.enable?1:0;
            }

            if(this.config.netOptionalParam.dTunnel != null) {
                config.double_tunnel = this.config.netOptionalParam.dTunnel.enable;
            }

            if(this.config.netOptionalParam.networkProxy != null) {
                config.use_net_proxy = true;
                config.net_proxy_scheme = this.config.netOptionalParam.networkProxy.scheme;
                config.net_proxy_username = this.config.netOptionalParam.networkProxy.userName;
                config.net_proxy_password = this.config.netOptionalParam.networkProxy.userPassword;
                config.net_proxy_address = this.config.netOptionalParam.networkProxy.host + ":" + this.config.netOptionalParam.networkProxy.port;
            }
        }

        config.checkpull = 0;
        if(StringUtils.isEmpty(this.logDir)) {
            config.log_path = "";
        } else {
            config.log_path = this.logDir;
        }

        config.client_name = "nrtc_net";
        // Same condition as the trace filter in the constructor: level 7 only when the app is
        // debuggable or the environment is dev, and the host-app check passes; otherwise level 6.
        config.log_level = !AppUtils.isDebuggable(EngineGlobals.appContext) && !"dev".equals(serverEnv())
                || !AppUtils.isNetEaseApp(EngineGlobals.appContext) ? 6 : 7;
        config.video_parameter = this.videoParameter;
        config.video_resolution = this.videoResolution;
        config.audio_parameter = this.audioParameter;
        // The voip mode is 2 with video enabled and 1 for audio only; enableVideo and disableVideo
        // later send the same values to the net engine.
        config.voip_mode = this.videoEnabled?2:1;
        config.encrypt_token = this.config.encryptToken;
        config.encrypt_type = this.config.encrypt_type;
        BitrateController bitrates = BitrateController.getInstance();
        config.net_type = bitrates.getNetworkType();
        config.bandwidth_threshold = BitrateController.getInstance().getBandwidthThreshold();
        config.packetloss_threshold = BitrateController.getInstance().getPacketLossThreshold();
        config.codec_rate_max_threshold = BitrateController.getInstance().getAudioBitrateRange().max;
        config.codec_rate_min_threshold = BitrateController.getInstance().getAudioBitrateRange().min;
        config.rate_down_weight = BitrateController.getInstance().getAudioDownWeight();
        config.rate_up_weight = BitrateController.getInstance().getAudioUpWeight();
        config.rtt_max_threshold = BitrateController.getInstance().getActiveRttMax();
        config.rtt_min_threshold = BitrateController.getInstance().getActiveRttMin();
        // isp_type stays 255 unless the SIM operator string starts with "460" and the remainder is
        // numeric. For example, "46001" leaves "01", which parses to 1.
        config.isp_type = 255;
        TelephonyManager tm = (TelephonyManager)EngineGlobals.appContext.getSystemService(Context.TELEPHONY_SERVICE);
        String carrier = tm != null?tm.getSimOperator():null;
        if(StringUtils.isNotEmpty(carrier) && carrier.startsWith("460")) {
            str = carrier.substring(3);
            if(StringUtils.isNumeric(str)) {
                config.isp_type = Integer.parseInt(str);
            }
        }

        config.os_type = this.osCategory;
        // The default display's closest aspect ratio is sent only when this SDK's versionCode is
        // at least 1011.
        if(versionCode() >= 1011) {
            Display display = ((WindowManager)EngineGlobals.appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            config.screen_resolution = AspectRatioTable.findClosestRatio(display.getWidth(), display.getHeight());
        }

        config.support_audio_record = this.supportAudioRecord;
        config.support_video_record = this.supportVideoRecord;
        config.multi_user = this.multiMode;
        // A non-empty live URL marks this client as the bypass host. RTMP bypass is requested only
        // in multi-user live sessions.
        config.bypass_is_host = !StringUtils.isEmpty(this.liveUrl);
        config.support_bypass_rtmp = this.multiMode && this.liveMode;
        config.bypass_rtmp_url = this.liveUrl;
        config.participant_mode = this.pipMode;
        config.layout_string = this.pipLayout;
        config.support_live_record = this.liveRecord;
        config.audio_high_quality = this.highQuality;
        return config;
    }

    private boolean isLiveSession() {
        return this.multiMode && this.liveMode;
    }

    /**
     * The local uid is ignored. With -1, a voice channel is created and receiving started for
     * every remote user (a failure on one user is printed and the loop continues), and then global
     * playout starts. A single uid gets its own channel and channel playout. Used both for a
     * joining user and to unmute a remote stream.
     */
    private void startVoicePlayout(long uid) {
        Trace.logInfo("RtcEngineImpl", "startVoicePlayout ->" + uid);
        if (this.config.userId != uid) {
            if (uid == -1L) {
                for (long item : this.users.keySet()) {
                    if (item != this.config.userId) {
                        try {
                            this.voiceEngine.createChannel(item);
                            this.voiceEngine.startReceive(item);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                VoiceEngine voe = this.voiceEngine;
                if (voe.engine.acquireEngine(false)) {
                    VoiceEngineNative engine = voe.engine;
                    engine.startPlayout(engine.handle);
                }
                voe.engine.releaseEngine();
            } else {
                this.voiceEngine.createChannel(uid);
                this.voiceEngine.startReceive(uid);
                VoiceEngine voe = this.voiceEngine;
                if (voe.engine.acquireEngine(false)) {
                    voe.engine.startChannelPlayout(uid);
                }
                voe.engine.releaseEngine();
            }
        }

        Trace.logInfo("RtcEngineImpl", "startVoicePlayout done");
    }

    /**
     * Same uid rules as startVoicePlayout: the local uid is ignored, -1 covers every remote user,
     * and a failure on one is printed and skipped.
     */
    private void stopVoiceReceiving(long uid) {
        Trace.logInfo("RtcEngineImpl", "stopVoiceReceiving ->" + uid);
        if (this.config.userId != uid) {
            if (uid == -1L) {
                for (long item : this.users.keySet()) {
                    if (item != this.config.userId) {
                        try {
                            this.voiceEngine.stopReceive(item);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } else {
                this.voiceEngine.stopReceive(uid);
            }
        }

        Trace.logInfo("RtcEngineImpl", "stopVoiceReceiving done");
    }

    /**
     * Each channel's counters are collected into voiceRxStats before the channel is deleted, so
     * the final values reach the session summary.
     */
    private void deleteVoiceChannel(long uid) {
        Trace.logInfo("RtcEngineImpl", "deleteVoiceChannel ->" + uid);
        if (this.config.userId != uid) {
            if (uid == -1L) {
                for (long item : this.users.keySet()) {
                    if (item != this.config.userId) {
                        try {
                            this.collectVoiceStats(item);
                            this.voiceEngine.deleteChannel(item);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } else {
                this.collectVoiceStats(uid);
                this.voiceEngine.deleteChannel(uid);
            }
        }

        Trace.logInfo("RtcEngineImpl", "deleteVoiceChannel done");
    }

    /**
     * With -1, only global playout stops and the channels stay. With a uid, only that channel's
     * playout stops, which is how a remote stream is muted.
     */
    private void stopVoicePlayout(long uid) {
        Trace.logInfo("RtcEngineImpl", "stopVoicePlayout ->" + uid);
        if (this.config.userId != uid) {
            if (uid == -1L) {
                VoiceEngine voe = this.voiceEngine;
                if (voe.engine.acquireEngine(false)) {
                    VoiceEngineNative engine = voe.engine;
                    engine.stopPlayout(engine.handle);
                }
                voe.engine.releaseEngine();
            } else {
                this.voiceEngine.stopPlayout(uid);
            }
        }

        Trace.logInfo("RtcEngineImpl", "stopVoicePlayout done");
    }

    /**
     * Chooses and installs the send codec, applies the local mute, then starts native sending and
     * the VoiceEngine Sender. Index 2 selects G.711; index 4 selects Opus; index 5 or any unknown
     * index uses the default codec. Opus runs at 48000 Hz only when the device check passes,
     * otherwise at 16000 Hz; highQuality picks 2 channels with 20 ms frames over 1 channel with 60
     * ms frames. The bitrate is BitrateController's initial audio value. Returns false if native
     * send fails to start or a Sender is already running.
     */
    private boolean startVoiceSend() {
        Trace.logInfo("RtcEngineImpl", "startVoiceSend");
        boolean highQuality;
        // Only when onLogin allowed high quality is the native device check made; otherwise 16000
        // Hz is used.
        if (this.deviceHighQualityAudio) {
            VoiceEngine voe = this.voiceEngine;
            boolean supported = false;
            if (voe.engine.acquireEngine(false)) {
                VoiceEngineNative engine = voe.engine;
                supported = engine.isDeviceHighQualityAudioSupported(engine.handle);
            }
            voe.engine.releaseEngine();
            highQuality = supported;
        } else {
            highQuality = false;
        }

        BitrateController.getInstance().updateAudioBitrate(highQuality, this.highQuality);
        int bitrate = BitrateController.getInstance().getAudioBitrateRange().init;
        CodecInst codecInst;
        switch(this.remoteAudioCodec) {
            case 2:
                Trace.logInfo("CodecG711Inst_J", "create codec 60ms");
                codecInst = new CodecG711Inst();
                break;
            case 4:
                if (this.highQuality) {
                    Trace.logInfo("CodecOpusInst", "create codec 20ms, high quality:true");
                    // For example, highQuality set but the device check failing gives 16000 Hz, 2
                    // channels, 20 ms frames.
                    codecInst = new CodecOpusInst(highQuality?48000:16000, 2, 20);
                } else {
                    Trace.logInfo("CodecOpusInst", "create codec 60ms, high quality:false");
                    codecInst = new CodecOpusInst(highQuality?48000:16000, 1, 60);
                }
                break;
            case 5:
                codecInst = DefaultCodecInst.create();
                break;
            default:
                codecInst = null;
                break;
        }

        if (codecInst == null) {
            codecInst = DefaultCodecInst.create();
        }

        codecInst.bitrate = bitrate;
        codecInst.dtx = this.dtxEnable;
        VoiceEngine codecVoe = this.voiceEngine;
        if (codecVoe.engine.acquireEngine(false)) {
            VoiceEngineNative engine = codecVoe.engine;
            engine.setSendCodec(engine.handle, codecInst.payloadType, codecInst.sampleRate, codecInst.channels,
                    codecInst.frameSize, codecInst.bitrate, codecInst.dtx, codecInst.complexity, codecInst.fec,
                    codecInst.vbr, codecInst.packetLoss, codecInst.bandwidth);
        }
        codecVoe.engine.releaseEngine();
        this.voiceEngine.setMute(this.localAudioMuted);
        // Sender mode 2 for the high-quality scene and 1 otherwise. The mode is fixed when the
        // Sender is created, and an existing Sender object is reused with its original mode.
        int senderMode = this.isHighQualityScene()?2:1;
        VoiceEngine sendVoe = this.voiceEngine;
        boolean result = false;
        if (sendVoe.sender == null) {
            sendVoe.sender = sendVoe.new Sender(senderMode);
        }
        if (!sendVoe.sender.running.get()) {
            if (sendVoe.engine.acquireEngine(false)) {
                VoiceEngineNative engine = sendVoe.engine;
                result = engine.startSend(engine.handle) == 0;
            }
            sendVoe.engine.releaseEngine();
            if (result) {
                sendVoe.sender.start();
            }
        } else {
            Trace.logInfo("VoiceEngine_J", "sender is already running");
        }
        return Preconditions.checkResult(result, "RtcEngineImpl", "voe#startSend");
    }

    /**
     * High quality means scene 1, or highQuality together with channel profile 1.
     */
    private boolean isHighQualityScene() {
        return this.sceneState == 1 || this.highQuality && this.channelProfile == 1;
    }

    /**
     * A running Sender is stopped and discarded, so the next startVoiceSend builds one with the
     * current scene's mode. The native stop result is only logged.
     */
    private void stopVoiceSend() {
        VoiceEngine voe = this.voiceEngine;
        boolean result = false;
        if (voe.sender != null && voe.sender.running.get()) {
            voe.sender.stop();
            voe.sender = null;
        }
        if (voe.engine.acquireEngine(false)) {
            VoiceEngineNative engine = voe.engine;
            result = engine.stopSend(engine.handle) == 0;
        }
        voe.engine.releaseEngine();
        Preconditions.checkResult(result, "RtcEngineImpl", "voe#stopSend");
    }

    /**
     * Requires the local user in users, which onConnected adds before calling this. Configures the
     * protocol version from the local net version, the crop ratio, codec, live mode and encode
     * format, then starts or stops sending according to localVideoMuted.
     */
    private void startVideoSend() {
        Trace.logInfo("RtcEngineImpl", "startVideoSend");
        if (!this.videoEnabled) {
            Trace.logError("RtcEngineImpl", "video unsupported！");
        } else {
            ChannelUser info = this.users.get(this.config.userId);
            int videoProtoVer = protocolVersionFor(info.netVersion);
            Trace.logInfo("RtcEngineImpl", "local video protocol ver -> " + videoProtoVer);
            this.videoEngine.setProtocolVersion(this.config.userId, videoProtoVer);
            this.videoEngine.setFixedCropRatio(this.fixedCropRatio);
            this.videoEngine.setCodec(this.config.userId, this.remoteVideoCodec);
            this.videoEngine.engine.setLiveMode(this.isLiveSession());
            VideoFormat fmt = ResolutionTable.getResolution(this.videoEncodeResolution);
            this.videoEngine.setEncodeFormat(fmt.width, fmt.height, this.videoFrameRate);
            if (this.localVideoMuted) {
                this.videoEngine.stopSend();
            } else {
                this.videoEngine.startSend();
            }

        }
    }

    private boolean stopVideoSend() {
        Trace.logInfo("RtcEngineImpl", "stopVideoSend");
        this.videoEngine.stopSend();
        Trace.logInfo("RtcEngineImpl", "stopVideoSend done");
        return true;
    }

    /**
     * Each remote user's protocol version is derived from the lower of Netlib's version and the
     * user's own version. For example, min(14, 12) = 12 gives protocol 1. A single uid not in the
     * map is skipped silently; false is returned only for the local uid.
     */
    private boolean startVideoReceive(long uid) {
        Trace.logInfo("RtcEngineImpl", "startVideoReceive ->" + uid);
        boolean result = false;
        if (this.config.userId != uid) {
            if (uid == -1L) {
                for (ChannelUser item : this.users.values()) {
                    if (item.uid == this.config.userId) {
                        continue;
                    }
                    this.videoEngine.createChannel(item.uid, protocolVersionFor(Math.min(Netlib.version(), item.netVersion)));
                    this.videoEngine.setCodec(item.uid, this.remoteVideoCodec);
                    this.videoEngine.setProtocolVersion(item.uid, protocolVersionFor(Math.min(Netlib.version(), item.netVersion)));
                    this.videoEngine.startReceive(item.uid);
                    this.videoEngine.startRender(item.uid);
                }

                result = true;
            } else {
                ChannelUser info = this.users.get(uid);
                if (info != null) {
                    this.videoEngine.createChannel(info.uid, protocolVersionFor(Math.min(Netlib.version(), info.netVersion)));
                    this.videoEngine.setCodec(info.uid, this.remoteVideoCodec);
                    this.videoEngine.setProtocolVersion(info.uid, protocolVersionFor(Math.min(Netlib.version(), info.netVersion)));
                    this.videoEngine.startReceive(info.uid);
                    this.videoEngine.startRender(info.uid);
                }

                result = true;
            }
        }

        Trace.logInfo("RtcEngineImpl", "startVideoReceive done");
        return result;
    }

    /**
     * With -1 the local user is included, unlike in the voice helpers.
     */
    private void deleteVideoChannel(long uid) {
        Trace.logInfo("RtcEngineImpl", "deleteVideoChannel ->" + uid);
        if (uid == -1L) {
            for (ChannelUser item : this.users.values()) {
                this.videoEngine.deleteChannel(item.uid);
            }
        } else {
            this.videoEngine.deleteChannel(uid);
        }

        Trace.logInfo("RtcEngineImpl", "deleteVideoChannel done");
    }

    /**
     * With -1, rendering stops for every entry in users, the local one included.
     */
    private void stopVideoRendering(long uid) {
        Trace.logInfo("RtcEngineImpl", "stopVideoRending(" + uid + ") start");
        if (uid == -1L) {
            for (ChannelUser item : this.users.values()) {
                this.videoEngine.stopRender(item.uid);
            }
        } else {
            this.videoEngine.stopRender(uid);
        }

        Trace.logInfo("RtcEngineImpl", "stopVideoRending(" + uid + ") done");
    }

    /**
     * With -1, receiving stops for every entry in users, the local one included.
     */
    private void stopVideoReceive(long uid) {
        Trace.logInfo("RtcEngineImpl", "stopVideoReceive(" + uid + ") start");
        if (uid == -1L) {
            for (ChannelUser item : this.users.values()) {
                this.videoEngine.stopReceive(item.uid);
            }
        } else {
            this.videoEngine.stopReceive(uid);
        }

        Trace.logInfo("RtcEngineImpl", "stopVideoReceive(" + uid + ") done");
    }

    @Override
    public final synchronized int setupLocalVideoRenderer(IVideoRender renderer, int renderMode, boolean mirror) {
        Trace.logInfo("RtcEngineImpl", "setupLocalVideoRenderer:" + (renderer == null ? "null" : renderer) + ",render mode:" + renderMode + ", mirror:" + mirror);
        if (!this.videoEnabled) {
            Trace.logInfo("RtcEngineImpl", "setup local video renderer error: video is not enabled!");
            return -1;
        } else {
            if (renderer != null && renderer.isAttachedToSession() && this.config != null && renderer.getAttachedSession() != this.config.userId) {
                throw new RuntimeException("the canvas already attached a user, reused need detach.");
            } else {
                return this.videoEngine.engine.setupRenderer(renderer, mirror, renderMode) ? 0 : -1;
            }
        }
    }

    @Override
    public final synchronized int setupRemoteVideoRenderer(IVideoRender renderer, long uid, int renderMode, boolean mirror) {
        Preconditions.checkArgument(uid != 0L, "uid can not be 0.");
        Trace.logInfo("RtcEngineImpl", "setupRemoteVideoRenderer:" + (renderer == null ? "null" : renderer) + ", uid:" + uid + ",render mode:" + renderMode + ", mirror:" + mirror);
        if (!this.videoEnabled) {
            Trace.logInfo("RtcEngineImpl", "setup remote video renderer error: video is not enabled!");
            return -1;
        } else {
            if (renderer != null && renderer.isAttachedToSession() && renderer.getAttachedSession() != uid) {
                throw new RuntimeException("the canvas already attached a user, reused need detach.");
            } else {
                return this.videoEngine.channelManager.setupRenderer(uid, renderer, mirror, renderMode) ? 0 : -1;
            }
        }
    }

    @Override
    public final synchronized int takeSnapshot(long uid) {
        Trace.logInfo("RtcEngineImpl", "takeSnapshot: " + uid);
        VideoEngine2 vie = this.videoEngine;
        boolean taken = uid == vie.localUid ? vie.engine.takeSnapshot() : vie.channelManager.takeSnapshot(uid);
        return taken ? 0 : -1;
    }

    @Override
    public final synchronized int setRole(int role) {
        Trace.logInfo("RtcEngineImpl", "setRole: " + role);
        if (this.config == null) {
            Trace.logInfo("RtcEngineImpl", "setRole config is null");
            return -1;
        } else if (!this.multiMode) {
            Trace.logInfo("RtcEngineImpl", "role only supported multi mode");
            return -2;
        } else if (role == this.multiModeRole) {
            return 0;
        } else {
            this.multiModeRole = role;
            if (this.inChannel) {
                if (this.multiModeRole == 1) {
                    this.stopAVRecording(0L);
                    this.stopAudioRecording();
                    this.stopAudioMixing();
                    this.stopVideoSend();
                    this.stopVideoPreview();
                    this.stopVoiceSend();
                } else {

                    if (!this.startVoiceSend()) {
                        postEvent(this.callbackHandler, new EventTask(this.eventHandler) {
                            @Override
                            final void dispatch(IRtcEventHandler eventHandler) {
                                eventHandler.onDeviceEvent(RtcDeviceEvent.AUDIO_RECORDER_OPEN_ERROR, "start voice send error");
                            }
                        });
                    }

                    this.startVideoPreview();
                    this.startVideoSend();
                }
            }

            return 0;
        }
    }

    @Override
    public final synchronized int getRole() {
        return this.multiModeRole;
    }

    @Override
    public final synchronized int enableVideo() {
        Trace.logInfo("RtcEngineImpl", "enable video");
        if (!this.videoEnabled) {
            this.videoEnabled = PermissionUtils.hasCameraPermission(EngineGlobals.appContext);
            // Before the call is connected, connecting starts the video with the rest.
            if (this.videoEnabled && this.inChannel) {
                Trace.logInfo("RtcEngineImpl", "switchToVideoMode");
                this.audioDeviceManager.setAudioDevice(0);
                this.audioDeviceManager.setProximityEnabled(false);
                if (!this.isAudience()) {
                    this.startVideoSend();
                }
                this.startVideoReceive(-1L);
                this.netEngine.setVoipMode(this.videoEnabled ? 2 : 1);
                this.notifySyncState(Signalling.MessageType.SYNC_MODE, -1L);
            }
        } else {
            Trace.logInfo("RtcEngineImpl", "video is already enabled");
        }
        if (this.videoEnabled) {
            OrientationListener listener = this.orientationListener;
            synchronized (listener.lock) {
                if (listener.sensor == null) {
                    Trace.logError("WindowOrientationListener_J", "Cannot detect sensors. Not enabled");
                } else if (!listener.enabled) {
                    listener.listener.reset();
                    listener.sensorManager.registerListener(listener.listener, listener.sensor, listener.sensorDelay, listener.handler);
                    listener.enabled = true;
                }
            }
        }
        Trace.logInfo("RtcEngineImpl", "enable video : " + this.videoEnabled);
        return this.videoEnabled ? 0 : -2;
    }

    @Override
    public final synchronized int disableVideo() {
        Trace.logInfo("RtcEngineImpl", "disable video");
        if (this.videoEnabled) {
            this.videoEnabled = false;
            if (this.state.get() == 3) {
                Trace.logInfo("RtcEngineImpl", "switchToAudioMode");
                this.audioDeviceManager.setProximityEnabled(this.audioCallProximity);
                this.stopVideoSend();
                this.stopVideoPreview();
                this.stopVideoReceive(-1L);
                this.netEngine.setVoipMode(this.videoEnabled ? 2 : 1);
                this.notifySyncState(Signalling.MessageType.SYNC_MODE, -1L);
            }
        } else {
            Trace.logInfo("RtcEngineImpl", "video is already enabled");
        }
        if (!this.videoEnabled) {
            OrientationListener listener = this.orientationListener;
            synchronized (listener.lock) {
                if (listener.sensor == null) {
                    Trace.logError("WindowOrientationListener_J", "Cannot detect sensors. Invalid disable");
                } else if (listener.enabled) {
                    listener.sensorManager.unregisterListener(listener.listener);
                    listener.enabled = false;
                }
            }
        }
        return !this.videoEnabled ? 0 : -1;
    }

    @Override
    public final synchronized int muteLocalVideoStream(boolean mute) {
        Trace.logInfo("RtcEngineImpl", "muteLocalVideoStream: " + mute);
        if (this.isAudience()) {
            Trace.logInfo("RtcEngineImpl", "audience, unsupported muteLocalVideoStream");
            return -1;
        } else {
            this.localVideoMuted = mute;
            if (this.inChannel) {
                if (mute) {
                    this.videoEngine.stopSend();
                } else {
                    this.videoEngine.startSend();
                }

                this.notifySyncState(Signalling.MessageType.SYNC_VIDEO_CAMERA, -1L);
            }

            return 0;
        }
    }

    @Override
    public final synchronized int muteRemoteVideoStream(long uid, boolean mute) {
        Trace.logInfo("RtcEngineImpl", "muteRemoteVideoStream: " + uid + "#" + mute);
        if (mute) {
            if (!this.remoteVideoStreamMuted(uid)) {
                this.stopVideoReceive(uid);
            }
        } else if (this.remoteVideoStreamMuted(uid)) {
            this.startVideoReceive(uid);
        }

        return 0;
    }

    @Override
    public final synchronized boolean localVideoStreamMuted() {
        return this.localVideoMuted;
    }

    @Override
    public final synchronized boolean remoteVideoStreamMuted(long uid) {
        // "Muted" means the uid's receive session is not running, including when no session
        // exists.
        return !this.videoEngine.channelManager.isRunning(uid);
    }

    /**
     * Sends the current audio mute, camera state and video mode to one uid when uid > 0, or
     * otherwise to every user except the local one. Nothing is sent before onConnected or after
     * dispose.
     */
    private void notifySyncState(Signalling.MessageType type, long uid) {
        if (this.syncNotifier != null && this.inChannel) {
            Signalling.SyncState state = new Signalling.SyncState(this.localAudioStreamMuted(), this.videoEngine.engine.isCameraOn(), this.videoEnabled?2:1);
            ArrayList<Long> uids;
            if (uid > 0L) {
                uids = new ArrayList<>();
                uids.add(uid);
            } else {
                uids = new ArrayList<>(this.users.keySet());
                uids.remove(Long.valueOf(this.config.userId));
            }

            this.syncNotifier.send(type, state, uids);
        }
    }

    @Override
    public final synchronized int startAVRecording(long uid) {
        boolean result = this.recEngine != null && this.initLocalRecord() && this.recEngine.startAVRecording(uid == this.config.userId ? 0L : uid);
        return result?0:-1;
    }

    @Override
    public final synchronized int stopAVRecording(long uid) {
        boolean result = this.recEngine != null && this.recEngine.stopAVRecording(uid == this.config.userId ? 0L : uid);
        return result?0:-1;
    }

    @Override
    public final synchronized int startAudioRecording() {
        boolean result = this.recEngine != null && this.initLocalRecord() && this.recEngine.startAudioRecording();
        return result?0:-1;
    }

    @Override
    public final synchronized int stopAudioRecording() {
        boolean result = this.recEngine != null && this.recEngine.stopAudioRecording();
        return result?0:-1;
    }

    /**
     * Creates <external files>/record/<yyyyMMddHHmmss> and initialises RecEngine there, returning
     * true at once on later calls. It needs storage permission and external storage. An existing
     * entry with that name is deleted before mkdirs; if mkdirs fails, nothing is initialised and
     * false is returned.
     */
    private boolean initLocalRecord() {
        if (this.localRecordStarted) {
            return true;
        } else if (!PermissionUtils.hasStoragePermission(EngineGlobals.appContext)) {
            Trace.logError("RtcEngineImpl", "init local record error: no permission!");
            return false;
        } else if (EngineGlobals.appContext.getExternalFilesDir("record") == null) {
            Trace.logError("RtcEngineImpl", "init local record error: can not find dir!");
            return false;
        } else {
            File recordDir = EngineGlobals.appContext.getExternalFilesDir("record");
            String recDir = recordDir != null?recordDir.getAbsolutePath():null;
            if (StringUtils.isEmpty(recDir)) {
                return false;
            } else {
                String currTime = (new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())).format(new Date());
                String savePath = recDir + "/" + currTime;
                File saveDir = new File(savePath);
                if (saveDir.exists()) {
                    saveDir.delete();
                }

                return saveDir.mkdirs()?(this.localRecordStarted = this.recEngine.init(this, this, saveDir.getAbsolutePath())):false;
            }
        }
    }

    @Override
    public final void onLowStorage(final long spaceInBytes) {
        Trace.logError("RtcEngineImpl", "onLowStorageSpaceWarning ->" + spaceInBytes);
        postEvent(this.callbackHandler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler eventHandler) {
                eventHandler.onLowStorageSpaceWarning(spaceInBytes);
            }
        });
        if (spaceInBytes < 10485760L) {
            this.recEngine.stopAll();
            this.localRecordStarted = false;
        }

    }

    @Override
    public final void onAvRecordingCompleted(long uid, final String file) {
        // The recorder reports the local user as uid 0; this turns it back into the real uid
        // before the app sees it.
        final long realUid = uid == 0L?this.config.userId:uid;
        Trace.logInfo("RtcEngineImpl", "onAVRecordingCompletion ->" + uid);
        postEvent(this.callbackHandler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler eventHandler) {
                eventHandler.onAVRecordingCompletion(realUid, file);
            }
        });
    }

    @Override
    public final void onAudioRecordingCompleted(final String file) {
        Trace.logInfo("RtcEngineImpl", "onAudioRecordingCompletion");
        postEvent(this.callbackHandler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler eventHandler) {
                eventHandler.onAudioRecordingCompletion(file);
            }
        });
    }

    @Override
    public final boolean setUserRecording(long uid, long recorder) {
        if (!this.voiceEngine.setRecorder(uid, recorder)) {
            return false;
        }
        if (this.remoteVideoCodec == 5) {
            VideoEngine2 vie = this.videoEngine;
            if (uid == 0L ? !vie.engine.setRecorder(recorder) : !vie.channelManager.setRecorder(uid, recorder)) {
                this.voiceEngine.setRecorder(uid, 0L);
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean setAudioRecording(long recorder) {
        VoiceEngine voe = this.voiceEngine;
        boolean result = false;
        if (voe.engine.acquireEngine(false)) {
            VoiceEngineNative engine = voe.engine;
            result = engine.registerAudioRecording(engine.handle, recorder);
        }
        voe.engine.releaseEngine();
        return result;
    }

    /**
     * In live sessions with another user present, the encoder is capped at 15 fps: 25 becomes 15,
     * and 10 stays 10. Alone, it returns to videoFrameRate. Called after each join and leave.
     */
    private void applyLiveFrameRate() {
        if (this.isLiveSession()) {
            VideoFormat format = this.videoEngine.engine.getEncodeFormat();
            if (this.users.size() > 1) {
                if (format.frameRate > 15) {
                    this.videoEngine.setEncodeFormat(format.width, format.height, 15);
                }
            } else {
                this.videoEngine.setEncodeFormat(format.width, format.height, this.videoFrameRate);
            }
        }
    }

    @Override
    public final synchronized int startAudioMixing(String filePath, boolean loop, boolean replace, int cycle, float volume) {
        if (this.isAudience()) {
            Trace.logInfo("RtcEngineImpl", "audience unsupported startAudioMixing");
            return -1;
        }
        if (this.voiceEngine == null) {
            Trace.logError("RtcEngineImpl", "start audio mixing error, voe is null!");
            return -2;
        }
        if (StringUtils.isEmpty(filePath)) {
            Trace.logError("RtcEngineImpl", "start audio mixing error, file path is empty!");
            return -3;
        }
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            if (volume < 0.0F) {
                volume = 0.0F;
            }
            if (volume > 1.0F) {
                volume = 1.0F;
            }
            this.mixingVolume = Math.round(volume * 10.0F) / 10.0F;
            Trace.logInfo("RtcEngineImpl", "start audio mixing (file:" + file.getName() + ",loop:" + loop + ",replace:" + replace
                    + ",cycle:" + cycle + ",volume:" + this.mixingVolume + ")");
            VoiceEngine voe = this.voiceEngine;
            int result = -1;
            if (voe.engine.acquireEngine(false)) {
                VoiceEngineNative engine = voe.engine;
                if ((result = engine.startAudioMixing(engine.handle, filePath, loop, replace, cycle, this.mixingVolume)) == 0) {
                    voe.engine.startChannelPlayout(0L);
                }
            }
            voe.engine.releaseEngine();
            return result;
        }
        Trace.logError("RtcEngineImpl", "start audio mixing error, file illegality!");
        return -4;
    }

    @Override
    public final synchronized int stopAudioMixing() {
        if (this.isAudience()) {
            Trace.logInfo("RtcEngineImpl", "audience unsupported stopAudioMixing");
            return -1;
        }
        if (this.voiceEngine == null) {
            Trace.logError("RtcEngineImpl", "stop audio mixing error, voe is null!");
            return -2;
        }
        Trace.logInfo("RtcEngineImpl", "stop audio mixing");
        VoiceEngine voe = this.voiceEngine;
        int result = -1;
        if (voe.engine.acquireEngine(false)) {
            VoiceEngineNative engine = voe.engine;
            if ((result = engine.stopAudioMixing(engine.handle)) == 0) {
                voe.engine.stopChannelPlayout(0L);
            }
        }
        voe.engine.releaseEngine();
        return result;
    }

    @Override
    public final synchronized int resumeAudioMixing() {
        if (this.voiceEngine == null) {
            Trace.logError("RtcEngineImpl", "resume audio mixing error, voe is null!");
            return -1;
        }
        Trace.logInfo("RtcEngineImpl", "resume audio mixing");
        VoiceEngine voe = this.voiceEngine;
        if (voe.engine.acquireEngine(false)) {
            VoiceEngineNative engine = voe.engine;
            engine.resumeAudioMixing(engine.handle);
        }
        voe.engine.releaseEngine();
        return 0;
    }

    @Override
    public final synchronized int pauseAudioMixing() {
        if (this.voiceEngine == null) {
            Trace.logError("RtcEngineImpl", "pause audio mixing error, voe is null!");
            return -1;
        }
        Trace.logInfo("RtcEngineImpl", "pause audio mixing");
        VoiceEngine voe = this.voiceEngine;
        if (voe.engine.acquireEngine(false)) {
            VoiceEngineNative engine = voe.engine;
            engine.pauseAudioMixing(engine.handle);
        }
        voe.engine.releaseEngine();
        return 0;
    }

    @Override
    public final void onLogin(final auth_result result) {
        // Each flag is consumed atomically, so a duplicate reply neither repeats a join report nor
        // counts as a second reconnect.
        boolean joined = this.joinPending.compareAndSet(true, false);
        boolean reconnected = this.reconnectPending.compareAndSet(true, false);
        this.authCode = result.code;
        if (this.authCode == 101) {
            HandlerUtils.post(this.mainHandler, new Runnable() {
                @Override
                public final void run() {
                    RtcEngineImpl.this.refreshNetStats();
                    RtcEngineImpl.this.statistics.data.flush();
                }
            });
        }
        if (joined || reconnected) {
            Trace.logInfo("RtcEngineImpl", "onConnectedServer->" + result.toString());
            if (this.state.get() != 3) {
                Trace.logInfo("RtcEngineImpl", "status not running");
                return;
            }
            // High-quality device audio needs both the local setting and the server's approval.
            this.deviceHighQualityAudio = this.highQuality && result.audioQualityLegal;
            if (!reconnected || result.code != 200) {
                postSyncEvent(this.callbackHandler, new EventTask(this.eventHandler) {
                    @Override
                    final void dispatch(IRtcEventHandler eventHandler) {
                        eventHandler.onJoinedChannel(result.code, result.videoFileName, result.audioFileName);
                    }
                });
            }
            if (this.multiMode && result.code == 200) {
                rtc_parameter param = new rtc_parameter();
                param.audio_parameter = PayloadTypes.getPayloadType(this.multiMode);
                param.video_parameter = 5;
                param.video_resolution = EncodingPolicy.maxResolutionLevel(this.multiMode);
                param.my_protocal_version = Netlib.version();
                param.other_protocal_version = Netlib.version();
                param.other_screen_resolution = 0;
                param.other_net_type = 2;
                this.onConnected(param);
            }
        }
    }

    @Override
    public final synchronized void onConnected(rtc_parameter param) {
        Trace.logInfo("RtcEngineImpl", "onCallEstablished");
        Trace.logInfo("RtcEngineImpl", param.toString());
        if (this.state.get() != 3) {
            Trace.logInfo("RtcEngineImpl", "status not running");
        } else if (!this.inChannel) {
            this.inChannel = true;
            int protocolVersion = Math.min(param.my_protocal_version, param.other_protocal_version);
            Trace.logInfo("RtcEngineImpl", "my protocol version -> " + param.my_protocal_version);
            Trace.logInfo("RtcEngineImpl", "remote protocol version -> " + param.other_protocal_version);
            ChannelUser self = new ChannelUser();
            self.uid = this.config.userId;
            self.netVersion = protocolVersion;
            // The local user must be registered before startVideoSend, which reads this entry.
            this.users.put(this.config.userId, self);
            synchronized (this.statsLock) {
                this.voiceTxStats.uid = this.config.userId;
                this.voiceTxStats.joinedTimestamp = SystemClock.elapsedRealtime();
            }

            this.remoteAudioCodec = param.audio_parameter;
            Trace.logInfo("RtcEngineImpl", "audio codec index -> " + this.remoteAudioCodec);
            this.remoteVideoCodec = param.video_parameter;
            Trace.logInfo("RtcEngineImpl", "video codec index -> " + this.remoteVideoCodec);
            Trace.logInfo("RtcEngineImpl", "video other decode resolution index -> " + param.video_resolution);
            this.remoteVideoResolution = param.video_resolution;
            // For example, a local encode level of 6 and a peer decode level of 4 leave 4.
            this.videoEncodeResolution = Math.min(this.videoEncodeResolution, this.remoteVideoResolution);
            Trace.logInfo("RtcEngineImpl", "video encode resolution index -> " + this.videoEncodeResolution);
            if (protocolVersion < 24) {
                Trace.logInfo("RtcEngineImpl", "disable audio high quality");
                this.highQuality = false;
            }

            // Blocks until the main looper has delivered onCallEstablished, so the app sees it
            // before any event posted afterwards.
            postSyncEvent(this.callbackHandler, new EventTask(this.eventHandler) {
                @Override
                final void dispatch(IRtcEventHandler eventHandler) {
                    eventHandler.onCallEstablished();
                }
            });

            // Inlined start of the audio device manager. It must run on the main thread and does
            // nothing when the manager is already running. The initial route is device 0 with
            // video and 2 without.
            AudioDeviceManager deviceManager = this.audioDeviceManager;
            int initDevice = this.videoEnabled ? 0 : 2;
            boolean musicStream = this.isHighQualityScene();
            Preconditions.requireNonNull(Integer.valueOf(initDevice), "RtcAudioDeviceManager start error, default audio device is null");
            Preconditions.requireNonNull(this, "RtcAudioDeviceManager start error, event callback is null");
            Trace.logInfo("RtcAudioDeviceManager", "start");
            HandlerUtils.checkIsOnMainThread();
            if (deviceManager.state == AudioDeviceManager.State.RUNNING) {
                Trace.logError("RtcAudioDeviceManager", "AudioManager is already active");
            } else {
                Trace.logDebug("RtcAudioDeviceManager", "AudioManager starts...");
                deviceManager.listener = this;
                deviceManager.state = AudioDeviceManager.State.RUNNING;
                // The system audio mode, speakerphone and microphone mute states are saved here,
                // before being changed, so that they can be restored later.
                deviceManager.savedAudioMode = deviceManager.audioManager.getMode();
                deviceManager.savedSpeakerphoneOn = deviceManager.audioManager.isSpeakerphoneOn();
                deviceManager.savedMicrophoneMute = deviceManager.audioManager.isMicrophoneMute();
                Trace.logInfo("RtcAudioDeviceManager", "save system audio state[audio mode:"
                        + AudioDeviceManager.audioModeToString(deviceManager.savedAudioMode) + ", microphone mute:"
                        + deviceManager.savedMicrophoneMute + ", speakerphone on:" + deviceManager.savedSpeakerphoneOn + "]");
                deviceManager.hasWiredHeadset = deviceManager.audioManager.isWiredHeadsetOn();
                deviceManager.audioFocusListener = new AudioDeviceManager.FocusChangeListener(deviceManager);
                // Stream type 3 is STREAM_MUSIC and 0 is STREAM_VOICE_CALL. Focus gain 2 requests
                // transient focus, and a result of 1 means granted; a refused request is only
                // logged.
                int streamType = musicStream ? 3 : 0;
                if (deviceManager.audioManager.requestAudioFocus(deviceManager.audioFocusListener, streamType, 2) == 1) {
                    Trace.logInfo("RtcAudioDeviceManager", "Audio focus request granted for " + (musicStream ? "STREAM_MUSIC" : "STREAM_VOICE_CALL"));
                } else {
                    Trace.logError("RtcAudioDeviceManager", "Audio focus request failed");
                }
                // High-quality scenes use MODE_NORMAL (0). Other calls use MODE_IN_CALL (2) for a
                // fixed list of manufacturer and model pairs and MODE_IN_COMMUNICATION (3) for
                // every other device.
                int audioMode;
                selectMode: {
                    if (musicStream) {
                        audioMode = 0;
                    } else {
                        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
                            if (Build.MODEL.equalsIgnoreCase("MI 3C")) {
                                audioMode = 2;
                                break selectMode;
                            }
                            if (Build.MODEL.equalsIgnoreCase("MI 5")) {
                                audioMode = 2;
                                break selectMode;
                            }
                        }
                        if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
                            if (Build.MODEL.equalsIgnoreCase("HUAWEI G510-0010")) {
                                audioMode = 2;
                                break selectMode;
                            }
                            if (Build.MODEL.equalsIgnoreCase("HUAWEI A199")) {
                                audioMode = 2;
                                break selectMode;
                            }
                        }
                        Build.MANUFACTURER.equalsIgnoreCase("HTC");
                        if (Build.MANUFACTURER.equalsIgnoreCase("LENOVO")) {
                            if (Build.MODEL.equalsIgnoreCase("Lenovo K910e")) {
                                audioMode = 2;
                                break selectMode;
                            }
                            if (Build.MODEL.equalsIgnoreCase("Lenovo S860e")) {
                                audioMode = 2;
                                break selectMode;
                            }
                            if (Build.MODEL.equalsIgnoreCase("Lenovo A750e")) {
                                audioMode = 2;
                                break selectMode;
                            }
                        }
                        // The remaining model checks fall through to 3 only when none of the
                        // listed models match.
                        audioMode = Build.MANUFACTURER.equalsIgnoreCase("YuLong") && Build.MODEL.equals("9070") ? 2
                                : Build.MODEL.equals("SM701") ? 2
                                : Build.MODEL.equalsIgnoreCase("A0001") ? 2
                                : !Build.MODEL.equalsIgnoreCase("XT1058") && !Build.MODEL.equalsIgnoreCase("XT1053")
                                && !Build.MODEL.equalsIgnoreCase("XT1060")
                                ? Build.MANUFACTURER.equalsIgnoreCase("Sony") && Build.MODEL.equalsIgnoreCase("L39h")
                                ? 2 : 3 : 2;
                    }
                }
                Trace.logInfo("RtcAudioDeviceManager", "set audio mode: " + AudioDeviceManager.audioModeToString(audioMode));
                deviceManager.audioManager.setMode(audioMode);
                Trace.logDebug("RtcAudioDeviceManager", "audio mode is: " + AudioDeviceManager.audioModeNames[deviceManager.audioManager.getMode()]);
                // A timer logs the maximum volumes of streams 2, 0 and 3 every 10 seconds,
                // starting immediately.
                AudioDeviceManager.VolumeLogger volumeLogger = deviceManager.volumeLogger;
                volumeLogger.timer = new Timer("VolumeLogger");
                volumeLogger.timer.schedule(volumeLogger.new LogVolumeTask(volumeLogger.audioManager.getStreamMaxVolume(2),
                        volumeLogger.audioManager.getStreamMaxVolume(0), volumeLogger.audioManager.getStreamMaxVolume(3)),
                        0L, 10000L);
                deviceManager.setMute(false);
                // User and current route selections are reset; the default route is set only if
                // none was chosen earlier.
                deviceManager.userSelectedDevice = -1;
                deviceManager.selectedDevice = -1;
                if (deviceManager.defaultDevice == -1) {
                    deviceManager.defaultDevice = initDevice;
                }
                deviceManager.availableDevices.clear();
                // Bluetooth headset support starts only with the permission, off-call SCO
                // availability, an uninitialised manager and an adapter; each failure is logged
                // and audio continues without it. On success, the headset profile proxy (profile
                // 1) is requested and receivers for connection, audio and SCO state are
                // registered.
                BluetoothManager bluetooth = deviceManager.bluetoothManager;
                HandlerUtils.checkIsOnMainThread();
                Trace.logDebug("BluetoothManager", "start");
                if (!PermissionUtils.hasBluetoothPermission(bluetooth.context)) {
                    Trace.logError("BluetoothManager", "Missing permission android.permission.BLUETOOTH");
                } else if (!bluetooth.audioManager.isBluetoothScoAvailableOffCall()) {
                    Trace.logError("BluetoothManager", "Bluetooth is not available off call");
                } else if (bluetooth.state != BluetoothManager.State.UNINITIALIZED) {
                    Trace.logError("BluetoothManager", "Invalid BT state");
                } else {
                    bluetooth.bluetoothHeadset = null;
                    bluetooth.bluetoothDevice = null;
                    bluetooth.scoConnectionAttempts = 0;
                    bluetooth.adapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetooth.adapter == null) {
                        Trace.logError("BluetoothManager", "Bluetooth is not supported  on this hardware platform");
                    } else {
                        BluetoothManager.logBluetoothAdapterInfo(bluetooth.adapter);
                        if (!bluetooth.adapter.getProfileProxy(bluetooth.context, bluetooth.profileListener, 1)) {
                            Trace.logError("BluetoothManager", "BluetoothAdapter.getProfileProxy(HEADSET) failed");
                        } else {
                            IntentFilter filter = new IntentFilter();
                            filter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
                            filter.addAction("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED");
                            filter.addAction("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
                            ReceiverUtil.registerReceiver(bluetooth.context, bluetooth.receiver, filter);
                            Trace.logDebug("BluetoothManager", "HEADSET profile state: "
                                    + BluetoothManager.stateToString(bluetooth.adapter.getProfileConnectionState(1)));
                            Trace.logDebug("BluetoothManager", "Bluetooth proxy for headset profile has started");
                            bluetooth.state = BluetoothManager.State.HEADSET_UNAVAILABLE;
                            Trace.logDebug("BluetoothManager", "start done: BT state=" + bluetooth.state);
                        }
                    }
                }
                // Routes are re-evaluated, and then wired headset plug events are watched.
                deviceManager.updateAudioDeviceState();
                ReceiverUtil.registerReceiver(deviceManager.context, deviceManager.wiredHeadsetReceiver, new IntentFilter("android.intent.action.HEADSET_PLUG"));
                // The proximity sensor is registered once at SENSOR_DELAY_NORMAL (3), the
                // wake-lock helper is enabled once, and a display listener is registered when one
                // exists.
                CallProximityManager proximity = deviceManager.proximityManager;
                Trace.logInfo("CallProximityManager", "start tracking");
                if (proximity.proximitySensor != null && !proximity.sensorRegistered) {
                    proximity.tracking = true;
                    Log.d("CallProximityManager", "Register sensor");
                    proximity.sensorManager.registerListener(proximity, proximity.proximitySensor, 3);
                    proximity.sensorRegistered = true;
                }
                if (!proximity.wakeLockHelperEnabled) {
                    proximity.wakeLockHelper.setEnabled(true);
                    proximity.wakeLockHelperEnabled = true;
                }
                if (proximity.displayListener != null) {
                    CallProximityManager.DisplayListener displayListener = proximity.displayListener;
                    displayListener.displayManager.registerDisplayListener(displayListener, null);
                }
                Trace.logDebug("RtcAudioDeviceManager", "AudioManager started");
            }
            // Proximity is active only in audio-only calls with audioCallProximity set.
            this.audioDeviceManager.setProximityEnabled(!this.videoEnabled && this.audioCallProximity);

            BitrateController bitrates = BitrateController.getInstance();
            int peerNet;
            if (this.multiMode) {
                peerNet = 0;
            } else {
                // In a one-to-one call, the peer's network type is mapped to the code
                // BitrateController expects. Multi-user sessions pass 0.
                peerNet = toConnectionType(param.other_net_type);
            }
            // BitrateController bases its minimum level on the peer's connection type.
            bitrates.setMinLevel(peerNet);

            if (this.isAudience()) {
                Trace.logInfo("RtcEngineImpl", "role is audience");
            } else {
                if (!this.startVoiceSend()) {
                    postEvent(this.callbackHandler, new EventTask(this.eventHandler) {
                        @Override
                        final void dispatch(IRtcEventHandler eventHandler) {
                            eventHandler.onDeviceEvent(RtcDeviceEvent.AUDIO_RECORDER_OPEN_ERROR, "start voice send error");
                        }
                    });
                }

                this.startVideoSend();
            }

            // Queued users are replayed through onUserJoin, which now sees inChannel as true; the
            // queue is cleared only after the loop finishes.
            for (Long pendingUid : this.pendingUsers.keySet()) {
                long uid = pendingUid;
                this.onUserJoin(uid, this.pendingUsers.get(uid));
            }

            this.pendingUsers.clear();
        } else {
            Trace.logInfo("RtcEngineImpl", "reConnecting");
        }
    }

    @Override
    public final void onP2pState(int p2pState) {
        Trace.logInfo("RtcEngineImpl", "onP2PState->" + p2pState);
        this.p2pConnected = p2pState == 4;
    }

    @Override
    public final synchronized void onUserJoin(final long uid, user_info data) {
        Trace.logInfo("RtcEngineImpl", "onUserJoin->" + uid + ", " + data.toString());
        if (!this.inChannel) {
            this.pendingUsers.put(uid, data);
            Trace.logInfo("RtcEngineImpl", "pending user");
        } else if (this.state.get() != 3) {
            Trace.logInfo("RtcEngineImpl", "status not running");
        } else {
            if (this.users.containsKey(uid)) {
                this.videoEngine.stopRender(uid);
                this.videoEngine.stopReceive(uid);
                this.videoEngine.deleteChannel(uid);
                this.voiceEngine.stopPlayout(uid);
                this.voiceEngine.stopReceive(uid);
                this.voiceEngine.deleteChannel(uid);
                if (this.syncNotifier != null) {
                    this.syncNotifier.removeUser(uid);
                }
            } else {
                ChannelUser user = new ChannelUser();
                user.uid = uid;
                user.netVersion = data.net_version;
                user.joinType = data.join_type;
                this.users.put(uid, user);
            }

            // The user is already in the map, so a multi-user call can now move from scene 1 to
            // scene 4.
            this.updateSceneState();
            // collectUserStats removes the uid's old entries, so the null checks below always
            // create fresh statistics stamped with this join time.
            synchronized (this.statsLock) {
                this.collectUserStats(uid);
                long ts = SystemClock.elapsedRealtime();
                if (this.voiceRxStats.get(uid) == null) {
                    VoiceRxStatistics rxStats = new VoiceRxStatistics();
                    rxStats.uid = uid;
                    rxStats.joinedTimestamp = ts;
                    this.voiceRxStats.put(uid, rxStats);
                }

                if (this.videoRxStats.get(uid) == null) {
                    VideoRxStatistics rxStats = new VideoRxStatistics();
                    rxStats.uid = uid;
                    rxStats.joinedTimestamp = ts;
                    this.videoRxStats.put(uid, rxStats);
                }
            }

            this.startVoicePlayout(uid);
            this.startVideoReceive(uid);
            this.applyLiveFrameRate();
            postEvent(this.callbackHandler, new EventTask(this.eventHandler) {
                @Override
                final void dispatch(IRtcEventHandler eventHandler) {
                    eventHandler.onUserJoined(uid);
                }
            });
            // Only the new user gets the full sync, so it learns the current mute, camera and mode
            // state.
            this.notifySyncState(Signalling.MessageType.SYNC_ALL_STATUS, uid);
        }
    }

    @Override
    public final synchronized void onUserLeave(final long uid, final int reason) {
        Trace.logInfo("RtcEngineImpl", "onUserLeave->" + uid + " #" + reason);
        if (this.state.get() != 3) {
            Trace.logInfo("RtcEngineImpl", "status not running");
        } else {
            this.stopVoicePlayout(uid);
            this.stopVoiceReceiving(uid);
            this.deleteVoiceChannel(uid);
            this.stopVideoRendering(uid);
            this.stopVideoReceive(uid);
            this.deleteVideoChannel(uid);
            this.users.remove(uid);
            this.syncNotifier.removeUser(uid);
            this.applyLiveFrameRate();
            Trace.logInfo("RtcEngineImpl", "user remained->" + this.users.size());
            this.updateSceneState();
            final RtcStats stats = this.collectUserStats(uid);
            postEvent(this.callbackHandler, new EventTask(this.eventHandler) {
                @Override
                final void dispatch(IRtcEventHandler eventHandler) {
                    eventHandler.onUserLeave(uid, stats, reason);
                }
            });
        }
    }

    @Override
    public final void onVideoRecv(byte[] data, long uid, int timestamp, int length) {
        if (this.inChannel) {
            ReceiverManager channels = this.videoEngine.channelManager;
            try {
                channels.lock.readLock().lock();
                VideoSession session = channels.receivers.get(uid);
                if (session != null) {
                    session.onPacket(timestamp, data, length);
                }
            } finally {
                channels.lock.readLock().unlock();
            }
            VideoSampleWindow window = this.statistics.data.videoRxSamples;
            long size = length;
            synchronized (window.lock) {
                long now = SystemClock.elapsedRealtime();
                // While the window is still empty (slot 0 is 0), the first sample is written
                // without shifting.
                if (window.timestamps[0] != 0L) {
                    System.arraycopy(window.timestamps, 0, window.timestamps, 1, 89);
                    System.arraycopy(window.sizes, 0, window.sizes, 1, 89);
                }
                window.timestamps[0] = now;
                window.sizes[0] = size << 3;
            }
        }
    }

    @Override
    public final void onAudioRecv(byte[] buff, long uid, int timestamp, int length) {
        if (this.inChannel) {
            VoiceEngine voe = this.voiceEngine;
            if (voe.engine.acquireEngine(false)) {
                VoiceEngineNative engine = voe.engine;
                engine.receivePacket(engine.handle, uid, buff, 0, length, timestamp);
            }
            voe.engine.releaseEngine();
            AudioSampleWindow window = this.statistics.data.audioRxSamples;
            long size = length;
            synchronized (window.lock) {
                long now = SystemClock.elapsedRealtime();
                if (window.timestamps[0] != 0L) {
                    System.arraycopy(window.timestamps, 0, window.timestamps, 1, 89);
                    System.arraycopy(window.sizes, 0, window.sizes, 1, 89);
                }
                window.timestamps[0] = now;
                window.sizes[0] = size << 3;
            }
        }
    }

    @Override
    public final void onServerDisconnected() {
        Trace.logInfo("RtcEngineImpl", "onDisconnectServer");
        if (this.state.get() != 3) {
            Trace.logInfo("RtcEngineImpl", "status not running");
        } else {
            postEvent(this.callbackHandler, new EventTask(this.eventHandler) {
                @Override
                final void dispatch(IRtcEventHandler eventHandler) {
                    eventHandler.onDisconnectServer();
                }
            });
        }
    }

    @Override
    public final void onLogoutFinished() {
        Trace.logInfo("RtcEngineImpl", "onSelfLeave");
        postEvent(this.callbackHandler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler eventHandler) {
                eventHandler.onLeaveChannel(RtcEngineImpl.this.sessionStats);
            }
        });
    }

    @Override
    public final void onPeerDisconnected() {
        Trace.logInfo("RtcEngineImpl", "onPeerDisconnected");
    }

    @Override
    public final void onNetStateChange(final long uid, final int quality, NetStats2 sta) {
        Trace.logInfo("RtcEngineImpl", "onNetChange->" + quality);
        if (this.state.get() != 3) {
            Trace.logInfo("RtcEngineImpl", "status not running");
        } else {
            this.networkType = quality;
            if (sta != null && uid == this.config.userId) {
                int lostRate = Math.max(sta.audioLostRate, sta.videoLostRate);
                VoiceEngine voe = this.voiceEngine;
                float rate = lostRate / 100.0F;
                if (voe.engine.acquireEngine(false)) {
                    VoiceEngineNative engine = voe.engine;
                    engine.setPacketLossRate(engine.handle, rate);
                }
                voe.engine.releaseEngine();
            }

            final NetStats stats = new NetStats();
            // Without stats the quality is reported with empty figures.
            if (sta != null) {
                stats.rtt = sta.rtt;
                stats.audioLostRate = sta.audioLostRate;
                stats.videoLostRate = sta.videoLostRate;
            }
            postEvent(this.callbackHandler, new EventTask(this.eventHandler) {
                @Override
                final void dispatch(IRtcEventHandler eventHandler) {
                    eventHandler.onNetworkQuality(uid, quality, stats);
                }
            });
        }
    }

    @Override
    public final int onAudioSendRateChange(int rate) {
        Trace.logInfo("RtcEngineImpl", "Voice bitrate->" + rate);
        if (this.state.get() != 3) {
            Trace.logInfo("RtcEngineImpl", "status not running");
        }

        if (this.voiceEngine != null) {
            VoiceEngine voe = this.voiceEngine;
            long bitrate = rate;
            if (voe.engine.acquireEngine(false)) {
                VoiceEngineNative engine = voe.engine;
                engine.setSendCodecRate(engine.handle, bitrate);
            }
            voe.engine.releaseEngine();
        }
        return 0;
    }

    @Override
    public final void onOtherNetChange(int netType) {
        Trace.logInfo("RtcEngineImpl", "onPeerNetTypeChange->" + netType);
        if (this.state.get() != 3) {
            Trace.logInfo("RtcEngineImpl", "status not running");
        } else {
            BitrateController.getInstance().setMinLevel(toConnectionType(netType));
        }
    }

    /**
     * The RtcConnectionType code of a net_config network type; unknown types give 0.
     */
    private static int toConnectionType(int netType) {
        switch (netType) {
            case 1:
                return 40;
            case 2:
                return 20;
            case 11:
                return 50;
            case 12:
                return 30;
            default:
                return 0;
        }
    }

    @Override
    public final void onProtocolIncompatible(final int status) {
        Trace.logInfo("RtcEngineImpl", "onProtocolIncompatible->" + status);
        if (this.state.get() != 3) {
            Trace.logInfo("RtcEngineImpl", "status not running");
        } else {
            postEvent(this.callbackHandler, new EventTask(this.eventHandler) {
                @Override
                final void dispatch(IRtcEventHandler eventHandler) {
                    eventHandler.onProtocolIncompatible(status);
                }
            });
        }
    }

    @Override
    public final int onSendFrequencyChange(int ms) {
        Trace.logInfo("RtcEngineImpl", "voice packet size->" + ms);
        return -1;
    }

    @Override
    public final int onVideoSendRateChange(int rate) {
        Trace.logInfo("RtcEngineImpl", "Video bitrate->" + rate);
        if (this.state.get() != 3) {
            Trace.logInfo("RtcEngineImpl", "status not running");
            return -1;
        } else {
            if (this.videoEngine.engine.isCameraOn()) {
                this.videoEngine.engine.setBitrate(rate);
            }

            return 0;
        }
    }

    @Override
    public final void onAppNotify(byte[] msg, long uid) {
        if (msg != null && this.syncNotifier != null && this.users.containsKey(uid)) {
            this.syncNotifier.onMessage(new String(msg), uid);
        }

    }

    @Override
    public final void onLive(int event) {
        Trace.logInfo("RtcEngineImpl", "onLiveEvent:" + event);
        if (this.eventHandler != null) {
            this.eventHandler.onLiveEvent(event);
        }

    }

    @Override
    public final void onLocalFrame(byte[] data, int offset, int len) {
        if (this.netEngine != null) {
            NetEngine net = this.netEngine;
            if (net.initialized) {
                Netlib netlib = net.netlib;
                netlib.sendAudio(netlib.handle, data, offset, len);
            }
            AudioSendSampleWindow window = this.statistics.data.audioTxSamples;
            long length = len;
            synchronized (window.lock) {
                long now = SystemClock.elapsedRealtime();
                if (window.timestamps[0] != 0L) {
                    System.arraycopy(window.timestamps, 0, window.timestamps, 1, 89);
                    System.arraycopy(window.sizes, 0, window.sizes, 1, 89);
                }
                window.timestamps[0] = now;
                window.sizes[0] = length << 3;
            }
        }

    }

    @Override
    public final void onRemoteFrame(byte[] data, int size, int ts) {
        if (this.netEngine != null) {
            NetEngine net = this.netEngine;
            if (net.initialized) {
                Netlib netlib = net.netlib;
                netlib.sendVideo(netlib.handle, data, size, ts);
            }
            VideoSendSampleWindow window = this.statistics.data.videoTxSamples;
            long length = size;
            synchronized (window.lock) {
                long now = SystemClock.elapsedRealtime();
                if (window.timestamps[0] != 0L) {
                    System.arraycopy(window.timestamps, 0, window.timestamps, 1, 89);
                    System.arraycopy(window.sizes, 0, window.sizes, 1, 89);
                }
                window.timestamps[0] = now;
                window.sizes[0] = length << 3;
            }
        }

    }

    @Override
    public final synchronized int muteRemoteAudioStream(long uid, boolean mute) {
        if (mute) {
            if (!this.remoteAudioStreamMuted(uid)) {
                this.stopVoicePlayout(uid);
            }
        } else if (this.remoteAudioStreamMuted(uid)) {
            this.startVoicePlayout(uid);
        }

        return 0;
    }

    @Override
    public final synchronized int muteLocalAudioStream(boolean mute) {
        if (this.isAudience()) {
            Trace.logInfo("RtcEngineImpl", "audience unsupported muteLocalAudioStream");
            return -1;
        } else {
            this.voiceEngine.setMute(mute);
            this.localAudioMuted = mute;
            if (this.inChannel) {
                this.notifySyncState(Signalling.MessageType.SYNC_AUDIO_MUTE, -1L);
            }

            return 0;
        }
    }

    @Override
    public final synchronized boolean localAudioStreamMuted() {
        VoiceEngine voe = this.voiceEngine;
        boolean muted = false;
        if (voe.engine.acquireEngine(false)) {
            VoiceEngineNative engine = voe.engine;
            muted = engine.isMute(engine.handle);
        }
        voe.engine.releaseEngine();
        return muted;
    }

    @Override
    public final synchronized boolean remoteAudioStreamMuted(long uid) {
        VoiceEngine voe = this.voiceEngine;
        boolean playing = false;
        if (voe.engine.acquireEngine(false)) {
            VoiceEngineNative engine = voe.engine;
            playing = engine.playing(engine.handle, uid);
        }
        voe.engine.releaseEngine();
        return !playing;
    }

    @Override
    public final synchronized boolean isSpeakerOn() {
        AudioDeviceManager deviceManager = this.audioDeviceManager;
        HandlerUtils.checkIsOnMainThread();
        return deviceManager.selectedDevice == 0;
    }

    @Override
    public final synchronized int setSpeakerOn(boolean on) {
        this.audioDeviceManager.setAudioDevice(on?0:2);
        return 0;
    }

    @Override
    public final void sendMessage(String msg, long uid) {
        if (this.inChannel && this.state.get() == 3 && this.netEngine != null) {
            NetEngine net = this.netEngine;
            if (net.initialized) {
                byte[] bytes = msg.getBytes(Charset.forName("UTF-8"));
                Netlib netlib = net.netlib;
                netlib.sendNotify(netlib.handle, bytes, bytes.length, uid);
            } else {
                Trace.logError("NetEngine", "set command error, not initialized!");
            }
        } else {
            Trace.logInfo("RtcEngineImpl", "can not send command");
        }

    }

    @Override
    public final void onMuteChanged(final long uid, final boolean muted) {
        Trace.logInfo("RtcEngineImpl", "onMuteStatusChange->" + uid + "#" + muted);
        postEvent(this.callbackHandler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler eventHandler) {
                eventHandler.onUserMuteAudio(uid, muted);
            }
        });
    }

    @Override
    public final void onCameraChanged(final long uid, final boolean enabled) {
        Trace.logInfo("RtcEngineImpl", "onCameraStatusChange->" + uid + "#" + enabled);
        postEvent(this.callbackHandler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler eventHandler) {
                eventHandler.onUserMuteVideo(uid, !enabled);
            }
        });
    }

    @Override
    public final void onModeChanged(final long uid, final int mode) {
        Trace.logInfo("RtcEngineImpl", "onRtcModeChange->" + uid + "#" + mode);
        postEvent(this.callbackHandler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler eventHandler) {
                eventHandler.onUserEnableVideo(uid, mode == 2);
            }
        });
    }

    @Override
    public final void onFirstVideoFrameAvailable(final long sid) {
        Trace.logInfo("RtcEngineImpl", "onFirstVideoFrameAvailable->" + sid);
        postEvent(this.callbackHandler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler eventHandler) {
                eventHandler.onFirstVideoFrameAvailable(sid);
            }
        });
    }

    @Override
    public final void onVideoDeviceEvent(long sid, final int error, final String errorMessage) {
        Trace.logInfo("RtcEngineImpl", "onVideoDeviceEvent->" + sid + "#" + error + "#" + errorMessage);
        postEvent(this.callbackHandler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler eventHandler) {
                eventHandler.onDeviceEvent(toVideoDeviceEvent(error), errorMessage);
            }
        });
    }

    @Override
    public final void onRemoteKeyFrameNeeded(long sid) {
        if (!this.multiMode && (SystemClock.elapsedRealtime() - this.lastKeyFrameRequestTime) > 1000L * (this.networkType + 1)) {
            this.notifySyncState(Signalling.MessageType.REQ_VIDEO_KEY_FRAME, sid);
            Trace.logInfo("RtcEngineImpl", "request remote key frame!");
            this.lastKeyFrameRequestTime = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public final void onVideoFpsReported(final long sid, final int level) {
        if (this.fpsReported) {
            postEvent(this.callbackHandler, new EventTask(this.eventHandler) {
                @Override
                final void dispatch(IRtcEventHandler eventHandler) {
                    eventHandler.onVideoFpsReported(sid, level);
                }
            });
        }
    }

    @Override
    public final void onFirstVideoFrameRendered(final long sid) {
        Trace.logInfo("RtcEngineImpl", "onFirstFrameRendered->" + sid);
        postEvent(this.callbackHandler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler eventHandler) {
                eventHandler.onFirstVideoFrameRendered(sid);
            }
        });
    }

    @Override
    public final void onVideoFrameResolutionChanged(final long sid, final int cx, final int cy, final int rot) {
        Trace.logInfo("RtcEngineImpl", "onFrameResolutionChanged->" + sid + "#" + cx + "x" + cy + ":" + rot);
        postEvent(this.callbackHandler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler eventHandler) {
                eventHandler.onVideoFrameResolutionChanged(sid, cx, cy, rot);
            }
        });
    }

    @Override
    public final void onTakeSnapshotResult(final long sid, final boolean success, final String path) {
        Trace.logInfo("RtcEngineImpl", "onSnapshot->" + sid + "#" + success);
        postEvent(this.callbackHandler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler eventHandler) {
                eventHandler.onTakeSnapshotResult(sid, success, path);
            }
        });
    }

    @Override
    public final void onVideoCapturerStarted(final boolean isPreviewing) {
        postEvent(this.callbackHandler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler eventHandler) {
                eventHandler.onVideoCapturerStarted(isPreviewing);
            }
        });
    }

    @Override
    public final void onVideoCapturerStopped() {
        postEvent(this.callbackHandler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler eventHandler) {
                eventHandler.onVideoCapturerStopped();
            }
        });
    }

    @Override
    public final boolean onFrame(VideoFrame frame, boolean renderFrame) {
        return this.eventHandler == null || this.eventHandler.onVideoFrameFilter(frame, renderFrame);
    }

    @Override
    public final void onKeyFrameRequested(long uid) {
        Trace.logInfo("RtcEngineImpl", "onRequestKeyFrame->" + uid);
        this.videoEngine.engine.requestKeyFrame();
    }

    @Override
    public final void onBitrateChanged(boolean netChanged, boolean audioChanged, boolean videoChanged) {
        if (this.inChannel) {
            BitrateRange video = BitrateController.getInstance().getVideoBitrateRange();
            BitrateRange audio = BitrateController.getInstance().getAudioBitrateRange();
            this.netEngine.setBitrateThreshold(audio.max, audio.min, BitrateController.getInstance().getActiveRttMax(),
                    BitrateController.getInstance().getActiveRttMin(), video.max, video.min, video.init);
            this.videoQuality = BitrateController.getInstance().getVideoLevel();
            this.netEngine.setVideoQuality(this.videoQuality);
            if (netChanged || videoChanged) {
                Trace.logInfo("RtcEngineImpl", "video bitrate -> " + video.toString());
            }

            if (netChanged || audioChanged) {
                Trace.logInfo("RtcEngineImpl", "audio bitrate -> " + audio.toString());
            }
        }

    }

    @Override
    public final void onConnectionTypeChanged(final int newConnectionType) {
        Trace.logInfo("RtcEngineImpl", "onConnectionTypeChanged (" + newConnectionType + ")");
        postEvent(this.callbackHandler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler eventHandler) {
                eventHandler.onConnectionTypeChanged(newConnectionType);
            }
        });
        if(newConnectionType != 70) {
            if(this.config.userType == 2) {
                HandlerUtils.postAtFront(this.callbackHandler, new Runnable() {
                    @Override
                    public final void run() {
                        RtcEngineImpl.this.refreshReconnectFlag();
                    }
                });
            } else {
                this.refreshReconnectFlag();
            }
        }

    }

    @Override
    public final void onAudioDeviceEvent(final int deviceEvent, final String deviceName) {
        Trace.logInfo("RtcEngineImpl", "onAudioDeviceEvent->" + deviceEvent + "#" + deviceName);
        postEvent(this.callbackHandler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler eventHandler) {
                eventHandler.onDeviceEvent(toAudioDeviceEvent(deviceEvent), deviceName);
            }
        });
    }

    @Override
    public final boolean onRecordFrame(AudioFrame frame) {
        return this.eventHandler == null || this.eventHandler.onAudioFrameFilter(frame);
    }

    @Override
    public final void onSpeakerReport(final int totalUser, long[] users, int[] volumes, final int totalVolume) {
        if (this.speakerUids == null || this.speakerVolumes == null || this.speakerUids.length < totalUser) {
            this.speakerUids = new long[totalUser];
            this.speakerVolumes = new int[totalUser];
        }

        for(int i = 0; i < totalUser; ++i) {
            long suid = users[i];
            int volume = volumes[i];
            if(suid == 0L) {
                suid = this.config.userId;
            }

            this.speakerUids[i] = suid;
            this.speakerVolumes[i] = volume;
        }

        postEvent(this.callbackHandler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler eventHandler) {
                eventHandler.onReportSpeaker(totalUser, RtcEngineImpl.this.speakerUids, RtcEngineImpl.this.speakerVolumes, totalVolume);
            }
        });
    }

    @Override
    public final void onMixingEvent(final int event) {
        Trace.logInfo("RtcEngineImpl", "onAudioMixingEvent->" + event);
        postEvent(this.callbackHandler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler eventHandler) {
                eventHandler.onAudioMixingEvent(toAudioMixingEvent(event));
            }
        });
    }

    /**
     * Returns the first remote uid the map yields, in ConcurrentHashMap's unspecified order, or 0
     * when the local user is alone.
     */
    private long getFirstRemoteUid() {
        for (long u : this.users.keySet()) {
            if(u != this.config.userId) {
                return u;
            }
        }

        return 0L;
    }

    /**
     * Version 12 maps to protocol 1, 13 and above to 2, and anything lower to 0.
     */
    private static int protocolVersionFor(int ver) {
        int ret;
        if(ver == 12) {
            ret = 1;
        } else if(ver >= 13) {
            ret = 2;
        } else {
            ret = 0;
        }

        return ret;
    }

    @Override
    public final void onAudioDeviceChanged(int device, Set<Integer> devices) {
        if (this.voiceEngine != null) {
            VoiceEngine voe = this.voiceEngine;
            if (voe.engine.acquireEngine(false)) {
                VoiceEngineNative engine = voe.engine;
                engine.notifyAudioRouter(engine.handle, device);
            }
            voe.engine.releaseEngine();
        }

        postEvent(this.callbackHandler, new AudioDeviceChangedTask(this, this.eventHandler, device, devices));
    }

    /**
     * A null handler drops the event silently.
     */
    private static void postEvent(Handler handler, EventTask task) {
        if(handler != null) {
            HandlerUtils.post(handler, task);
        }
    }

    /**
     * Blocks the caller until the handler has run the task. onJoinedChannel and onCallEstablished
     * use this so that they reach the app before anything posted later.
     */
    private static void postSyncEvent(Handler handler, EventTask task) {
        if(handler != null) {
            HandlerUtils.postAndWait(handler, task);
        }
    }

    /**
     * Schedules a StatsPollRunnable 2000 ms ahead; a second call while one is scheduled does
     * nothing.
     */
    private void startSessionStats() {
        synchronized(this.statsLock) {
            if(this.sessionStatsTask == null) {
                Trace.logInfo("RtcEngineImpl", "start session stats");
                this.sessionStatsTask = new StatsPollRunnable(this);
                this.mainHandler.postDelayed(this.sessionStatsTask, 2000L);
            }

        }
    }

    /**
     * Removes the pending poll and clears the reference, so a later start schedules again.
     */
    private void stopSessionStats() {
        synchronized(this.statsLock) {
            if(this.sessionStatsTask != null) {
                this.mainHandler.removeCallbacks(this.sessionStatsTask);
                this.sessionStatsTask = null;
                Trace.logInfo("RtcEngineImpl", "stop session stats");
            }

        }
    }

    /**
     * Copies session identity and the latest RTT and loss rates into slot sampleCount % 30 of the
     * ring. It does not advance sampleCount, so repeated calls before the next poll overwrite the
     * same slot.
     */
    final void refreshNetStats() {
        SessionInfo session = this.netEngine.getSessionInfo();
        NetStats2 stats = this.netEngine.getStats();
        this.statistics.data.turnIp = session.sessionId;
        this.statistics.data.proxyIp = session.sessionData;
        this.statistics.data.live = this.liveMode && this.multiMode;
        this.statistics.data.meeting = this.multiMode;
        this.statistics.data.channelId = this.config.channel;
        this.statistics.data.uid = this.config.userId;
        this.statistics.data.connectState = this.authCode;
        this.statistics.data.pushUrl = this.liveUrl;
        this.statistics.data.p2p = this.p2pConnected;
        StatsData data = this.statistics.data;
        data.rtt[data.sampleCount % 30] = stats.rtt;
        data.audioLostRates[data.sampleCount % 30] = stats.audioLostRate;
        data.videoLostRates[data.sampleCount % 30] = stats.videoLostRate;
    }

    /**
     * Closes out a user's statistics: both the voice and video entries are removed, and the voice
     * entry is folded into best, worst and the historical packet totals. When no voice entry
     * existed, the returned RtcStats carries only the uid.
     */
    private RtcStats collectUserStats(long uid) {
        RtcStats rtcStats = new RtcStats();
        rtcStats.uid = uid;
        synchronized(this.statsLock) {
            VoiceRxStatistics rxStats = this.voiceRxStats.get(uid);
            this.voiceRxStats.delete(uid);
            if(rxStats != null) {
                rxStats.sessionDuration = SystemClock.elapsedRealtime() - rxStats.joinedTimestamp;
                rtcStats.freezeSessionRate = rxStats.freezeSessionRate;
                rtcStats.duration = rxStats.sessionDuration;
                if(this.worstVoiceRxStats == null || this.worstVoiceRxStats.freezeSessionRate < rxStats.freezeSessionRate) {
                    this.worstVoiceRxStats = rxStats;
                }

                if(this.bestVoiceRxStats == null || this.bestVoiceRxStats.freezeSessionRate > rxStats.freezeSessionRate) {
                    this.bestVoiceRxStats = rxStats;
                }

                if(this.historicalSessionStats == null) {
                    this.historicalSessionStats = new SessionStats();
                }

                // For example, 20 gap, 950 normal and 30 plc packets add 20 to the historical gap
                // count and 1000 to the total.
                int totalCount = rxStats.gapPacketCount + rxStats.normalPacketCount + rxStats.plcPacketCount;
                this.historicalSessionStats.audioGapPacket += rxStats.gapPacketCount;
                this.historicalSessionStats.audioTotalPacket += totalCount;
            }

            this.videoRxStats.delete(uid);
        }
        return rtcStats;
    }

    /**
     * Combines current users with departed ones. Best and worst are the lowest and highest freeze
     * rates; among current users ties go to the later entry, and a departed record wins ties
     * against them. When nobody was ever tracked, a blank VoiceRxStatistics is returned.
     */
    final VoiceRxStatistics summarizeVoiceStats() {
        int gapCount = 0;
        int normalCount = 0;
        int plcCount = 0;
        VoiceRxStatistics best = new VoiceRxStatistics();
        int bestFreeze = Integer.MAX_VALUE;
        VoiceRxStatistics worst = new VoiceRxStatistics();
        int worstFreeze = 0;
        synchronized(this.statsLock) {
            for(int i = 0; i < this.voiceRxStats.size(); ++i) {
                VoiceRxStatistics rxStats = this.voiceRxStats.valueAt(i);
                if(rxStats.freezeSessionRate <= bestFreeze) {
                    bestFreeze = rxStats.freezeSessionRate;
                    best = rxStats;
                }

                if(rxStats.freezeSessionRate >= worstFreeze) {
                    worstFreeze = rxStats.freezeSessionRate;
                    worst = rxStats;
                }

                gapCount += rxStats.gapPacketCount;
                normalCount += rxStats.normalPacketCount;
                plcCount += rxStats.plcPacketCount;
            }

            int totalCount = gapCount + normalCount + plcCount;
            if(this.historicalSessionStats != null) {
                gapCount += this.historicalSessionStats.audioGapPacket;
                totalCount += this.historicalSessionStats.audioTotalPacket;
            }

            // The departed best replaces the current best when its freeze rate is lower or equal.
            if(this.bestVoiceRxStats != null && this.bestVoiceRxStats.freezeSessionRate <= bestFreeze) {
                // A relogin is only attempted while running. Its result becomes the reconnect flag
                // that onLogin consumes.
                best = this.bestVoiceRxStats;
            }

            // Likewise, the departed worst wins when its freeze rate is higher or equal.
            if(this.worstVoiceRxStats != null && this.worstVoiceRxStats.freezeSessionRate >= worstFreeze) {
                worst = this.worstVoiceRxStats;
            }

            // For example, 40 gap packets out of 2000 give audioFreeze 40 * 100 / 2000 = 2; no
            // packets give 0. Duration counts from the moment onConnected stamped voiceTxStats.
            this.sessionStats.audioFreeze = totalCount == 0?0:gapCount * 100 / totalCount;
            this.sessionStats.rxBytes = this.netEngine.getRxBytes();
            this.sessionStats.txBytes = this.netEngine.getTxBytes();
            this.sessionStats.audioGapPacket = gapCount;
            this.sessionStats.audioTotalPacket = totalCount;
            this.sessionStats.sessionDuration = SystemClock.elapsedRealtime() - this.voiceTxStats.joinedTimestamp;
            Trace.logInfo("RtcEngineImpl", "best " + best.toString());
            Trace.logInfo("RtcEngineImpl", "worst " + worst.toString());
            Trace.logInfo("RtcEngineImpl", this.sessionStats.toString());
        }
        return best;
    }

    /**
     * Reads five native counters for the uid (gap, out-of-date, normal, plc, freeze rate) and
     * stores both the totals and the change since the last read. Each change is clamped at 0, so a
     * counter that goes backwards counts as no change. For example, gap 10 to 25, normal 400 to
     * 885 and plc 0 to 0 give 15 gap packets out of 500, a period freeze of 3. Nothing happens
     * when the engine or the counters are unavailable.
     */
    final void collectVoiceStats(long uid) {
        int[] stats = null;
        if (this.voiceEngine != null) {
            VoiceEngine voe = this.voiceEngine;
            int[] received = null;
            if (voe.engine.acquireEngine(false)) {
                received = new int[5];
                VoiceEngineNative engine = voe.engine;
                if (!engine.getReceiveChannelStatistics(engine.handle, uid, received)) {
                    received = null;
                }
            }
            voe.engine.releaseEngine();
            stats = received;
        }

        if(stats != null) {
            int gap = stats[0];
            int outOfDate = stats[1];
            int normal = stats[2];
            int plc = stats[3];
            int freezeSessionRate = stats[4];
            synchronized(this.statsLock) {
                VoiceRxStatistics rxStats = this.voiceRxStats.get(uid);
                if (rxStats != null) {
                    int gapPacketCountPeriod = Math.max(gap - rxStats.gapPacketCount, 0);
                    int outOfDatePacketCountPeriod = Math.max(outOfDate - rxStats.outOfDatePacketCount, 0);
                    int normalPacketCountPeriod = Math.max(normal - rxStats.normalPacketCount, 0);
                    int plcPacketCountPeriod = Math.max(plc - rxStats.plcPacketCount, 0);
                    int totalCount = gapPacketCountPeriod + normalPacketCountPeriod + plcPacketCountPeriod;
                    int freezeSessionRatePeriod = 0;
                    if (totalCount > 0) {
                        freezeSessionRatePeriod = gapPacketCountPeriod * 100 / totalCount;
                    }

                    rxStats.gapPacketCount = gap;
                    rxStats.normalPacketCount = normal;
                    rxStats.plcPacketCount = plc;
                    rxStats.outOfDatePacketCount = outOfDate;
                    rxStats.freezeSessionRate = freezeSessionRate;
                    rxStats.gapPacketCountPeriod = gapPacketCountPeriod;
                    rxStats.normalPacketCountPeriod = normalPacketCountPeriod;
                    rxStats.plcPacketCountPeriod = plcPacketCountPeriod;
                    rxStats.outOfDatePacketCountPeriod = outOfDatePacketCountPeriod;
                    rxStats.freezeSessionRatePeriod = freezeSessionRatePeriod;
                    rxStats.sessionDuration = SystemClock.elapsedRealtime() - rxStats.joinedTimestamp;
                } else {
                    this.voiceRxStats.remove(uid);
                    Trace.logWarn("RtcEngineImpl", "collect voice raw stats error, stat is null");
                }

            }
        }
    }

    /**
     * Native camera codes outside the table map to 0.
     */
    static int toVideoDeviceEvent(int error) {
        switch (error) {
            case 1:
                return RtcDeviceEvent.CAMERA_OPENING;
            case 2:
                return RtcDeviceEvent.CAMERA_OPEN_ERROR;
            case 3:
                return RtcDeviceEvent.CAMERA_RUNNING_FREEZED;
            case 4:
                return RtcDeviceEvent.CAMERA_CLOSED;
            case 5:
                return RtcDeviceEvent.CAMERA_OPENED;
            case 10:
                return RtcDeviceEvent.CAMERA_SWITCH_OK;
            case 11:
                return RtcDeviceEvent.CAMERA_SWITCH_ERROR;
            default:
                return 0;
        }
    }

    /**
     * Native recorder codes outside the table map to 0.
     */
    static int toAudioDeviceEvent(int event) {
        switch (event) {
            case 1:
                return RtcDeviceEvent.AUDIO_RECORDER_OPENING;
            case 2:
                return RtcDeviceEvent.AUDIO_RECORDER_OPEN_ERROR;
            case 3:
                return RtcDeviceEvent.AUDIO_RECORDER_RUNNING_FREEZED;
            case 4:
                return RtcDeviceEvent.AUDIO_RECORDER_CLOSED;
            case 5:
                return RtcDeviceEvent.AUDIO_RECORDER_OPENED;
            default:
                return 0;
        }
    }

    static int toAudioMixingEvent(int event) {
        switch (event) {
            case 1:
                return RtcDeviceEvent.AUDIO_MIXING_STARTED;
            case 2:
                return RtcDeviceEvent.AUDIO_MIXING_ERROR;
            case 4:
                return RtcDeviceEvent.AUDIO_MIXING_FINISHED;
            default:
                return 0;
        }
    }

    // Periodic statistics pass: per-user voice/video counters, mixed channels, traffic rates and device monitors.
    static void collectPeriodicStats(RtcEngineImpl engine) {
        // Everything below runs under statsLock; the nested synchronized blocks re-enter the same
        // monitor.
        synchronized (engine.statsLock) {
            engine.refreshNetStats();
            // Voice counters are collected first, so the mixed-channel sums below use this round's
            // period values.
            for (Long item : engine.users.keySet()) {
                long uid = item;
                if (uid != engine.config.userId) {
                    engine.collectVoiceStats(uid);
                }
            }
            // For video, element 0 holds received packets and element 1 decoded packets. They are
            // kept as totals plus clamped per-round changes, just like the voice counters.
            for (Long item : engine.users.keySet()) {
                long uid = item;
                if (uid != engine.config.userId) {
                    int[] counts = null;
                    if (engine.videoEngine != null) {
                        counts = engine.videoEngine.channelManager.getStatistics(uid);
                    }
                    if (counts != null && counts.length >= 2) {
                        int received = counts[0];
                        int decoded = counts[1];
                        synchronized (engine.statsLock) {
                            VideoRxStatistics rxStats = engine.videoRxStats.get(uid);
                            if (rxStats == null) {
                                engine.videoRxStats.remove(uid);
                                Trace.logWarn("RtcEngineImpl", "collect video raw stats error, stat is null");
                                continue;
                            }
                            int receivedPeriod = Math.max(received - rxStats.receivePacketCount, 0);
                            int decodedPeriod = Math.max(decoded - rxStats.decodedPacketCount, 0);
                            rxStats.receivePacketCount = received;
                            rxStats.decodedPacketCount = decoded;
                            rxStats.receivePacketCountPeriod = receivedPeriod;
                            rxStats.decodedPacketCountPeriod = decodedPeriod;
                        }
                    }
                }
            }

            // Holds up to 10 mixed uids. The count stays -1 when the native engine is unavailable,
            // which leaves both mixed maps empty this round.
            long[] mixedUids = new long[10];
            VoiceEngine voe = engine.voiceEngine;
            int mixedCount = -1;
            if (voe.engine.acquireEngine(false)) {
                VoiceEngineNative nativeEngine = voe.engine;
                mixedCount = nativeEngine.getMixedChannels(nativeEngine.handle, mixedUids);
            }
            voe.engine.releaseEngine();

            engine.mixedVoiceRxStats.clear();
            int gapPeriod = 0;
            int totalPeriod = 0;
            if (mixedCount > 0) {
                for (int i = 0; i < mixedCount; i++) {
                    VoiceRxStatistics rxStats = engine.voiceRxStats.get(mixedUids[i]);
                    if (rxStats != null) {
                        engine.mixedVoiceRxStats.put(mixedUids[i], rxStats);
                        gapPeriod += rxStats.gapPacketCountPeriod;
                        totalPeriod += rxStats.gapPacketCountPeriod + rxStats.normalPacketCountPeriod
                                + rxStats.plcPacketCountPeriod;
                    }
                }
            }
            engine.sessionStats.rxBytes = engine.netEngine.getRxBytes();
            engine.sessionStats.txBytes = engine.netEngine.getTxBytes();
            engine.sessionStats.sessionDuration = SystemClock.elapsedRealtime() - engine.voiceTxStats.joinedTimestamp;
            // The session freeze uses only the mixed users' changes for this round: 6 gap packets
            // out of 300 give 2.
            engine.sessionStats.audioFreeze = totalPeriod == 0 ? 0 : gapPeriod * 100 / totalPeriod;
            StatsData data = engine.statistics.data;
            // The ring stores a clone of the map, so clearing the map in the next round leaves the
            // stored sample intact.
            data.audioRxStats[data.sampleCount % 30] = engine.mixedVoiceRxStats.clone();

            engine.mixedVideoRxStats.clear();
            if (mixedCount > 0) {
                for (int i = 0; i < mixedCount; i++) {
                    VideoRxStatistics rxStats = engine.videoRxStats.get(mixedUids[i]);
                    if (rxStats != null) {
                        engine.mixedVideoRxStats.put(mixedUids[i], rxStats);
                    }
                }
            }
            data.videoRxStats[data.sampleCount % 30] = engine.mixedVideoRxStats.clone();

            StatsBundle bundle = engine.statistics;
            // The rate is computed from the window: walk from the newest entry while entries are
            // set and at most 2000 ms old, then divide by the age of the oldest entry counted. For
            // example, 40 entries of 8000 bits, the oldest 1600 ms old, give 40 * 1000 / 1600 = 25
            // packets/s and 320000 * 1000 / 1600 = 200000 bit/s. No recent entries, or an oldest
            // entry stamped in this same millisecond, give 0. The other three windows follow the
            // same steps.
            VideoSendSampleWindow videoTx = data.videoTxSamples;
            synchronized (videoTx.lock) {
                long now = SystemClock.elapsedRealtime();
                int count = 0;
                long bits = 0L;
                int index;
                for (index = 0; index < 90 && videoTx.timestamps[index] > 0L && now - videoTx.timestamps[index] <= 2000L; index++) {
                    count++;
                    bits += videoTx.sizes[index];
                }
                videoTx.bitrate = 0L;
                videoTx.packetRate = 0;
                long elapsed;
                if (index > 0 && (elapsed = now - videoTx.timestamps[index - 1]) > 0L) {
                    videoTx.packetRate = (int) (count * 1000.0F / elapsed);
                    videoTx.bitrate = (long) (bits * 1000.0F / elapsed);
                }
            }
            AudioSendSampleWindow audioTx = data.audioTxSamples;
            synchronized (audioTx.lock) {
                long now = SystemClock.elapsedRealtime();
                int count = 0;
                long bits = 0L;
                int index;
                for (index = 0; index < 90 && audioTx.timestamps[index] > 0L && now - audioTx.timestamps[index] <= 2000L; index++) {
                    count++;
                    bits += audioTx.sizes[index];
                }
                audioTx.bitrate = 0L;
                audioTx.packetRate = 0;
                long elapsed;
                if (index > 0 && (elapsed = now - audioTx.timestamps[index - 1]) > 0L) {
                    audioTx.packetRate = (int) (count * 1000.0F / elapsed);
                    audioTx.bitrate = (long) (bits * 1000.0F / elapsed);
                }
            }
            VideoSampleWindow videoRx = data.videoRxSamples;
            synchronized (videoRx.lock) {
                long now = SystemClock.elapsedRealtime();
                int count = 0;
                long bits = 0L;
                int index;
                for (index = 0; index < 90 && videoRx.timestamps[index] > 0L && now - videoRx.timestamps[index] <= 2000L; index++) {
                    count++;
                    bits += videoRx.sizes[index];
                }
                videoRx.bitrate = 0L;
                videoRx.packetRate = 0;
                long elapsed;
                if (index > 0 && (elapsed = now - videoRx.timestamps[index - 1]) > 0L) {
                    videoRx.packetRate = (int) (count * 1000.0F / elapsed);
                    videoRx.bitrate = (long) (bits * 1000.0F / elapsed);
                }
            }
            AudioSampleWindow audioRx = data.audioRxSamples;
            synchronized (audioRx.lock) {
                long now = SystemClock.elapsedRealtime();
                int count = 0;
                long bits = 0L;
                int index;
                for (index = 0; index < 90 && audioRx.timestamps[index] > 0L && now - audioRx.timestamps[index] <= 2000L; index++) {
                    count++;
                    bits += audioRx.sizes[index];
                }
                audioRx.bitrate = 0L;
                audioRx.packetRate = 0;
                long elapsed;
                if (index > 0 && (elapsed = now - audioRx.timestamps[index - 1]) > 0L) {
                    audioRx.packetRate = (int) (count * 1000.0F / elapsed);
                    audioRx.bitrate = (long) (bits * 1000.0F / elapsed);
                }
            }
            // Send rates go into the ring in kbit/s (bitrate / 1000). Every 30 rounds the ring is
            // flushed and the stored receive clones are dropped.
            int sampleIndex = data.sampleCount % 30;
            data.audioTxBitrates[sampleIndex] = data.audioTxSamples.getBitrate() / 1000L;
            data.audioTxPacketRates[sampleIndex] = data.audioTxSamples.getPacketRate();
            data.videoTxPacketRates[sampleIndex] = data.videoTxSamples.getPacketRate();
            data.videoTxBitrates[sampleIndex] = data.videoTxSamples.getBitrate() / 1000L;
            data.sampleCount++;
            if (data.sampleCount % 30 == 0) {
                data.flush();
                Arrays.fill(data.audioRxStats, null);
                Arrays.fill(data.videoRxStats, null);
            }

            // The CPU frequency is the highest current frequency among all cores, read from sysfs.
            // Sampling restarts with cleared history, and a CpuSampleTask is posted to the
            // monitor's handler 10 ms later.
            CpuMonitor cpu = bundle.cpuMonitor;
            long maxFreq = 0L;
            for (int core = 0; core < DeviceUtils.getCpuCount(); core++) {
                long freq = DeviceUtils.readLongFile("/sys/devices/system/cpu/cpu" + core + "/cpufreq/scaling_cur_freq");
                if (freq > maxFreq) {
                    maxFreq = freq;
                }
            }
            cpu.cpuFreq = maxFreq;
            cpu.totalSamples.clear();
            cpu.idleSamples.clear();
            cpu.sample();
            cpu.handler.postDelayed(new CpuSampleTask(cpu), 10L);
            Trace.logInfo("Monitor", String.format(Locale.US,
                    "cpu monitor stats [total cpu usage: %s,  app cpu usage: %s,  cpu freq: %s hz]",
                    cpu.totalCpuUsage, cpu.appCpuUsage, cpu.cpuFreq));

            // Traffic figures come from TrafficStats for this app's uid. The first round only
            // stores a baseline, and later rounds add the difference. A baseline of -1 sets the
            // total to -1.
            UidStats traffic = bundle.trafficMonitor;
            if (!traffic.started) {
                traffic.lastRxBytes = TrafficStats.getUidRxBytes(traffic.uid);
                traffic.lastTxBytes = TrafficStats.getUidTxBytes(traffic.uid);
                traffic.started = true;
            } else {
                traffic.rxBytesNow = TrafficStats.getUidRxBytes(traffic.uid);
                traffic.txBytesNow = TrafficStats.getUidTxBytes(traffic.uid);
                if (traffic.lastRxBytes == -1L) {
                    traffic.rxBytes = -1L;
                } else {
                    traffic.rxBytes += traffic.rxBytesNow - traffic.lastRxBytes;
                }
                if (traffic.lastTxBytes == -1L) {
                    traffic.txBytes = -1L;
                } else {
                    traffic.txBytes += traffic.txBytesNow - traffic.lastTxBytes;
                }
                traffic.lastRxBytes = traffic.rxBytesNow;
                traffic.lastTxBytes = traffic.txBytesNow;
            }
            Trace.logInfo("Monitor", String.format(Locale.US, "traffic monitor stats [rx traffic: %s kb, tx traffic: %s kb]",
                    traffic.rxBytes / 1024L, traffic.txBytes / 1024L));

            // App memory is the process's total PSS in KB divided by 1024 to get MB; available
            // memory is converted from bytes to MB.
            ProcessInfo memory = bundle.memoryMonitor;
            memory.appMemoryMb = ((ActivityManager) EngineGlobals.appContext.getSystemService(Context.ACTIVITY_SERVICE))
                    .getProcessMemoryInfo(new int[]{memory.pid})[0].getTotalPss() / 1024;
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            ((ActivityManager) EngineGlobals.appContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
            memory.availMemoryMb = info.availMem / 1024L / 1024L;
            Trace.logInfo("Monitor", String.format(Locale.US,
                    "memory monitor stats [app memory use: %s mb, total memory available: %s mb]",
                    memory.appMemoryMb, memory.availMemoryMb));

            // The monitor results are copied into sessionStats, which onLeaveChannel finally
            // reports.
            engine.sessionStats.rxAudioPacketsPerSecond = engine.statistics.data.audioRxSamples.getPacketRate();
            engine.sessionStats.rxVideoPacketsPerSecond = engine.statistics.data.videoRxSamples.getPacketRate();
            engine.sessionStats.sysCpuRate = engine.statistics.cpuMonitor.totalCpuUsage;
            engine.sessionStats.appCpuRate = engine.statistics.cpuMonitor.appCpuUsage;
            engine.sessionStats.appCpuFreq = engine.statistics.cpuMonitor.cpuFreq;
            engine.sessionStats.sysMemoryAvailable = engine.statistics.memoryMonitor.availMemoryMb;
            engine.sessionStats.appMemoryUse = engine.statistics.memoryMonitor.appMemoryMb;
        }
    }

    /**
     * Package-visible static access to postEvent, with the same rule that a null handler drops the
     * task.
     */
    static void dispatchEvent(Handler handler, EventTask task) {
        postEvent(handler, task);
    }

    /**
     * Captures the event handler when it is constructed, so a task built before dispose still
     * reaches the old handler, and one built after dispose (handler null) does nothing when run.
     */
    abstract static class EventTask implements Runnable {
        private IRtcEventHandler handler;

        public EventTask(IRtcEventHandler handler) {
            this.handler = handler;
        }

        abstract void dispatch(IRtcEventHandler handler);

        @Override
        public void run() {
            if (this.handler != null) {
                this.dispatch(this.handler);
            }

        }
    }
}
