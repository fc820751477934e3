/*
 * Robolectric tests that feed simulated connectivity changes to a network monitor and check three
 * things: observers get a connection-type code only when the type changes and only while
 * monitoring is on, the bitrate controller derives its audio and video ranges from the current
 * network level and a minimum level, and the local config parser keeps only some values from a
 * properties file. Each change goes through connect, which sets the active network on the shadow
 * ConnectivityManager, broadcasts it and runs the main looper. The bitrate controller is a shared
 * singleton, so every test ends by resetting it.
 */
package com.netease.nrtc.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import com.netease.nrtc.utility.bitrate.BitrateController;
import com.netease.nrtc.utility.bitrate.BitrateRange;
import com.netease.nrtc.utility.network.NetworkMonitor;
import com.netease.nrtc.utility.network.NetworkObserver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkAndBitrateTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Replaces the active network with one of the given type and subtype, connected or not, and
     * then announces it with the platform's connectivity broadcast, which is how the monitor
     * learns of it.
     */
    private void connect(int type, int subtype, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, subtype, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the queued receivers now, so the change is handled before connect returns and each
        // later assertion sees the changes in order.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Clears what a test set on the singleton, such as a raised minimum level, so it cannot
        // leak into the next test.
        BitrateController.getInstance().reset();
    }

    @Test
    public void monitorReportsConnectionTypeCodesOnChangeOnly() {
        // Wifi is already active before the monitor starts, so the wifi reconnect below is not a
        // change and reports nothing.
        connect(ConnectivityManager.TYPE_WIFI, 0, true);
        final List<Integer> types = new ArrayList<>();
        NetworkObserver observer = types::add;
        NetworkMonitor monitor = new NetworkMonitor(context);
        NetworkMonitor.addObserver(observer);
        monitor.setMonitoring(true);

        connect(ConnectivityManager.TYPE_WIFI, 0, true);
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true);
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, true);
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true);
        connect(ConnectivityManager.TYPE_ETHERNET, 0, true);
        connect(ConnectivityManager.TYPE_WIFI, 0, false);
        monitor.setMonitoring(false);
        connect(ConnectivityManager.TYPE_WIFI, 0, true);
        NetworkMonitor.removeObserver(observer);

        // Six changes happen while monitoring. The repeated wifi is dropped, which leaves LTE,
        // UMTS, EDGE, ethernet and the disconnect in that order. The wifi connect after monitoring
        // stops adds nothing.
        assertEquals(List.of(30, 40, 50, 10, 70), types);
    }

    @Test
    public void bitrateFollowsNetworkLevelAndItsFloor() {
        connect(ConnectivityManager.TYPE_WIFI, 0, true);
        NetworkMonitor monitor = new NetworkMonitor(context);
        monitor.setMonitoring(true);
        BitrateController controller = BitrateController.getInstance();
        controller.applyConfig(context, null, null, null);
        assertEquals(2, controller.getNetworkType());
        assertEquals(51200, controller.getAudioBitrateRange().init);
        // 176x144 is resolution level 1 (200 kbps); wifi keeps 90 percent of it, from 40 to 80 percent
        BitrateRange video = controller.getVideoBitrateRange();
        // Worked numbers: 200000 × 0.9 = 180000 for max, 40 percent of that is 72000 for min, and
        // 80 percent is 144000 for init.
        assertEquals(72000, video.min);
        assertEquals(144000, video.init);
        assertEquals(180000, video.max);

        // A minimum level of 50 overrides the wifi level: the type becomes 11, and both the audio
        // start value and the video ceiling drop.
        controller.setMinLevel(50);
        assertEquals(11, controller.getNetworkType());
        assertEquals(8000, controller.getAudioBitrateRange().init);
        assertEquals(160000, controller.getVideoBitrateRange().max);

        // The floor goes back to 0 first so that the LTE connect alone decides the level;
        // monitoring stops only after that change has been handled.
        controller.setMinLevel(0);
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true);
        monitor.setMonitoring(false);
        assertEquals(12, controller.getNetworkType());
        assertEquals(44800, controller.getAudioBitrateRange().init);
    }

    @Test
    public void localConfigKeepsOnlyAllowedValues() throws Exception {
        // The file is written under the app's external files directory, which is where readConfig
        // finds it.
        File dir = context.getExternalFilesDir("config");
        assertTrue(dir.isDirectory() || dir.mkdirs());
        try (FileWriter writer = new FileWriter(new File(dir, "nrtc.properties"))) {
            writer.write("net.server.turn=127.0.0.1:3478\naudio.codecs=opus\nvideo.encoder=vp9\nvideo.decoder=i420\n");
        }
        LocalConfig config = LocalConfig.getInstance();
        assertTrue(config.parse(LocalConfig.readConfig(context)));
        assertEquals("127.0.0.1:3478", config.turnServer);
        assertEquals("opus", config.audioCodecs);
        // The vp9 encoder value is not kept, so this field stays null while the other three lines
        // are taken as written.
        assertEquals(null, config.videoEncoder);
        assertEquals("i420", config.videoDecoder);
    }
}
