/*
 * Runs two NRtc engines in one process against a local ChannelServer under Robolectric, and checks
 * audio, video, camera controls, recording, snapshots, file mixing, network detection and
 * connection changes. Before each test, setup starts a fresh server, prepares the app with
 * CallHarness.PERMISSIONS and creates alice's and bob's engines, whose callbacks append event
 * strings to the alice and bob lists. Tests act on the engines, then block in
 * CallHarness.idleUntil until has finds an expected event prefix or a counter reaches a target.
 * Audio is observed through ShadowAudioTrack listeners and video through counting renderers.
 * Teardown leaves and disposes every engine made through create, drains the main looper and closes
 * the server.
 */
package com.netease.nrtc.sdk;

import static com.netease.nrtc.CallHarness.has;
import static com.netease.nrtc.CallHarness.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.Looper;

import com.netease.nrtc.CallHarness;
import com.netease.nrtc.sdk.common.CameraCapturer;
import com.netease.nrtc.utility.bitrate.BitrateController;
import com.netease.nrtc.sdk.common.VideoCapturerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import nrtc.stubs.ChannelServer;

@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every engine made by create is kept here so tearDown can leave and dispose it.
     */
    private final List<NRtc> created = new ArrayList<>();
    /**
     * Copy-on-write lists, so the test thread can scan them through has while callbacks append
     * from other threads.
     */
    private final List<String> alice = new CopyOnWriteArrayList<>();
    private final List<String> bob = new CopyOnWriteArrayList<>();
    private ChannelServer server;
    private NRtc aliceRtc;
    private NRtc bobRtc;

    @Before
    public void startServer() throws Exception {
        // A new server per test, so no channel or upload state carries over between tests;
        // prepareApp points the app at its channel path with full permissions.
        server = new ChannelServer();
        CallHarness.prepareApp(app, server, ChannelServer.CHANNEL_PATH, CallHarness.PERMISSIONS);
        // The engines are created only after prepareApp, and their uids are chosen later, at join
        // time.
        aliceRtc = create(alice);
        bobRtc = create(bob);
    }

    @After
    public void tearDown() {
        for (NRtc rtc : created) {
            rtc.leaveChannel();
            rtc.dispose();
        }
        // Runs whatever leaving and disposing posted to the main looper before the server they may
        // still talk to is closed.
        shadowOf(Looper.getMainLooper()).idle();
        server.close();
    }

    private NRtc create(List<String> events) {
        // The callback records each event as a string in the given list.
        NRtc rtc = NRtc.create(app, "test-app-key", CallHarness.callback("", events, false));
        created.add(rtc);
        return rtc;
    }

    /** Keeps the loudest sample that any AudioTrack plays. */
    private static ShadowAudioTrack.OnAudioDataWrittenListener loudestPlayed(AtomicInteger loudest) {
        // Runs on every write to any AudioTrack, so it sees whatever either engine plays.
        return (track, data, format) -> {
            ByteBuffer pcm = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            // Reads the bytes as little-endian signed 16-bit samples; the bound i + 1 < length
            // skips a trailing odd byte. Example: the bytes 0x40, 0x1F give 8000. The short is
            // widened to int before Math.abs, so even -32768 yields 32768 without overflow.
            for (int i = 0; i + 1 < data.length; i += 2) {
                loudest.accumulateAndGet(Math.abs(pcm.getShort(i)), Math::max);
            }
        };
    }

    private void call(String channel) throws InterruptedException {
        // Alice joins as uid 1 and bob as uid 2; the method returns only once each has seen the
        // other join.
        aliceRtc.joinChannel(channel, null, 1);
        bobRtc.joinChannel(channel, null, 2);
        idleUntil(() -> has(alice, "onUserJoined[2]") && has(bob, "onUserJoined[1]"));
    }

    @Test
    public void audioIsSentPlayedMutedAndReported() throws Exception {
        AtomicInteger loudest = new AtomicInteger();
        ShadowAudioTrack.OnAudioDataWrittenListener played = loudestPlayed(loudest);
        // The listener is added before the call, so playback from the first frames on is measured.
        ShadowAudioTrack.addAudioDataListener(played);
        // Speaker reports must be turned on before joining for bob to receive onReportSpeaker.
        bobRtc.setParameter(NRtcParameters.KEY_AUDIO_REPORT_SPEAKER, true);
        call("room-audio");
        // Waits until some played sample has exactly the magnitude CallHarness.TONE and bob has a
        // speaker report naming uid 1; removing the listener afterwards stops later writes from
        // changing loudest.
        idleUntil(() -> loudest.get() == CallHarness.TONE && has(bob, "onReportSpeaker[1, [1], ["));
        ShadowAudioTrack.removeAudioDataListener(played);

        // A local mute is checked both through alice's own getter and through the event bob
        // receives.
        assertEquals(0, aliceRtc.muteLocalAudioStream(true));
        assertTrue(aliceRtc.localAudioStreamMuted());
        idleUntil(() -> has(bob, "onUserMuteAudio[1, true]"));
        // A remote mute is kept per uid and can be toggled back, each call returning 0.
        assertEquals(0, bobRtc.muteRemoteAudioStream(1, true));
        assertTrue(bobRtc.remoteAudioStreamMuted(1));
        assertEquals(0, bobRtc.muteRemoteAudioStream(1, false));
        assertFalse(bobRtc.remoteAudioStreamMuted(1));

        assertEquals(0, bobRtc.setSpeaker(true));
        assertTrue(bobRtc.speakerEnabled());
        assertEquals(0, bobRtc.setSpeaker(false));
        assertFalse(bobRtc.speakerEnabled());
    }

    @Test
    public void aSpeakerChosenBeforeTheCallStaysOnInIt() throws Exception {
        // The speaker is switched on before any channel exists, and it must still be on once the
        // call is established.
        assertEquals(0, aliceRtc.setSpeaker(true));
        call("room-speaker");
        idleUntil(() -> has(alice, "onCallEstablished"));
        assertTrue(aliceRtc.speakerEnabled());
    }

    /** Hands the Robolectric camera's preview frames on, 15 a second of the app's clock, while it is open. */
    private static Thread previewFeeder(CameraCapturer capturer, AtomicInteger fed) {
        // Looks up the capturer's impl field and that object's camera field on every pass, because
        // the camera can be opened, closed or switched while the thread runs; while either is null
        // no frame is sent, but the loop still sleeps.
        Thread feeder = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                Object controller = ReflectionHelpers.getField(capturer, "impl");
                Camera camera = controller == null ? null : ReflectionHelpers.getField(controller, "camera");
                if (camera != null) {
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    // A zero-filled buffer of 12 bits per pixel of the current preview size, for
                    // example 640×480 gives 460800 bytes, handed to the camera's preview callback.
                    shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
                    fed.incrementAndGet();
                }
                try {
                    // Sleeps 66 ms of the app's clock, about 1000 / 66 ≈ 15 frames a second.
                    CallHarness.sleepOnClock(66);
                } catch (InterruptedException e) {
                    // An interrupt during the sleep ends the thread; the loop condition catches
                    // one that arrives between sleeps.
                    return;
                }
            }
        });
        feeder.start();
        return feeder;
    }

    @Test
    public void videoFromBothCapturersReachesTheRenderersAndIsMuted() throws Exception {
        // Alice captures through the shadowed camera fed by previewFeeder, and bob through
        // CallHarness.AppCapturer.
        CameraCapturer camera = VideoCapturerFactory.createCameraCapturer();
        CallHarness.CountingRender alicePreview = new CallHarness.CountingRender();
        CallHarness.CountingRender aliceSees = new CallHarness.CountingRender();
        CallHarness.CountingRender bobSees = new CallHarness.CountingRender();
        // Alice sets up video after joining, bob before joining.
        aliceRtc.joinChannel("room-video", null, 1);
        assertEquals(0, aliceRtc.enableVideo());
        assertEquals(0, aliceRtc.setupVideoCapturer(camera));
        assertEquals(0, aliceRtc.setupLocalVideoRenderer(alicePreview, 0, false));
        assertEquals(0, aliceRtc.startVideoPreview());
        bobRtc.enableVideo();
        CallHarness.AppCapturer bobCamera = new CallHarness.AppCapturer();
        bobRtc.setupVideoCapturer(bobCamera);
        bobRtc.startVideoPreview();
        bobRtc.joinChannel("room-video", null, 2);
        AtomicInteger fed = new AtomicInteger();
        // Started only after both capturers are set up; it is interrupted in the finally block, so
        // it stops even when an assertion fails.
        Thread feeder = previewFeeder(camera, fed);
        try {
            idleUntil(() -> has(alice, "onUserJoined[2]") && has(bob, "onUserJoined[1]"));
            // Remote renderers name the peer's uid, so they are attached once both joins have been
            // seen.
            aliceRtc.setupRemoteVideoRenderer(aliceSees, 2, 0, false);
            bobRtc.setupRemoteVideoRenderer(bobSees, 1, 0, false);
            idleUntil(() -> alicePreview.frames > 3 && aliceSees.frames > 3 && bobSees.frames > 3);
            // Each peer renders most of the frames captured meanwhile, at the capture rate.
            int fedBefore = fed.get(), bobSawBefore = bobSees.frames;
            int capturedBefore = bobCamera.captured, aliceSawBefore = aliceSees.frames;
            // Waits for at least 30 new frames from each source. Then each side must have rendered
            // at least half of them: for example, 30 frames fed require bobSees to grow by 15 or
            // more.
            idleUntil(() -> fed.get() - fedBefore >= 30 && bobCamera.captured - capturedBefore >= 30);
            assertTrue(bobSees.frames - bobSawBefore >= (fed.get() - fedBefore) / 2);
            assertTrue(aliceSees.frames - aliceSawBefore >= (bobCamera.captured - capturedBefore) / 2);
            assertTrue(has(alice, "onVideoCapturerStarted[true]") && has(alice, "onFirstVideoFrameAvailable[2]"));
            assertTrue(has(bob, "onUserEnableVideo[1, true]"));

            assertEquals(0, aliceRtc.muteLocalVideoStream(true));
            assertTrue(aliceRtc.localVideoStreamMuted());
            // Bob must see the mute event before the stale-frame check starts.
            idleUntil(() -> has(bob, "onUserMuteVideo[1, true]"));
            // What was in flight is rendered at once; nothing stale follows.
            idleFor(300);
            int seenAtMute = bobSees.frames;
            idleFor(1000);
            assertEquals(seenAtMute, bobSees.frames);
            // Muting and unmuting the remote uid 1 on bob's side only flips bob's flag, each call
            // returning 0.
            assertEquals(0, bobRtc.muteRemoteVideoStream(1, true));
            assertTrue(bobRtc.remoteVideoStreamMuted(1));
            assertEquals(0, bobRtc.muteRemoteVideoStream(1, false));
            assertFalse(bobRtc.remoteVideoStreamMuted(1));

            // Preview is stopped, and the stop event awaited, before video is disabled, and the
            // disable must reach bob as onUserEnableVideo false.
            assertEquals(0, aliceRtc.stopVideoPreview());
            idleUntil(() -> has(alice, "onVideoCapturerStopped"));
            assertEquals(0, aliceRtc.disableVideo());
            idleUntil(() -> has(bob, "onUserEnableVideo[1, false]"));
        } finally {
            feeder.interrupt();
        }
    }

    @Test
    public void theCameraCapturersControlsAnswerFromTheCameraParameters() throws Exception {
        // Registers camera id 1 as back-facing; switchCamera below moves between it and id 0.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(1, back);
        // The front camera reports a zoom range, a torch and continuous focus, as a device does.
        Camera device = Camera.open(0);
        // The test keeps this parameters object and reads it after the capturer acts, so the
        // asserts see the zoom, flash and focus the capturer set.
        Camera.Parameters front = device.getParameters();
        front.set("zoom-supported", "true");
        front.set("max-zoom", 30);
        shadowOf(front).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        shadowOf(front).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        // The test's own Camera is released before the capturer opens the device.
        device.release();
        CameraCapturer capturer = VideoCapturerFactory.createCameraCapturer();
        aliceRtc.enableVideo();
        aliceRtc.setupVideoCapturer(capturer);
        aliceRtc.startVideoPreview();
        idleUntil(() -> has(alice, "onVideoCapturerStarted[true]"));

        // The capturer reports zoom on a 0–100 scale. setZoom(50) maps to 50 × 30 / 100 = 15 on
        // the camera, whose max-zoom is 30, while getCurrentZoom still answers 50 on the
        // capturer's scale.
        assertEquals(100, capturer.getMaxZoom());
        capturer.setZoom(50);
        assertEquals(15, front.getZoom());
        assertEquals(50, capturer.getCurrentZoom());
        // Turning the flash on selects the torch mode the camera lists, and turning it off selects
        // FLASH_MODE_OFF; both calls return 0.
        assertEquals(0, capturer.setFlash(true));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, front.getFlashMode());
        assertEquals(0, capturer.setFlash(false));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, front.getFlashMode());
        // Auto focus on selects continuous-video focus from the supported modes.
        capturer.setAutoFocus(true);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, front.getFocusMode());
        // With auto focus off, setFocus must request an autofocus on the camera the capturer
        // holds, which is reached through its impl.camera fields.
        capturer.setAutoFocus(false);
        capturer.setFocus();
        Camera opened = ReflectionHelpers.getField(ReflectionHelpers.getField(capturer, "impl"), "camera");
        assertTrue(shadowOf(opened).hasRequestedAutoFocus());

        // The back camera offers neither zoom nor a torch.
        assertEquals(0, capturer.switchCamera());
        // The switch returns 0 at once; the device event reports when it has taken effect.
        idleUntil(() -> has(alice, "onDeviceEvent[1110, false]"));
        // The back camera was given no zoom or flash settings, so its max zoom reads 0 and turning
        // the torch on fails with -1.
        assertEquals(0, capturer.getMaxZoom());
        assertEquals(-1, capturer.setFlash(true));
        assertEquals(0, capturer.switchCamera());
        idleUntil(() -> has(alice, "onDeviceEvent[1110, true]"));
        // After switching back to the front camera, the zoom chosen earlier reads 50 again.
        assertEquals(50, capturer.getCurrentZoom());
    }

    private static void idleFor(int millis) throws InterruptedException {
        // Takes millis / 10 steps, so idleFor(300) is 30 steps, any remainder is dropped and
        // values under 10 do nothing. Each step advances the main looper by 10 ms and then sleeps
        // 10 ms of real time, so the SDK's own threads make progress too.
        for (int i = 0; i < millis / 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** The file an event such as "onAudioRecordingCompletion[path]" names after the prefix. */
    private static String pathOf(List<String> events, String prefix) {
        // Uses the first matching event and throws NoSuchElementException if there is none. The
        // substring strips the prefix and the final character, so
        // "onAudioRecordingCompletion[/a/b.aac]" yields "/a/b.aac".
        String event = events.stream().filter(e -> e.startsWith(prefix)).findFirst().get();
        return event.substring(prefix.length(), event.length() - 1);
    }

    @Test
    public void recordingsNameFilesThatHoldTheCallAcrossSessions() throws Exception {
        // Gives external storage a block count through ShadowStatFs before any recording starts.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        call("room-rec");
        // Two per-uid AV recordings and one audio recording run together, each start returning 0.
        assertEquals(0, aliceRtc.startAVRecording(1));
        assertEquals(0, aliceRtc.startAVRecording(2));
        assertEquals(0, aliceRtc.startAudioRecording());
        // Both microphones are heard about 50 times: twice the 25 chunks of 320 bytes that each file is checked for.
        int heard = CallHarness.heard.get();
        idleUntil(() -> CallHarness.heard.get() >= heard + 100);
        assertEquals(0, aliceRtc.stopAVRecording(1));
        assertEquals(0, aliceRtc.stopAVRecording(2));
        assertEquals(0, aliceRtc.stopAudioRecording());
        idleUntil(() -> has(alice, "onAVRecordingCompletion[1, ") && has(alice, "onAVRecordingCompletion[2, ")
                && has(alice, "onAudioRecordingCompletion"));
        // All three files must exceed 8000 bytes, which is 25 × 320; a failure message shows the
        // prefix and the path.
        for (String prefix : List.of("onAVRecordingCompletion[1, ", "onAVRecordingCompletion[2, ", "onAudioRecordingCompletion[")) {
            File file = new File(pathOf(alice, prefix));
            assertTrue(prefix + file, file.length() > 8000);
        }

        aliceRtc.leaveChannel();
        idleUntil(() -> has(alice, "onLeftChannel"));
        // Each session records into a directory named by the second it starts in: let that second pass.
        idleFor(1000);
        // Cleared so that pathOf finds the second session's completion event and not the first
        // one's.
        alice.clear();
        aliceRtc.joinChannel("room-rec", null, 1);
        idleUntil(() -> has(alice, "onUserJoined[2]"));
        // A recording stopped right after it starts still completes and leaves a file that exists.
        assertEquals(0, aliceRtc.startAudioRecording());
        assertEquals(0, aliceRtc.stopAudioRecording());
        idleUntil(() -> has(alice, "onAudioRecordingCompletion"));
        assertTrue(new File(pathOf(alice, "onAudioRecordingCompletion[")).exists());

        aliceRtc.leaveChannel();
        idleUntil(() -> has(alice, "onLeftChannel"));
        // Reprepares the app with only INTERNET granted, and a recording started outside a call
        // then returns -1.
        CallHarness.prepareApp(app, server, ChannelServer.CHANNEL_PATH, Manifest.permission.INTERNET);
        assertEquals(-1, aliceRtc.startAudioRecording());
    }

    /** Snapshots are drawn into RGB 565 bitmaps, which only Robolectric's native graphics hold. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void snapshotsOfTheLocalAndARemoteUserAreSaved() throws Exception {
        // The native graphics runtime looks up its JNI classes on first use: do that on this thread.
        Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565).copyPixelsFromBuffer(ByteBuffer.allocate(2));
        CallHarness.CountingRender aliceSees = new CallHarness.CountingRender();
        for (NRtc rtc : List.of(aliceRtc, bobRtc)) {
            rtc.enableVideo();
            rtc.setupVideoCapturer(new CallHarness.AppCapturer());
            rtc.startVideoPreview();
        }
        call("room-snap");
        aliceRtc.setupRemoteVideoRenderer(aliceSees, 2, 0, false);
        idleUntil(() -> aliceSees.frames > 2);
        assertEquals(0, aliceRtc.takeSnapshot(1));
        assertEquals(0, aliceRtc.takeSnapshot(2));
        idleUntil(() -> has(alice, "onTakeSnapshotResult[1, true, ") && has(alice, "onTakeSnapshotResult[2, true, "));
        for (String uid : List.of("1", "2")) {
            byte[] jpeg = Files.readAllBytes(new File(pathOf(alice, "onTakeSnapshotResult[" + uid + ", true, ")).toPath());
            assertEquals((byte) 0xFF, jpeg[0]);
            assertEquals((byte) 0xD8, jpeg[1]);
        }
    }

    /** A raw 16 kHz mono file the device's media framework reads and decodes as it is. */
    private File mixingFile(int amplitude, int millis) throws Exception {
        // 16000 samples a second × millis / 1000 × 2 bytes. For 1500 ms: 24000 samples, 48000
        // bytes. The multiplication comes before the division, so millis need not be a multiple of
        // 1000.
        byte[] pcm = new byte[16000 * millis / 1000 * 2];
        ByteBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        // Every sample holds the same value, so the loudest decoded sample equals amplitude.
        while (samples.hasRemaining()) {
            samples.putShort((short) amplitude);
        }
        // The name is fixed, so each call overwrites the previous mix.pcm.
        File file = new File(app.getFilesDir(), "mix.pcm");
        Files.write(file.toPath(), pcm);
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 16000, 1);
        format.setLong(MediaFormat.KEY_DURATION, millis * 1000L);
        // The extractor track is keyed by the file's absolute path, so opening that path yields
        // this format and these bytes.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()), format, pcm);
        // A pass-through decoder with 3200-byte buffers, which is 100 ms of 16 kHz mono 16-bit
        // audio (16000 × 2 / 10).
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, new ShadowMediaCodec.CodecConfig(3200, 3200, (in, out) -> out.put(in)));
        // The codec list needs an entry for raw audio as well, so a decoder lookup for the track's
        // format finds one.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(MediaFormat.MIMETYPE_AUDIO_RAW).setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()).build());
        return file;
    }

    @Test
    public void aMixedFileIsSentInsteadOfTheMicrophoneUntilItEnds() throws Exception {
        AtomicInteger loudest = new AtomicInteger();
        ShadowAudioTrack.OnAudioDataWrittenListener played = loudestPlayed(loudest);
        File file = mixingFile(8000, 1500);
        call("room-mix");
        // A path with no file behind it returns -4; the listener is added only afterwards, so this
        // attempt cannot affect loudest.
        assertEquals(-4, aliceRtc.startAudioMixing(new File(app.getFilesDir(), "none.pcm").getAbsolutePath(), false, true, 1, 1f));
        ShadowAudioTrack.addAudioDataListener(played);
        // Mixing at volume 0.5 scales the 8000-amplitude file to 8000 × 0.5 = 4000, the exact peak
        // the next line waits for.
        assertEquals(0, aliceRtc.startAudioMixing(file.getAbsolutePath(), false, true, 1, 0.5f));
        idleUntil(() -> loudest.get() == 4000);
        ShadowAudioTrack.removeAudioDataListener(played);
        assertEquals(0, aliceRtc.pauseAudioMixing());
        assertEquals(0, aliceRtc.resumeAudioMixing());
        // The mix is 1.5 s long, so after the pause and resume it runs out on its own and raises
        // both device events before the explicit stop.
        idleUntil(() -> has(alice, "onDeviceEvent[3101") && has(alice, "onDeviceEvent[3104, audio mixing finished]"));
        assertEquals(0, aliceRtc.stopAudioMixing());
    }

    @Test
    public void networkCheckMeasuresTheTargetAndCanBeStopped() throws Exception {
        List<String> results = new CopyOnWriteArrayList<>();
        // Records uuid, code, loss and whether rttMin ≤ rttAvg ≤ rttMax as one string.
        NRtcNetDetectCallback callback = (uuid, code, loss, rttMax, rttMin, rttAvg, rttMdev, info) ->
                results.add(uuid + " " + code + " " + loss + " " + (rttMin <= rttAvg && rttAvg <= rttMax));
        String measured = NRtc.startNetDetect(app, "target", callback);
        // A second detection is started and stopped at once. After the first one's result and a
        // further 500 ms, only one result may exist, so the stopped one never reported.
        String stopped = NRtc.startNetDetect(app, "target", callback);
        NRtc.stopNetDetect(stopped);
        idleUntil(() -> results.contains(measured + " 200 0 true"));
        idleFor(500);
        assertEquals(1, results.size());

        // Points the app's com.netease.nrtc.detect metadata at a path the server lacks, and the
        // next detection must report code 404.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.applicationInfo.metaData.putString("com.netease.nrtc.detect", server.url("/nrtc/missing.action"));
        String failed = NRtc.startNetDetect(app, "target", callback);
        idleUntil(() -> results.contains(failed + " 404 0 true"));
    }

    @Test
    public void aNewConnectionTypeReachesTheAppTheLoginAndTheBitrates() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The call starts on Wi-Fi; the switch to LTE mobile is announced by broadcasting
        // CONNECTIVITY_ACTION.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        call("room-net");
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(() -> has(alice, "onConnectionTypeChanged[30]") && has(bob, "onConnectionTypeChanged[30]"));
        // These engines were created without a log directory, so they write the default log under
        // the app's external "log" directory.
        File log = new File(app.getExternalFilesDir("log"), "nrtc_engine.log");
        idleUntil(() -> {
            try {
                // The condition is at least four log lines containing "onConnectedServer->".
                return Files.readAllLines(log.toPath()).stream().filter(line -> line.contains("onConnectedServer->")).count() >= 4;
            } catch (java.io.IOException e) {
                // An unreadable or not yet created log counts as not ready, and idleUntil tries
                // again.
                return false;
            }
        });
        // BitrateController is a singleton, so its network type is read without going through
        // either engine.
        assertEquals(12, BitrateController.getInstance().getNetworkType());
    }
}
