/*
 * Tests the network layer in three ways. Two NetEngine instances log in to channel 4242 and
 * exchange audio, video and notify packets. Peer strings with empty values are parsed. NetDetector
 * probes a loopback listener. A proxy turns each listener call into a string, and await drives the
 * main looper while matching those strings by prefix, so callbacks posted to the looper get to
 * run.
 */
package com.netease.nrtc.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.netease.nrtc.NetDetector;
import com.netease.nrtc.engine.rawapi.IRtcNetDetectHandler;
import com.netease.nrtc.engine.rawapi.RtcNetDetectResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NetEngineTest {

    /** Records every listener call as "name:arg0:arg1..." (byte arrays as their text). */
    private static NetEngine.NetEngineListener recorder(List<String> events) {
        // Methods that return int get 0, and all others get null.
        return (NetEngine.NetEngineListener) Proxy.newProxyInstance(NetEngineTest.class.getClassLoader(),
                new Class[]{NetEngine.NetEngineListener.class}, (proxy, method, args) -> {
                    StringBuilder event = new StringBuilder(method.getName());
                    for (Object arg : args == null ? new Object[0] : args) {
                        // Byte arrays are turned into text so that payloads can be matched inside
                        // the event strings.
                        event.append(':').append(arg instanceof byte[] ? new String((byte[]) arg) : arg);
                    }
                    events.add(event.toString());
                    return method.getReturnType() == int.class ? 0 : null;
                });
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of idling the main looper and sleeping 10 ms, about five seconds,
        // before the final assertion.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static net_config config(long uid) {
        net_config config = new net_config();
        config.id = String.valueOf(uid);
        config.channel = "4242";
        config.voip_mode = 2;
        config.net_type = net_config.NET_TYPE_WIFI;
        // This address comes back later as each side's session id.
        config.turnip = "127.0.0.1:3478";
        return config;
    }

    private static boolean has(List<String> events, String prefix) {
        return events.stream().anyMatch(e -> e.startsWith(prefix));
    }

    @Test
    public void twoUsersMeetAndExchangeMediaThroughTheNetworkLayer() throws Exception {
        List<String> a = new CopyOnWriteArrayList<>();
        List<String> b = new CopyOnWriteArrayList<>();
        NetEngine alice = new NetEngine(recorder(a));
        NetEngine bob = new NetEngine(recorder(b));
        assertTrue(alice.init() && bob.init());

        assertTrue(alice.login(config(1)));
        assertTrue(bob.login(config(2)));
        // Both sides must see each other join and report connected before any media is sent.
        await(() -> has(a, "onUserJoin:2") && has(b, "onUserJoin:1") && has(a, "onConnected") && has(b, "onConnected"));
        assertTrue(has(a, "onLogin:code:200"));

        // The payload "xxaudio-a" is sent with 2 and 7 and arrives as "audio-a", so 2 skips the
        // first two bytes and 7 is the length. Bob sends "audio-b" from 0.
        alice.netlib.sendAudio(alice.netlib.handle, "xxaudio-a".getBytes(), 2, 7);
        bob.netlib.sendAudio(bob.netlib.handle, "audio-b".getBytes(), 0, 7);
        // Each of Alice's video payloads is 8 bytes, as the length 8 in the send calls and in the
        // receive strings shows.
        alice.netlib.sendVideo(alice.netlib.handle, "video-a1".getBytes(), 8, 2);
        alice.netlib.sendVideo(alice.netlib.handle, "video-a2".getBytes(), 8, 0);
        bob.netlib.sendVideo(bob.netlib.handle, "video-b".getBytes(), 7, 2);
        // The notify "{\"c\":1}" is 7 bytes and reaches Alice with sender 2.
        bob.netlib.sendNotify(bob.netlib.handle, "{\"c\":1}".getBytes(), 7, 1);
        // Waits for the second video frame and the notify, then checks the other packets without
        // waiting.
        await(() -> has(b, "onVideoRecv:video-a2:1:2:8") && has(a, "onAppNotify:{\"c\":1}:2"));
        assertTrue(has(b, "onAudioRecv:audio-a:1:"));
        assertTrue(has(a, "onAudioRecv:audio-b:2:"));
        assertTrue(has(b, "onVideoRecv:video-a1:1:1:8"));
        assertTrue(has(a, "onVideoRecv:video-b:2:1:7"));
        // Bob received 7 audio bytes plus two 8-byte video frames, 23 bytes, which matches what
        // Alice sent. Alice received 7 audio + 7 video + 7 notify = 21.
        assertEquals(7 + 8 + 8, bob.getRxBytes());
        assertEquals(7 + 8 + 8, alice.getTxBytes());
        assertEquals(7 + 7 + 7, alice.getRxBytes());
        // Both session ids equal the configured turnip address.
        assertArrayEquals(new String[]{"127.0.0.1:3478", "127.0.0.1:3478"},
                new String[]{alice.getSessionInfo().sessionId, bob.getSessionInfo().sessionId});

        // Alice logs out first, so Bob sees onUserLeave for uid 1 with 0 before his own logout.
        alice.logout(0, 0, 0);
        await(() -> has(a, "onLogoutFinished") && has(b, "onUserLeave:1:0"));
        assertTrue(alice.dispose());
        bob.logout(0, 0, 0);
        await(() -> has(b, "onLogoutFinished"));
        assertTrue(bob.dispose());
    }

    @Test
    public void peerStringsWithAnEmptyValueLeaveThatFieldAtZero() throws Exception {
        // audio_parameter has an empty value and stays 0, while the fields around it still parse.
        rtc_parameter parameter = rtc_parameter.unflatten("video_parameter=5,audio_parameter=,video_resolution=3,voip_mode=2,"
                + "clientid=9,my_protocal_version=24,other_protocal_version=24,other_net_type=1,other_screen_resolution=0,other_os_type=2");
        assertEquals(0, parameter.audio_parameter);
        assertEquals(5, parameter.video_parameter);
        // An empty net_version stays 0, and join_type after it is still read as 1.
        user_info info = user_info.unflatten("net_version=,join_type=1");
        assertEquals(0, info.net_version);
        assertEquals(1, info.join_type);
        List<String> events = new CopyOnWriteArrayList<>();
        // rtt has no value. The callback must still arrive with its first two arguments, 2 and 1.
        new NetEngine(recorder(events)).cb_netstate_change(2, 1, "rtt=,audioLostRate=3,videoLostRate=4");
        await(() -> has(events, "onNetStateChange:2:1"));
    }

    @Test
    public void detectorMeasuresALoopbackListener() throws Exception {
        // The only target is a listener on a free loopback port.
        try (ServerSocket listener = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress())) {
            List<Object[]> results = new CopyOnWriteArrayList<>();
            IRtcNetDetectHandler handler = (code, result) -> results.add(new Object[]{code, result});
            NetDetector detector = NetDetector.getInstance();
            detector.initialize(RuntimeEnvironment.getApplication(), "nrtc_detect", null);
            detector.addTasksOfType(Set.of("127.0.0.1:" + listener.getLocalPort()), 0, 3, handler);
            await(() -> !results.isEmpty());
            RtcNetDetectResult result = (RtcNetDetectResult) results.get(0)[1];
            // Code 200 with zero loss, the address echoed back, and min, average and max RTT in
            // order.
            assertEquals(200, results.get(0)[0]);
            assertEquals(0, result.loss);
            assertEquals("127.0.0.1:" + listener.getLocalPort(), result.ip);
            assertTrue(result.rttMin <= result.rttAvg && result.rttAvg <= result.rttMax);
        }
    }
}
