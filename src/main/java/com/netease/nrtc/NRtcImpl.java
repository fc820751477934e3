/*
 * Adapts an IRtcEngine to the public NRtc API and passes the engine's IRtcEventHandler events on
 * to the app's NRtcCallback. Joining a channel happens in two stages. First, joinChannel checks
 * its input, moves joinState from 1 to 2 and queues fetchChannelConfig on the ThreadManager
 * handler. That method then queries the channel server over HTTP, builds an RtcConfig from the
 * reply and posts the real engine join to the main-thread handler, which moves joinState to 3.
 * Some settings given through setParameters are kept in fields here for the join request and
 * RtcConfig; the rest go on to the engine.
 */
package com.netease.nrtc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.hash.Md5Util;
import com.netease.nrtc.base.http.HttpClient;
import com.netease.nrtc.base.http.QueryEncoder;
import com.netease.nrtc.base.thread.HandlerUtils;
import com.netease.nrtc.engine.impl.ServerConfig;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcConnectionType;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.sdk.NRtc;
import com.netease.nrtc.sdk.NRtcCallback;
import com.netease.nrtc.sdk.NRtcNetworkProxy;
import com.netease.nrtc.sdk.NRtcParameters;
import com.netease.nrtc.sdk.common.AudioFrame;
import com.netease.nrtc.sdk.common.IVideoCapturer;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.utility.AppUtils;
import com.netease.nrtc.utility.ThreadManager;
import com.netease.nrtc.utility.device.DeviceUtils2;
import com.netease.nrtc.video.render.IVideoRender;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * RtcEngine API implementation
 */

public final class NRtcImpl extends NRtc implements IRtcEventHandler {

    /**
     * Static, so one value is shared by every instance. The constructor may replace it from
     * manifest meta-data and applyParameters from the private-server key; fetchChannelConfig reads
     * it when the request is sent, so the last writer wins.
     */
    static String serverUrl = "https://nrtc.netease.im/nrtc/getChannelInfos.action";
    NRtcNetworkProxy networkProxy;
    String appKey;
    /**
     * Set to null by dispose. Nearly every method checks it first and returns a fixed error value
     * or a default instead of calling it.
     */
    IRtcEngine rtcEngine;
    Context appContext;
    Handler mainHandler;
    private HandlerThread workThread;
    private NRtcCallback callback;
    /**
     * Written by fetchChannelConfig on the ThreadManager handler thread and read in
     * onJoinedChannel, hence volatile.
     */
    volatile long channelId;
    /**
     * This field and the five below mirror session settings taken in by applyParameters. They are
     * read only by joinChannel and fetchChannelConfig, so a change made after the fetch has run
     * applies to the next join.
     */
    private boolean multiMode = false;
    boolean serverAudioRecord = false;
    boolean serverVideoRecord = false;
    private String liveUrl;
    boolean p2pEnabled = true;
    private boolean webrtcCompat = false;
    /**
     * Join state: 1 before any join and after a leave or a failed fetch, 2 while the channel
     * config is being fetched, 3 once the engine join has been attempted, and 4 only briefly
     * inside leaveChannel. It is atomic because joinChannel, the fetch thread, the main handler
     * and leaveChannel all change it.
     */
    AtomicInteger joinState;

