/*
 * Stand-in for the native network library (libnrtc_network): the native methods of Netlib, run as
 * a Robolectric shadow. It is an in-process relay: users who log in to the same channel reach each
 * other through it, and every callback comes from the relay's own thread, as a native engine's
 * would. It does no real transport. A live push (the server's RTMP bypass) is reported from whether
 * the push URL's host and port can be reached.
 */
package nrtc.stubs;

import com.netease.nrtc.net.Netlib;
import com.netease.nrtc.net.auth_result;
import com.netease.nrtc.net.net_callback;
import com.netease.nrtc.net.net_config;
import com.netease.nrtc.net.rtc_parameter;
import com.netease.nrtc.sdk.NRtcConstants.LiveEventCode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

@Implements(Netlib.class)
public class ShadowNetlib {
    /** The protocol version of this relay. */
    static final int PROTOCOL_VERSION = 24;
    static final long NETSTATE_PERIOD_MS = 2000;
    static final int LIVE_CONNECT_TIMEOUT_MS = 3000;
    /** The port of a push URL that names none, by scheme. */
    static final Map<String, Integer> DEFAULT_PORTS = Map.of("rtmp", 1935, "rtmps", 443, "http", 80, "https", 443);

    static final ScheduledExecutorService relay = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "netlib_relay");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicLong handles = new AtomicLong();
    private static final Map<Long, Endpoint> endpoints = new ConcurrentHashMap<>();

    /** One created Netlib: its callback, its login and what passed through it. */
    static final class Endpoint {
        final net_callback callback;
        net_config config;
        long uid;
        int mode;
        volatile boolean loggedIn;
        long rxBytes;
        long txBytes;
        int videoFrameId;
        long delayNanos;
        ScheduledFuture<?> netstate;

        Endpoint(net_callback callback) {
            this.callback = callback;
        }

        boolean inChannelWith(Endpoint other) {
            return other != this && loggedIn && other.loggedIn && config.channel.equals(other.config.channel);
        }

        int rttMs() {
            return (int) (2 * delayNanos / 1000000);
        }
    }

    /** The settings the user last logged in with, or null. */
    public static net_config loginOf(long uid) {
        for (Endpoint endpoint : endpoints.values()) {
            if (endpoint.config != null && endpoint.uid == uid) {
                return endpoint.config;
            }
        }
        return null;
    }

    private static List<Endpoint> peersOf(Endpoint self) {
        List<Endpoint> peers = new ArrayList<>();
        for (Endpoint endpoint : endpoints.values()) {
            if (endpoint.inChannelWith(self)) {
                peers.add(endpoint);
            }
        }
        return peers;
    }

    /** Hands a packet to the other users of the channel (to one of them when uid is not 0). */
    private static void deliver(Endpoint from, long toUid, byte[] data, int offset, int length, Delivery delivery) {
        byte[] copy = new byte[length];
        System.arraycopy(data, offset, copy, 0, length);
        long sent = System.nanoTime();
        relay.execute(() -> {
            for (Endpoint peer : peersOf(from)) {
                if (toUid == 0 || peer.uid == toUid) {
                    synchronized (ShadowNetlib.class) {
                        from.txBytes += length;
                        peer.rxBytes += length;
                        peer.delayNanos = System.nanoTime() - sent;
                    }
                    delivery.to(peer, copy);
                }
            }
        });
    }

    interface Delivery {
        void to(Endpoint peer, byte[] data);
    }

    @Implementation
    protected long create(net_callback cb, rtc_parameter parameter, auth_result auth) {
        long handle = handles.incrementAndGet();
        endpoints.put(handle, new Endpoint(cb));
        return handle;
    }

    @Implementation
    protected int dispose(long provider) {
        return endpoints.remove(provider) == null ? -1 : 0;
    }

    @Implementation
    protected int login(long provider, net_config param) {
        Endpoint self = endpoints.get(provider);
        if (self == null || param.channel == null || param.id == null) {
            return -1;
        }
        self.config = param;
        self.uid = Long.parseLong(param.id);
        self.mode = param.voip_mode;
        relay.execute(() -> join(self));
        return 0;
    }

    /** The login answer, naming the server recordings the user asked for. */
    private static String auth(Endpoint self) {
        net_config config = self.config;
        StringBuilder auth = new StringBuilder("code=200");
        if (config.support_audio_record) {
            auth.append(",audioFileName=").append(config.channel).append('-').append(self.uid).append(".aac");
        }
        if (config.support_video_record) {
            auth.append(",videoFileName=").append(config.channel).append('-').append(self.uid).append(".mp4");
        }
        return auth.append(",filePath=").append(config.log_path).append(",audioQualityLegal=").append(config.audio_high_quality).toString();
    }

    private static void join(Endpoint self) {
        net_config config = self.config;
        self.loggedIn = true;
        self.callback.cb_login(auth(self));
        for (Endpoint peer : peersOf(self)) {
            if (!config.multi_user) {
                self.callback.cb_connected(connectedParameters(peer));
                peer.callback.cb_connected(connectedParameters(self));
            }
            self.callback.cb_user_join(peer.uid, "net_version=" + PROTOCOL_VERSION + ",join_type=0");
            peer.callback.cb_user_join(self.uid, "net_version=" + PROTOCOL_VERSION + ",join_type=0");
        }
        if (config.support_bypass_rtmp && config.bypass_rtmp_url != null && !config.bypass_rtmp_url.isEmpty()) {
            pushLive(self, config.bypass_rtmp_url);
        }
        if (self.netstate == null) {
            self.netstate = relay.scheduleAtFixedRate(() -> reportNetState(self),
                    NETSTATE_PERIOD_MS, NETSTATE_PERIOD_MS, TimeUnit.MILLISECONDS);
        }
    }

    /** What one side learns of the other when a 1:1 call connects. */
    private static String connectedParameters(Endpoint other) {
        net_config peer = other.config;
        return "video_parameter=" + peer.video_parameter + ",audio_parameter=" + peer.audio_parameter
                + ",video_resolution=" + peer.video_resolution + ",voip_mode=" + other.mode
                + ",clientid=" + other.uid + ",my_protocal_version=" + PROTOCOL_VERSION
                + ",other_protocal_version=" + PROTOCOL_VERSION + ",other_net_type=" + peer.net_type
                + ",other_os_type=" + peer.os_type + ",other_screen_resolution=" + peer.screen_resolution;
    }

    /** Nothing is lost in the relay, so quality follows the measured round trip alone. */
    private static void reportNetState(Endpoint self) {
        for (Endpoint peer : peersOf(self)) {
            int rtt = self.rttMs();
            int quality = rtt < 100 ? 0 : rtt < 200 ? 1 : rtt < 400 ? 2 : 3;
            self.callback.cb_netstate_change(peer.uid, quality, "rtt=" + rtt + ",audioLostRate=0,videoLostRate=0");
        }
    }

    @Implementation
    protected int setMode(long provider, int mode) {
        Endpoint self = endpoints.get(provider);
        if (self == null) {
            return -1;
        }
        self.mode = mode;
        return 0;
    }

    /** Logs in again over the new network; the user stays in the channel meanwhile. */
    @Implementation
    protected int relogin(long provider) {
        Endpoint self = endpoints.get(provider);
        if (self == null || !self.loggedIn) {
            return -1;
        }
        relay.execute(() -> self.callback.cb_login(auth(self)));
        return 0;
    }

    @Implementation
    protected void logout(long provider, int freezeRate, int gapCount, int outOfDateCount) {
        Endpoint self = endpoints.get(provider);
        if (self == null) {
            return;
        }
        relay.execute(() -> {
            List<Endpoint> peers = peersOf(self);
            self.loggedIn = false;
            if (self.netstate != null) {
                self.netstate.cancel(false);
                self.netstate = null;
            }
            for (Endpoint peer : peers) {
                peer.callback.cb_user_leave(self.uid, 0);
            }
            self.callback.cb_logout_finish_callback();
        });
    }

    @Implementation
    protected int setAudioRateAndRttThreshold(long userId, int bitrate_low_1, int bitrate_high_1, int rtt_low, int rtt_high) {
        return endpoints.containsKey(userId) ? 0 : -1;
    }

    @Implementation
    protected int setVideoRateThreshold(long userId, int bitrate_low, int bitrate_high, int sendKeyFrameTime) {
        return endpoints.containsKey(userId) ? 0 : -1;
    }

    @Implementation
    protected int setVideoQuality(long userId, int quality) {
        return endpoints.containsKey(userId) ? 0 : -1;
    }

    @Implementation
    protected int setLiveUrl(long userId, String pushUrl) {
        Endpoint self = endpoints.get(userId);
        if (self == null) {
            return -1;
        }
        if (self.loggedIn && pushUrl != null && !pushUrl.isEmpty()) {
            relay.execute(() -> pushLive(self, pushUrl));
        }
        return 0;
    }

    /**
     * Reports a push of the user's call to the URL: connecting (502), then connected (503) and
     * pushing (505) when its host and port take a connection, or failed (504). The connection is
     * tried on a thread of its own, so that the relay goes on meanwhile.
     */
    private static void pushLive(Endpoint self, String url) {
        self.callback.cb_live(LiveEventCode.LIVE_START_CONNECTING);
        Thread push = new Thread(() -> {
            try (Socket socket = new Socket()) {
                URI uri = URI.create(url);
                int port = uri.getPort() != -1 ? uri.getPort() : DEFAULT_PORTS.getOrDefault(String.valueOf(uri.getScheme()), -1);
                if (uri.getHost() == null || port == -1) {
                    throw new IOException("no host and port in " + url);
                }
                socket.connect(new InetSocketAddress(uri.getHost(), port), LIVE_CONNECT_TIMEOUT_MS);
            } catch (IOException | IllegalArgumentException e) {
                self.callback.cb_live(LiveEventCode.LIVE_CONNECT_FAIL);
                return;
            }
            self.callback.cb_live(LiveEventCode.LIVE_CONNECTED);
            self.callback.cb_live(LiveEventCode.LIVE_PUSHING);
        }, "netlib_live");
        push.setDaemon(true);
        push.start();
    }

    @Implementation
    protected long trafficRx(long provider) {
        Endpoint self = endpoints.get(provider);
        synchronized (ShadowNetlib.class) {
            return self == null ? 0 : self.rxBytes;
        }
    }

    @Implementation
    protected long trafficTx(long provider) {
        Endpoint self = endpoints.get(provider);
        synchronized (ShadowNetlib.class) {
            return self == null ? 0 : self.txBytes;
        }
    }

    @Implementation
    protected int netstat(long provider, int[] result) {
        Endpoint self = endpoints.get(provider);
        if (self == null) {
            return -1;
        }
        result[0] = self.rttMs();
        result[1] = 0;
        result[2] = 0;
        return 0;
    }

    /** The first TURN server of the login, and its proxy if one was given. */
    @Implementation
    protected int sessionInfo(long provider, String[] result) {
        Endpoint self = endpoints.get(provider);
        if (self == null || self.config == null) {
            return -1;
        }
        String turn = self.config.turnip == null ? "" : self.config.turnip;
        result[0] = turn.split("[#,]")[0];
        result[1] = self.config.proxyip == null ? "" : self.config.proxyip.split(",")[0];
        return 0;
    }

    @Implementation
    protected static int version() {
        return PROTOCOL_VERSION;
    }

    /** The caller passes the packet's length and its key-frame flag after the data. */
    @Implementation
    protected int sendVideo(long provider, byte[] data, int length, int keyFlag) {
        Endpoint self = endpoints.get(provider);
        if (self == null || !self.loggedIn) {
            return -1;
        }
        int frameId = ++self.videoFrameId;
        deliver(self, 0, data, 0, length, (peer, copy) -> peer.callback.cb_video_recv(copy, self.uid, frameId, copy.length, 0));
        return 0;
    }

    @Implementation
    protected int sendAudio(long provider, byte[] data, int offset, int len) {
        Endpoint self = endpoints.get(provider);
        if (self == null || !self.loggedIn) {
            return -1;
        }
        int timestamp = (int) (System.nanoTime() / 1000000);
        deliver(self, 0, data, offset, len, (peer, copy) -> peer.callback.cb_audio_recv(copy, self.uid, timestamp, copy.length));
        return 0;
    }

    @Implementation
    protected int sendNotify(long provider, byte[] data, int len, long peerUid) {
        Endpoint self = endpoints.get(provider);
        if (self == null || !self.loggedIn) {
            return -1;
        }
        deliver(self, peerUid, data, 0, len, (peer, copy) -> peer.callback.cb_app_notify_recv(copy, self.uid));
        return 0;
    }
}
