/*
 * Checks NRtc's engine lifecycle, permission check, parameters, join and leave paths, a two-user
 * call with its statistics upload, live-push events and the network proxy, under Robolectric
 * against a local ChannelServer. Each test gets a fresh server and an app prepared with
 * CallHarness.PERMISSIONS; tests that need another lookup path or fewer permissions call
 * prepareApp again. Engines made through create are left, disposed and drained in tearDown, while
 * the ones createWritesTheTraceLogAndDisposes builds directly are disposed by that test.
 * ShadowNetlib.loginOf returns the net_config a uid logged in with, or null if it never did. The
 * lookup and proxy tests read it.
 */
package com.netease.nrtc.sdk;

import static com.netease.nrtc.CallHarness.has;
import static com.netease.nrtc.CallHarness.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.audiofx.AudioEffect;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.netease.nrtc.CallHarness;
import com.netease.nrtc.NRtcImpl;
import com.netease.nrtc.engine.impl.RtcEngineImpl;
import com.netease.nrtc.net.NetEngine;
import com.netease.nrtc.net.net_config;
import com.netease.nrtc.voice.device.AudioEffects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import nrtc.stubs.ChannelServer;
import nrtc.stubs.ShadowNetlib;

@RunWith(RobolectricTestRunner.class)
public class NRtcTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<NRtc> created = new ArrayList<>();
    private ChannelServer server;

    @Before
    public void startServer() throws Exception {
        server = new ChannelServer();
        // Unlike MediaJobsTest, no engine is made here; each test creates the ones it needs.
        CallHarness.prepareApp(app, server, ChannelServer.CHANNEL_PATH, CallHarness.PERMISSIONS);
    }

    @After
    public void tearDown() {
        for (NRtc rtc : created) {
            rtc.leaveChannel();
            rtc.dispose();
        }
        shadowOf(Looper.getMainLooper()).idle();
        server.close();
    }

    private NRtc create(List<String> events) {
        NRtc rtc = NRtc.create(app, "test-app-key", CallHarness.callback("", events, false));
        created.add(rtc);
        return rtc;
    }

    @Test
    public void createWritesTheTraceLogAndDisposes() throws Exception {
        File logDir = new File(app.getFilesDir(), "nrtc-log");
        // Given an explicit log directory, the engine writes nrtc_engine.log there, and after
        // dispose the file names RtcEngineImpl and opensles:true.
        NRtc rtc = NRtc.create(app, "test-app-key", logDir.getAbsolutePath(), CallHarness.callback("", new ArrayList<>(), false));
        assertEquals(0, rtc.dispose());
        String log = new String(Files.readAllBytes(new File(logDir, "nrtc_engine.log").toPath()));
        assertTrue(log.contains("RtcEngineImpl"));
        assertTrue(log.contains("opensles:true"));

        // Without a log directory, the log goes to the app's external "log" directory.
        NRtc withDefaultLog = NRtc.create(app, "test-app-key", CallHarness.callback("", new ArrayList<>(), false));
        assertEquals(0, withDefaultLog.dispose());
        assertTrue(new File(app.getExternalFilesDir("log"), "nrtc_engine.log").length() > 0);
    }

    @Test
    public void versionAndMissingPermissions() {
        assertEquals("3.2.1", NRtc.version().versionName);
        assertEquals(1103, NRtc.version().versionCode);
        // With every permission granted the list is empty. With only INTERNET granted, the missing
        // ones come back in exactly this order.
        assertTrue(NRtc.checkPermission(app).isEmpty());
        CallHarness.prepareApp(app, server, ChannelServer.CHANNEL_PATH, Manifest.permission.INTERNET);
        assertEquals(List.of(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.MODIFY_AUDIO_SETTINGS), NRtc.checkPermission(app));
    }

    @Test
    public void parametersProfileAndRole() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        NRtc rtc = create(events);
        rtc.setParameter(NRtcParameters.KEY_VIDEO_FRAME_RATE, 20);
        // A single key comes back boxed, so it is compared with Integer.valueOf.
        assertEquals(Integer.valueOf(20), rtc.getParameter(NRtcParameters.KEY_VIDEO_FRAME_RATE));
        NRtcParameters many = new NRtcParameters();
        many.setBoolean(NRtcParameters.KEY_AUDIO_REPORT_SPEAKER, true);
        many.setString(NRtcParameters.KEY_AUDIO_EFFECT_NOISE_SUPPRESSOR, "audio_effect_mode_sdk_builtin_priority");
        rtc.setParameters(many);
        NRtcParameters asked = new NRtcParameters();
        // getParameters returns only the keys named with setRequestKey, here the two set in bulk
        // just above.
        asked.setRequestKey(NRtcParameters.KEY_AUDIO_REPORT_SPEAKER);
        asked.setRequestKey(NRtcParameters.KEY_AUDIO_EFFECT_NOISE_SUPPRESSOR);
        NRtcParameters got = rtc.getParameters(asked);
        assertTrue(got.getBoolean(NRtcParameters.KEY_AUDIO_REPORT_SPEAKER));
        assertEquals("audio_effect_mode_sdk_builtin_priority", got.getString(NRtcParameters.KEY_AUDIO_EFFECT_NOISE_SUPPRESSOR));

        // The profile can be set before joining, returning 0, but not once in a channel, where it
        // returns -1.
        assertEquals(0, rtc.setChannelProfile(NRtcConstants.ChannelProfile.CHANNEL_PROFILE_HIGH_QUALITY_MUSIC));
        // Multi mode is set before joining; the role change after the join must succeed and read
        // back as AUDIENCE.
        rtc.setParameter(NRtcParameters.KEY_SESSION_MULTI_MODE, true);
        rtc.joinChannel("room-e", null, 5);
        idleUntil(() -> has(events, "onJoinedChannel"));
        assertEquals(-1, rtc.setChannelProfile(NRtcConstants.ChannelProfile.CHANNEL_PROFILE_DEFAULT));
        assertEquals(0, rtc.setRole(NRtcConstants.UserRole.AUDIENCE));
        assertEquals(NRtcConstants.UserRole.AUDIENCE, rtc.getRole());
    }

    @Test
    public void audioEffectModesDecideWhetherThePlatformsEffectsAreUsed() {
        for (UUID type : List.of(AudioEffect.EFFECT_TYPE_AEC, AudioEffect.EFFECT_TYPE_NS, AudioEffect.EFFECT_TYPE_AGC)) {
            // Registers AEC, NS and AGC as pre-processing effects so the platform lists all three.
            ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(), UUID.randomUUID().toString(),
                    AudioEffect.EFFECT_PRE_PROCESSING, "platform", "device"));
        }
        NRtc rtc = create(new CopyOnWriteArrayList<>());
        for (String mode : List.of(NRtcConstants.AudioEffectMode.AUDIO_EFFECT_MODE_DISABLE,
                NRtcConstants.AudioEffectMode.AUDIO_EFFECT_MODE_PLATFORM_BUILTIN_PRIORITY,
                NRtcConstants.AudioEffectMode.AUDIO_EFFECT_MODE_SDK_BUILTIN_PRIORITY)) {
            rtc.setParameter(NRtcParameters.KEY_AUDIO_EFFECT_ACOUSTIC_ECHO_CANCELER, mode);
            rtc.setParameter(NRtcParameters.KEY_AUDIO_EFFECT_NOISE_SUPPRESSOR, mode);
            rtc.setParameter(NRtcParameters.KEY_AUDIO_EFFECT_AUTOMATIC_GAIN_CONTROL, mode);
            // Only the platform-builtin-priority mode makes all three supported checks true;
            // disabled and SDK-builtin-priority must make all three false. The mode is the failure
            // message.
            boolean platform = mode.equals(NRtcConstants.AudioEffectMode.AUDIO_EFFECT_MODE_PLATFORM_BUILTIN_PRIORITY);
            assertEquals(mode, List.of(platform, platform, platform),
                    List.of(AudioEffects.isAecSupported(), AudioEffects.isNsSupported(), AudioEffects.isAgcSupported()));
        }
    }

    @Test
    public void disposeEndsTheSdksThreadsAndReleasesTheOrientationSensor() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer must exist for the engine to register the orientation listener counted
        // below.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Taken before the engine exists, so only threads started afterwards are counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        List<String> events = new CopyOnWriteArrayList<>();
        NRtc rtc = create(events);
        assertEquals(0, rtc.enableVideo());
        rtc.joinChannel("room-g", null, 12);
        idleUntil(() -> has(events, "onJoinedChannel"));
        // Exactly two new threads, nrtc_main and nrtc_signalling, must be running after the join.
        List<Thread> started = Thread.getAllStackTraces().keySet().stream().filter(thread -> !before.contains(thread)
                && (thread.getName().equals("nrtc_main") || thread.getName().equals("nrtc_signalling"))).collect(Collectors.toList());
        assertEquals(2, started.size());
        assertEquals(1, shadowOf(sensors).getListeners().size());
        rtc.leaveChannel();
        rtc.dispose();
        // dispose removes the sensor listener before it returns, but the threads end later, hence
        // the wait for them.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        idleUntil(() -> started.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void joinAndLeave() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        NRtc rtc = create(events);
        assertEquals(0, rtc.joinChannel("room-a", null, 7));
        idleUntil(() -> has(events, "onJoinedChannel"));
        assertEquals(0, rtc.leaveChannel());
        idleUntil(() -> has(events, "onLeftChannel"));
    }

    @Test
    public void leavingDuringTheLookupKeepsTheEngineOutOfTheChannel() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        NRtc rtc = create(events);
        assertEquals(0, rtc.joinChannel("room-h", null, 13));
        // Leaving right after the join, while the channel lookup is still outstanding, must raise
        // onError[3, -10], and loginOf(13) must stay null, showing no login took place. A fresh
        // join must still succeed.
        rtc.leaveChannel();
        idleUntil(() -> has(events, "onError[3, -10]"));
        assertNull(ShadowNetlib.loginOf(13));
        assertEquals(0, rtc.joinChannel("room-h", null, 13));
        idleUntil(() -> has(events, "onJoinedChannel"));
    }

    @Test
    public void refusedLookupIsReportedAndAJoinCanBeTriedAgain() throws Exception {
        // Points the channel lookup at a path the server lacks. joinChannel still returns 0; the
        // refusal arrives later as onError[1, 404], and a second join is accepted.
        CallHarness.prepareApp(app, server, "/nrtc/missing.action", CallHarness.PERMISSIONS);
        List<String> events = new CopyOnWriteArrayList<>();
        NRtc rtc = create(events);
        assertEquals(0, rtc.joinChannel("room-b", null, 8));
        idleUntil(() -> has(events, "onError[1, 404]"));
        assertEquals(0, rtc.joinChannel("room-b", null, 8));
    }

    @Test
    public void twoUsersCallWithEventsAndStatistics() throws Exception {
        List<String> alice = new CopyOnWriteArrayList<>();
        List<String> bob = new CopyOnWriteArrayList<>();
        NRtc aliceRtc = create(alice);
        NRtc bobRtc = create(bob);
        aliceRtc.joinChannel("room-c", null, 1);
        bobRtc.joinChannel("room-c", null, 2);
        idleUntil(() -> has(alice, "onUserJoined[2]") && has(bob, "onUserJoined[1]") && has(alice, "onCallEstablished"));
        idleUntil(() -> has(alice, "onNetworkQuality[2") && has(alice, "onSessionStats"));
        // A net state that comes without its figures is still reported.
        Field rtcEngine = NRtcImpl.class.getDeclaredField("rtcEngine");
        Field netEngine = RtcEngineImpl.class.getDeclaredField("netEngine");
        rtcEngine.setAccessible(true);
        netEngine.setAccessible(true);
        ((NetEngine) netEngine.get(rtcEngine.get(aliceRtc))).cb_netstate_change(2, 4, "");
        idleUntil(() -> has(alice, "onNetworkQuality[2, 4"));
        // Advances the main looper 31 × 2 s = 62 s, after which the server must receive a
        // statistics upload.
        for (int i = 0; i < 31; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        idleUntil(() -> !server.statistics.isEmpty());
        JSONObject upload = new JSONObject(server.statistics.get(0));
        // Either participant's upload may arrive first.
        assertTrue(upload.getLong("uid") == 1 || upload.getLong("uid") == 2);
        assertEquals("test-app-key", upload.getString("appkey"));
        // The microphone's 16 kHz 16-bit PCM goes out as it is: 256 kbit/s while the call is idled in step.
        JSONArray audioKbps = upload.getJSONObject("tx").getJSONArray("a_kbps");
        long highest = 0;
        // The peak of all sampled audio rates is used, not one sample.
        for (int i = 0; i < audioKbps.length(); i++) {
            highest = Math.max(highest, audioKbps.getLong(i));
        }
        assertTrue("a_kbps " + audioKbps, highest >= 128);

        aliceRtc.leaveChannel();
        // After alice leaves, bob must see onUserLeft for uid 1.
        idleUntil(() -> has(bob, "onUserLeft[1"));
    }

    @Test
    public void liveEventsFollowWhetherThePushUrlCanBeReached() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        NRtc rtc = create(events);
        rtc.setParameter(NRtcParameters.KEY_SESSION_MULTI_MODE, true);
        rtc.setParameter(NRtcParameters.KEY_SESSION_LIVE_MODE, true);
        // A loopback listener on a free port with a backlog of 1 gives the push URL something to
        // connect to; it closes when the block ends.
        try (ServerSocket media = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            rtc.setParameter(NRtcParameters.KEY_SESSION_LIVE_URL, "rtmp://127.0.0.1:" + media.getLocalPort() + "/live/room-f");
            rtc.joinChannel("room-f", null, 11);
            idleUntil(() -> has(events, "onLiveEvent[505]"));
        }
        // The live events must be exactly 502, 503 and 505, in that order.
        assertEquals(List.of("onLiveEvent[502]", "onLiveEvent[503]", "onLiveEvent[505]"),
                events.stream().filter(e -> e.startsWith("onLiveEvent")).collect(Collectors.toList()));

        int closedPort;
        // Opening and closing a socket yields a port with nothing listening.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = closed.getLocalPort();
        }
        // Changing the URL while in the channel to that closed port must raise onLiveEvent[504].
        rtc.setParameter(NRtcParameters.KEY_SESSION_LIVE_URL, "rtmp://127.0.0.1:" + closedPort + "/live/room-f");
        idleUntil(() -> has(events, "onLiveEvent[504]"));
    }

    @Test
    public void networkProxyIsHandedToTheLogin() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        NRtc rtc = create(events);
        NRtcNetworkProxy proxy = new NRtcNetworkProxy();
        proxy.scheme = NRtcNetworkProxy.SOCKS5;
        proxy.host = "127.0.0.1";
        proxy.port = 1080;
        proxy.userName = "user";
        proxy.userPassword = "secret";
        rtc.setNetworkProxy(proxy);
        // getNetworkProxy returns the same instance that was set.
        assertSame(proxy, rtc.getNetworkProxy());
        rtc.joinChannel("room-d", null, 9);
        idleUntil(() -> has(events, "onJoinedChannel"));
        net_config login = ShadowNetlib.loginOf(9);
        assertTrue(login.use_net_proxy);
        assertEquals("socks5", login.net_proxy_scheme);
        assertEquals("127.0.0.1:1080", login.net_proxy_address);
        assertEquals("user", login.net_proxy_username);
        assertEquals("secret", login.net_proxy_password);
    }
}