    /**
     * Throws on a null context or callback; only the application context is kept. The manifest
     * meta-data lookup is best effort: any failure is printed and the current server address
     * stays.
     */
    public NRtcImpl(Context context, String appKey, String logDir, NRtcCallback callback) {
        super();
        networkProxy = null;
        Preconditions.checkArgument(context != null, "context is null");
        Preconditions.checkArgument(callback != null, "callback is null");
        joinState = new AtomicInteger(1);
        this.callback = callback;
        this.appKey = appKey;
        this.appContext = context.getApplicationContext();
        // resolveLogDir reads appContext, so the assignment above must come before this call.
        this.rtcEngine = IRtcEngine.create(appContext, appKey, this, this.resolveLogDir(logDir));
        this.workThread = new HandlerThread("nrtc_main");
        this.workThread.start();
        // Error reports and the engine join posted from the fetch thread run on the app's main
        // looper.
        this.mainHandler = new Handler(Looper.getMainLooper());
        try {
            PackageManager pm = this.appContext.getPackageManager();
            //noinspection deprecation
            ApplicationInfo appInfo = pm.getApplicationInfo(this.appContext.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                // An absent or empty value leaves the static address unchanged; a non-empty one
                // replaces it for all instances.
                String serverUrl = appInfo.metaData.getString("com.netease.nrtc.server");
                if (StringUtils.isNotEmpty(serverUrl)) {
                    NRtcImpl.serverUrl = serverUrl;
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Uses the requested directory when it is non-empty and is either already a directory or can
     * be created, returning its absolute path. Any failure is swallowed, including a path that
     * names an existing file, and falls back to the app's external "log" files directory. When
     * external storage is unavailable or write-external-storage permission is not granted, it uses
     * the private internal "log" directory instead.
     */
    private String resolveLogDir(String logDir) {
        if (StringUtils.isNotEmpty(logDir)) {
            File logDirObj = null;
            try {
                logDirObj = new File(logDir);
                if (logDirObj.exists()) {
                    if (!logDirObj.isDirectory()) {
                        throw new IOException("File " + logDirObj + " exists and is not a directory. Unable to create directory.");
                    }
                } else if (!logDirObj.mkdirs()) {
                    if (!logDirObj.isDirectory()) {
                        throw new IOException("Unable to create directory " + logDirObj);
                    }
                }
                return logDirObj.getAbsolutePath();
            } catch (Exception ignore) {
            }
        }
        String packageName = this.appContext.getPackageName();
        File extLogDir = this.appContext.getExternalFilesDir("log");
        // -1 is PackageManager.PERMISSION_DENIED; the 0 passed to getDir is the private mode.
        if ((extLogDir == null) || (-1 == this.appContext.getPackageManager().checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", packageName))) {
            extLogDir = this.appContext.getDir("log", 0);
        }
        return extLogDir.getAbsolutePath();
    }

    @Override
    public final int setChannelProfile(int profile) {
        // Returns -100 once dispose has cleared the engine, like the other plain engine wrappers
        // in this class.
        if (rtcEngine == null) {
            return -100;
        }
        return rtcEngine.setChannelProfile(profile);
    }

    @Override
    @SuppressLint("NewApi")
    public final int dispose() {
        // Returns the engine's result, or -100 when already disposed. Clearing callback turns
        // every event handler below into a no-op, and later engine wrappers return their no-engine
        // values.
        int result = -100;
        if (rtcEngine != null) {
            result = rtcEngine.dispose();
        }
        rtcEngine = null;
        callback = null;
        workThread.quit();
        return result;
    }

    @Override
    public final void setNetworkProxy(NRtcNetworkProxy proxy) {
        // Read only when fetchChannelConfig builds the RtcConfig, so it affects joins whose fetch
        // has not run yet.
        this.networkProxy = proxy;
    }

    @Override
    public final NRtcNetworkProxy getNetworkProxy() {
        return this.networkProxy;
    }

    @Override
    public final void setParameters(NRtcParameters parameters) {
        // Local fields are updated first, so the keys applyParameters strips are removed before
        // the rest goes to the engine. The local values are kept even after dispose.
        Preconditions.checkArgument(parameters != null, "parameters is null");
        this.applyParameters(parameters);
        if (this.rtcEngine != null) {
            this.rtcEngine.setParameters(parameters.getRawParameters());
        }
    }

    @Override
    public final <T> void setParameter(NRtcParameters.Key<T> key, T value) {
        Preconditions.requireNonNull(key, "key is null");
        // Wraps the single key in a fresh NRtcParameters so it takes the same path as
        // setParameters.
        NRtcParameters parameters = new NRtcParameters();
        parameters.set(key, value);
        this.applyParameters(parameters);
        if (this.rtcEngine != null) {
            this.rtcEngine.setParameters(parameters.getRawParameters());
        }
    }

    @SuppressWarnings("SpellCheckingInspection")
    private void applyParameters(NRtcParameters parameters) {
        RtcParameters rtcParameters;
        rtcParameters = parameters.getRawParameters();
        if (rtcParameters.containsKey("key_session_multi_mode")) {
            this.multiMode = parameters.getBoolean(NRtcParameters.KEY_SESSION_MULTI_MODE);
        }
        if (rtcParameters.containsKey("key_server_audio_record")) {
            this.serverAudioRecord = parameters.getBoolean(NRtcParameters.KEY_SERVER_AUDIO_RECORD);
        }
        if (rtcParameters.containsKey("key_server_video_record")) {
            this.serverVideoRecord = parameters.getBoolean(NRtcParameters.KEY_SERVER_VIDEO_RECORD);
        }
        if (rtcParameters.containsKey("key_session_live_url")) {
            this.liveUrl = parameters.getString(NRtcParameters.KEY_SESSION_LIVE_URL);
        }
        if (rtcParameters.containsKey("key_net_p2p")) {
            this.p2pEnabled = rtcParameters.getBoolean("key_net_p2p");
            rtcParameters.removeParameters("key_net_p2p");
        }
        if (rtcParameters.containsKey("key_session_webrtc_compat")) {
            this.webrtcCompat = rtcParameters.getBoolean("key_session_webrtc_compat");
            rtcParameters.removeParameters("key_session_webrtc_compat");
        }
        if (rtcParameters.containsKey("key_session_private_server")) {
            // Overrides the static server address for every instance, including any manifest
            // value; the string is taken as given.
            serverUrl = rtcParameters.getString("key_session_private_server");
            rtcParameters.removeParameters("key_session_private_server");
        }
    }

    @Override
    public final NRtcParameters getParameters(NRtcParameters requestParams) {
        // A null request is passed to the engine as null. Because the WebRTC-compatibility flag
        // never reaches the engine, it is answered from the local field whenever it was requested.
        // Returns null after dispose.
        if (this.rtcEngine != null) {
            NRtcParameters parameters = new NRtcParameters();
            parameters.setRawParameters(this.rtcEngine.getParameters(requestParams == null ? null : requestParams.getRawParameters()));
            NRtcParameters nrtcParams = requestParams;
            if (nrtcParams != null && nrtcParams.containsKey(NRtcParameters.KEY_SESSION_WEBRTC_COMPAT)) {
                parameters.set(NRtcParameters.KEY_SESSION_WEBRTC_COMPAT, this.webrtcCompat);
            }
            return parameters;
        }
        return null;
    }

    @Override
    public final <T> T getParameter(NRtcParameters.Key<T> key) {
        // Builds a request for one key. Returns null both after dispose and when the reply lacks
        // the key, so a null result does not tell the two apart.
        NRtcParameters requestParams = new NRtcParameters();
        requestParams.setRequestKey(key);
        NRtcParameters params;
        if ((params = this.getParameters(requestParams)) != null) {
            if (params.containsKey(key)) {
                return params.get(key);
            }
            return null;
        } else {
            return null;
        }
    }

    @Override
    public final int enableVideo() {
        if (rtcEngine == null) {
            return -100;
        }
        return rtcEngine.enableVideo();
    }

    @Override
    public final int disableVideo() {
        if (rtcEngine == null) {
            return -100;
        }
        return rtcEngine.disableVideo();
    }

    @Override
    public final int startVideoPreview() {
        if (rtcEngine == null) {
            return -100;
        }
        return rtcEngine.startVideoPreview();
    }

    @Override
    public final int setupVideoCapturer(IVideoCapturer capturer) {
        if (rtcEngine == null) {
            return -100;
        }
        return rtcEngine.setupVideoCapturer(capturer);
    }


    @Override
    public final int joinChannel(final String channelName, String token, final long uid) {
        Preconditions.checkArgument(StringUtils.isNotEmpty(channelName), "channel name is empty");
        Preconditions.checkArgument(uid != 0L, "uid is zero");
        if (!joinState.compareAndSet(1, 2)) {
            return -4;
        }
        final Map<String, String> serverParams = new HashMap<>();
        serverParams.put("uid", String.valueOf(uid));
        serverParams.put("channelName", channelName);
        serverParams.put("osType", "2");
        // secureType is 1 when a token is given, and 2 when fetchChannelConfig must derive the
        // checksum from the app key instead.
        serverParams.put("secureType", String.valueOf(StringUtils.isEmpty(token) ? 2 : 1));
        serverParams.put("version", version().versionName + "." + version().versionCode);
        // Maps the connection type to the server's netType code; for example CONNECTION_WIFI gives
        // "4". A value outside these cases leaves netType out of the request.
        switch (DeviceUtils2.getNetworkLevel(appContext)) {
            case RtcConnectionType.CONNECTION_UNKNOWN:
                serverParams.put("netType", "0");
                break;
            case RtcConnectionType.CONNECTION_ETHERNET:
                serverParams.put("netType", "5");
                break;
            case RtcConnectionType.CONNECTION_WIFI:
                serverParams.put("netType", "4");
                break;
            case RtcConnectionType.CONNECTION_4G:
                serverParams.put("netType", "3");
                break;
            case RtcConnectionType.CONNECTION_3G:
                serverParams.put("netType", "2");
                break;
            case RtcConnectionType.CONNECTION_2G:
                serverParams.put("netType", "1");
                break;
            default:
                break;
        }
        if (this.multiMode) {
            serverParams.put("mode", "2");
        } else {
            serverParams.put("mode", "1");
        }
        // live is "1" only in multi mode with a non-empty live URL; a live URL in single mode
        // still sends "0".
        if (StringUtils.isNotEmpty(this.liveUrl) && this.multiMode) {
            serverParams.put("live", "1");
        } else {
            serverParams.put("live", "0");
        }
        serverParams.put("webrtc", String.valueOf(this.webrtcCompat ? 1 : 0));
        // The entries come from a HashMap, so their order in the log line is not fixed.
        StringBuilder builder = new StringBuilder("{ ");
        if (AppUtils.isDebuggable(this.appContext)) {
            builder.append("appkey:").append(this.appKey).append(" ");
        } else {
            // Outside debuggable builds only the first and last three characters of the app key
            // are logged, which needs a key at least three characters long.
            builder.append("appkey:").append(this.appKey.substring(0, 3)).append("***").append(this.appKey.substring(this.appKey.length() - 3)).append(" ");
        }
        for (Map.Entry<String, String> param : serverParams.entrySet()) {
            builder.append(param.getKey()).append(":").append(param.getValue()).append(" ");
        }
        builder.append("}");
        Trace.logInfo("NRtcImpl", builder.toString());
        // The network request runs on the shared ThreadManager handler, not the caller's thread.
        // serverParams is filled here and only read there.
        HandlerUtils.runOnHandler(ThreadManager.getInstance().handler, new Runnable() {
            @Override
            public void run() {
                fetchChannelConfig(appKey, uid, token, serverParams);
            }
        });
        return 0;
    }

    /**
     * Requests the channel info from the server and, on success, joins the channel on the main handler.
     */
    private void fetchChannelConfig(String appKey, long uid, String token, Map<String, String> params) {
        // A supplied token is sent as the checksum as is. Otherwise the checksum is the MD5 of
        // appKey, uid and the current time in seconds joined by dots. For example, 1500999 ms
        // gives curtime 1500, and uid 42 hashes "appKey.42.1500" with the real key in front.
        String checksum = token;
        long curTime = System.currentTimeMillis() / 1000L;
        if (StringUtils.isEmpty(checksum)) {
            checksum = Md5Util.md5(appKey + "." + uid + "." + curTime);
        }
        StringBuilder query = new StringBuilder();
        // Values are appended raw and the whole query is encoded once below. An encode failure
        // leaves encodedQuery null and is reported as code -1.
        query.append("appkey=").append(appKey).append("&checksum=").append(checksum).append("&curtime=").append(curTime);
        for (Map.Entry<String, String> param : params.entrySet()) {
            query.append('&').append(param.getKey()).append('=').append(param.getValue());
        }
        // Only two characters at each end of the checksum are logged, which needs a checksum at
        // least two characters long.
        Trace.logInfo("NRtcImpl", "curtime->" + curTime + ", sum->" + checksum.substring(0, 2) + "***"
                + checksum.substring(checksum.length() - 2, checksum.length()));
        String encodedQuery = null;
        try {
            encodedQuery = QueryEncoder.encode(query.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // errorType stays 0 only on the success path. Every failure sets type 1 with a code: -1
        // for encoding, -2 for no response, the HTTP status when it is not 200, -3 for an
        // unparseable body, or the server's own code when that is not 200.
        int errorType = 0;
        int errorCode = 0;
        String errorMessage = "";
        if (StringUtils.isEmpty(encodedQuery)) {
            errorType = 1;
            errorCode = -1;
            errorMessage = "encode query fail";
        } else {
            // A blocking GET on the handler thread, with the encoded query appended after '?'.
            HttpClient.HttpResponse response = HttpClient.get(serverUrl + "?" + encodedQuery, null, null);
            if (response == null) {
                errorType = 1;
                errorCode = -2;
                errorMessage = "http response is null";
            } else if (response.code != 200) {
                errorType = 1;
                errorCode = response.code;
                errorMessage = "http failed ->" + response.code;
            } else {
                ServerConfig channelConfig = null;
                String parseError = "";
                try {
                    // A throwing parse leaves channelConfig null, and the exception message is
                    // added to the error text.
                    channelConfig = new ServerConfig(response.body);
                } catch (Exception e) {
                    parseError = e.getMessage();
                }
                if (channelConfig == null) {
                    errorType = 1;
                    errorCode = -3;
                    errorMessage = "parse config failed " + parseError;
                } else if (channelConfig.code != 200) {
                    errorType = 1;
                    errorCode = channelConfig.code;
                    errorMessage = "get config ->" + channelConfig.code + " # " + channelConfig.desc;
                } else {
                    // Kept for onJoinedChannel, which hands it to the app.
                    this.channelId = channelConfig.cid;
                    final RtcConfig config = new RtcConfig();
                    config.appKeyChannel = channelConfig.source;
                    config.userId = uid;
                    config.proxy = channelConfig.proxyAddrs;
                    config.turn = channelConfig.turnAddrs;
                    config.channel = channelConfig.cid;
                    config.userType = 3;
                    config.peerUserType = 3;
                    // getBytes uses the platform default charset.
                    config.encryptToken = channelConfig.token.getBytes();
                    config.encrypt_type = 0;
                    config.audioOptionalParam = channelConfig.audioParam;
                    config.netOptionalParam = channelConfig.netParam;
                    config.videoOptionalParam = channelConfig.videoParam;
                    // The server's answer holds for this session only; the user's setting stays.
                    boolean audioRecord = this.serverAudioRecord && channelConfig.recordEnabled;
                    boolean videoRecord = this.serverVideoRecord && channelConfig.recordEnabled;
                    RtcParameters rtcParameters = new RtcParameters();
                    rtcParameters.setObject("key_server_audio_record", audioRecord);
                    rtcParameters.setObject("key_server_video_record", videoRecord);
                    // P2P is overridden only when it has been disabled and the app check passes.
                    // The nested option objects are created when the server sent none, and any
                    // server values already present are kept.
                    if (!this.p2pEnabled && AppUtils.isNetEaseApp(this.appContext)) {
                        if (config.netOptionalParam == null) {
                            config.netOptionalParam = new RtcConfig.NetOptionalParam();
                        }
                        if (config.netOptionalParam.p2p == null) {
                            config.netOptionalParam.p2p = new RtcConfig.NetOptionalParam.P2PStatus();
                        }
                        config.netOptionalParam.p2p.enable = this.p2pEnabled;
                    }
                    // Proxy settings are copied field by field into a new engine proxy object,
                    // which is attached to the net options created above if needed.
                    if (this.networkProxy != null) {
                        if (config.netOptionalParam == null) {
                            config.netOptionalParam = new RtcConfig.NetOptionalParam();
                        }
                        RtcConfig.NetworkProxy proxy = new RtcConfig.NetworkProxy();
                        proxy.scheme = this.networkProxy.scheme;
                        proxy.userName = this.networkProxy.userName;
                        proxy.userPassword = this.networkProxy.userPassword;
                        proxy.host = this.networkProxy.host;
                        proxy.port = this.networkProxy.port;
                        config.netOptionalParam.networkProxy = proxy;
                    }
                    // The recording flags reach the engine before the join is posted, so they are
                    // in place when rtcEngine.joinChannel runs.
                    if (this.rtcEngine != null) {
                        this.rtcEngine.setParameters(rtcParameters);
                    }
                    // If leaveChannel has reset joinState before this runs, the join is skipped
                    // and error 3/-10 is reported. The same report follows when the engine rejects
                    // the config or has been disposed.
                    HandlerUtils.runOnHandler(this.mainHandler, new Runnable() {
                        @Override
                        public void run() {
                            boolean success = false;
                            // Joins only when the engine exists and joinState is still 2; the
                            // state then moves to 3 whether the join worked or not.
                            if (rtcEngine != null && joinState.get() == 2) {
                                success = rtcEngine.joinChannel(config) == 0;
                                joinState.set(3);
                            }
                            if (!success) {
                                Trace.logError("NRtcImpl", "joint channel return false ");
                                reportError(3, -10);
                            }
                        }
                    });
                }
            }
        }
        // On failure joinState goes back from 2 to 1 so joinChannel can be retried; the
        // conditional set leaves it alone if leaveChannel already changed it. The error is posted
        // so onError runs on the main thread, as on the success path.
        if (errorType != 0) {
            Trace.logError("NRtcImpl", "joint channel error {" + errorMessage + "}");
            joinState.compareAndSet(2, 1);
            if (this.mainHandler != null) {
                final int type = errorType;
                final int code = errorCode;
                this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        reportError(type, code);
                    }
                });
            }
        }
    }

    @Override
    public final int stopVideoPreview() {
        if (rtcEngine == null) {
            return -100;
        }
        return rtcEngine.stopVideoPreview();
    }

    @Override
    public final int leaveChannel() {
        int result = -1;
        // Calls the engine and returns 0 only when a join has been attempted (state 3); otherwise
        // it returns -1. joinState is reset to 1 in every case, so a leave during the fetch makes
        // the pending join skip itself and report 3/-10.
        if (this.joinState.compareAndSet(3, 4) && rtcEngine != null) {
            rtcEngine.leaveChannel();
            result = 0;
        }
        this.joinState.set(1);
        return result;
    }

    @Override
    public final int setRole(int clientRole) {
        if (rtcEngine == null) {
            return -100;
        }
        return rtcEngine.setRole(clientRole);
    }

    @Override
    public final int getRole() {
        // Returns 0 after dispose.
        int result = 0;
        if (rtcEngine != null) {
            result = this.rtcEngine.getRole();
        }
        return result;
    }

    @Override
    public final int muteLocalAudioStream(boolean mute) {
        // The mute wrappers return -1 rather than -100 when the engine is gone, and the matching
        // query methods return false.
        int result = -1;
        if (this.rtcEngine != null) {
            result = this.rtcEngine.muteLocalAudioStream(mute);
        }
        return result;
    }

    @Override
    public final boolean localAudioStreamMuted() {
        boolean result = false;
        if (this.rtcEngine != null) {
            result = this.rtcEngine.localAudioStreamMuted();
        }
        return result;
    }

    @Override
    public final int muteRemoteAudioStream(long userId, boolean mute) {
        int result = -1;
        if (this.rtcEngine != null) {
            result = this.rtcEngine.muteRemoteAudioStream(userId, mute);
        }
        return result;
    }

    @Override
    public final boolean remoteAudioStreamMuted(long userId) {
        boolean result = false;
        if (this.rtcEngine != null) {
            result = this.rtcEngine.remoteAudioStreamMuted(userId);
        }
        return result;
    }

    @Override
    public final int setSpeaker(boolean speaker) {
        // Applies the setting and reads it back through speakerEnabled. It returns 0 when the
        // engine reports the requested state, -2 when it does not, and -1 after dispose.
        int result = -1;
        if (this.rtcEngine != null) {
            this.rtcEngine.setSpeakerOn(speaker);
            boolean status = this.speakerEnabled();
            result = speaker == status ? 0 : -2;
        }
        return result;
    }

    @Override
    public final boolean speakerEnabled() {
        boolean result = false;
        if (rtcEngine != null && this.rtcEngine.isSpeakerOn()) {
            result = true;
        }
        return result;
    }


    @Override
    public final int setupLocalVideoRenderer(IVideoRender renderer, int scalingType, boolean mirror) {
        if (rtcEngine == null) {
            return -100;
        }
        return rtcEngine.setupLocalVideoRenderer(renderer, scalingType, mirror);
    }

    @Override
    public final int setupRemoteVideoRenderer(IVideoRender renderer, long uid, int scalingType, boolean mirror) {
        if (rtcEngine == null) {
            return -100;
        }
        return rtcEngine.setupRemoteVideoRenderer(renderer, uid, scalingType, mirror);
    }

    @Override
    public final int muteLocalVideoStream(boolean mute) {
        int result = -1;
        if (this.rtcEngine != null) {
            result = this.rtcEngine.muteLocalVideoStream(mute);
        }
        return result;
    }

    @Override
    public final boolean localVideoStreamMuted() {
        boolean result = false;
        if (this.rtcEngine != null) {
            result = this.rtcEngine.localVideoStreamMuted();
        }
        return result;
    }

    @Override
    public final int muteRemoteVideoStream(long userId, boolean mute) {
        int result = -1;
        if (this.rtcEngine != null) {
            result = this.rtcEngine.muteRemoteVideoStream(userId, mute);
        }
        return result;
    }

    @Override
    public final boolean remoteVideoStreamMuted(long userId) {
        boolean result = false;
        if (this.rtcEngine != null) {
            result = this.rtcEngine.remoteVideoStreamMuted(userId);
        }
        return result;
    }

    @Override
    public final int startAVRecording(long uid) {
        if (rtcEngine == null) {
            return -100;
        }
        return rtcEngine.startAVRecording(uid);
    }

    @Override
    public final int stopAVRecording(long uid) {
        if (rtcEngine == null) {
            return -100;
        }
        return rtcEngine.stopAVRecording(uid);
    }

    @Override
    public final int startAudioRecording() {
        if (rtcEngine == null) {
            return -100;
        }
        return rtcEngine.startAudioRecording();
    }

    @Override
    public final int stopAudioRecording() {
        if (rtcEngine == null) {
            return -100;
        }
        return rtcEngine.stopAudioRecording();
    }

    @Override
    public final int takeSnapshot(long uid) {
        if (rtcEngine == null) {
            return -100;
        }
        return rtcEngine.takeSnapshot(uid);
    }

    @Override
    public final int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycles, float volume) {
        if (rtcEngine == null) {
            return -100;
        }
        return rtcEngine.startAudioMixing(filePath, loopback, replace, cycles, volume);
    }

    @Override
    public final int stopAudioMixing() {
        if (rtcEngine == null) {
            return -100;
        }
        return rtcEngine.stopAudioMixing();
    }

    @Override
    public final int resumeAudioMixing() {
        if (rtcEngine == null) {
            return -100;
        }
        return rtcEngine.resumeAudioMixing();
    }

    @Override
    public final int pauseAudioMixing() {
        if (rtcEngine == null) {
            return -100;
        }
        return rtcEngine.pauseAudioMixing();
    }

    final void reportError(int type, int error) {
        // Logs and forwards only while a callback is set, so after dispose errors are dropped,
        // including any still queued on the main handler. This class uses type 1 for join-request
        // failures, 2 for a non-200 join reply and 3 for failures reported during or after the
        // engine join.
        if (this.callback != null) {
            Trace.logError("NRtcImpl", "onError(" + type + "#" + error + ")");
            this.callback.onError(type, error);
        }
    }

    @Override
    public final void onJoinedChannel(int code, String videoFile, String audioFile) {
        // A code other than 200 becomes error type 2 with that code. On success the channel id
        // saved by fetchChannelConfig is passed on, and the file paths are handed over audio
        // first, the reverse of the order they arrive in.
        if (code != 200) {
            int type = 2;
            reportError(type, code);
            return;
        }
        if (this.callback != null) {
            this.callback.onJoinedChannel(this.channelId, audioFile, videoFile);
        }
    }

    @Override
    public final void onLeaveChannel(SessionStats sessionStats) {
        if (this.callback != null) {
            this.callback.onLeftChannel(sessionStats);
        }
    }

    @Override
    public final void onUserJoined(long userId) {
        if (this.callback != null) {
            this.callback.onUserJoined(userId);
        }
    }

    @Override
    public final void onUserLeave(long userId, RtcStats stats, int leaveType) {
        if (this.callback != null) {
            this.callback.onUserLeft(userId, stats, leaveType);
        }
    }

    @Override
    public final void onProtocolIncompatible(int code) {
        int error;
        // Code 0 maps to 11002 and any other code to 11003; both are reported as type 3.
        if (code == 0) {
            error = 11002;
        } else {
            error = 11003;
        }
        reportError(3, error);
    }

    @Override
    public final void onDisconnectServer() {
        // Always reported as type 3 with code 11001.
        int error = 11001;
        reportError(3, error);
    }

    @Override
    public final void onNetworkQuality(long userId, int quality, NetStats stats) {
        if (this.callback != null) {
            this.callback.onNetworkQuality(userId, quality, stats);
        }
    }

    @Override
    public final void onCallEstablished() {
        if (this.callback != null) {
            this.callback.onCallEstablished();
        }
    }

    @Override
    public final void onDeviceEvent(int code, String param) {
        if (this.callback != null) {
            this.callback.onDeviceEvent(code, param);
        }
    }

    @Override
    public final void onVideoFpsReported(long userId, int fps) {
        if (this.callback != null) {
            this.callback.onVideoFpsReported(userId, fps);
        }
    }

    @Override
    public final void onFirstVideoFrameRendered(long userId) {
        if (this.callback != null) {
            this.callback.onFirstVideoFrameRendered(userId);
        }
    }

    @Override
    public final void onVideoCapturerStarted(boolean success) {
        if (this.callback != null) {
            this.callback.onVideoCapturerStarted(success);
        }
    }

    @Override
    public final void onVideoCapturerStopped() {
        if (this.callback != null) {
            this.callback.onVideoCapturerStopped();
        }
    }

    @Override
    public final void onVideoFrameResolutionChanged(long userId, int width, int height, int rotation) {
        if (this.callback != null) {
            this.callback.onVideoFrameResolutionChanged(userId, width, height, rotation);
        }
    }

    @Override
    public final void onUserMuteAudio(long userId, boolean mute) {
        if (this.callback != null) {
            this.callback.onUserMuteAudio(userId, mute);
        }
    }

    @Override
    public final void onUserMuteVideo(long userId, boolean mute) {
        if (this.callback != null) {
            this.callback.onUserMuteVideo(userId, mute);
        }
    }

    @Override
    public final void onUserEnableVideo(long userId, boolean enable) {
        if (this.callback != null) {
            this.callback.onUserEnableVideo(userId, enable);
        }
    }

    @Override
    public final void onAVRecordingCompletion(long userId, String absolutePath) {
        if (this.callback != null) {
            this.callback.onAVRecordingCompletion(userId, absolutePath);
        }
    }

    @Override
    public final void onAudioRecordingCompletion(String absolutePath) {
        if (this.callback != null) {
            this.callback.onAudioRecordingCompletion(absolutePath);
        }
    }

    @Override
    public final void onLowStorageSpaceWarning(long availableBytes) {
        if (this.callback != null) {
            this.callback.onLowStorageSpaceWarning(availableBytes);
        }
    }

    @Override
    public final void onFirstVideoFrameAvailable(long userId) {
        if (this.callback != null) {
            this.callback.onFirstVideoFrameAvailable(userId);
        }
    }

    @Override
    public final void onConnectionTypeChanged(int newConnectionType) {
        if (this.callback != null) {
            this.callback.onConnectionTypeChanged(newConnectionType);
        }
    }

    @Override
    public final void onTakeSnapshotResult(long userId, boolean success, String absolutePath) {
        if (this.callback != null) {
            this.callback.onTakeSnapshotResult(userId, success, absolutePath);
        }
    }

    @Override
    public final boolean onVideoFrameFilter(VideoFrame frame, boolean isPreview) {
        // Without a callback every frame passes (true); otherwise the callback's answer is
        // returned to the engine.
        if (this.callback != null && !this.callback.onVideoFrameFilter(frame, isPreview)) {
            return false;
        }
        return true;
    }

    @Override
    public final boolean onAudioFrameFilter(AudioFrame audioFrame) {
        // Same rule as the video filter: without a callback the frame passes, otherwise the
        // callback decides.
        if (this.callback != null && !this.callback.onAudioFrameFilter(audioFrame)) {
            return false;
        }
        return true;
    }

    @Override
    public final void onAudioDeviceChanged(int currentDevice, Set<Integer> availableDevices) {
        if (this.callback != null) {
            // Only the current device is forwarded; the set of available devices is not passed on.
            this.callback.onAudioDeviceChanged(currentDevice);
        }
    }

    @Override
    public final void onReportSpeaker(int speakerCount, long[] uids, int[] volumes, int totalVolume) {
        if (this.callback != null) {
            this.callback.onReportSpeaker(speakerCount, uids, volumes, totalVolume);
        }
    }

    @Override
    public final void onAudioMixingEvent(int event) {
        // Mixing events reach the app through onDeviceEvent. Codes 3102 and 3104 get a text and
        // any other code is forwarded with an empty string.
        if (this.callback != null) {
            String param = "";
            switch (event) {
                case 3102:
                    param = "audio mixing error";
                    break;
                case 3104:
                    param = "audio mixing finished";
                    break;
            }
            this.callback.onDeviceEvent(event, param);
        }
    }

    @Override
    public final void onSessionStats(SessionStats sessionStats) {
        if (this.callback != null) {
            this.callback.onSessionStats(sessionStats);
        }
    }

    @Override
    public final void onLiveEvent(int code) {
        if (this.callback != null) {
            this.callback.onLiveEvent(code);
        }
    }

}
