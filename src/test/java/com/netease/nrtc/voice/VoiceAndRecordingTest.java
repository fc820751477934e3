/*
 * Robolectric tests of the voice engine: microphone audio sent as 10 ms packets through the frame
 * sink and stopped by mute, the frame filter's view of stereo input, AVI and WAV recording of the
 * local user, and audio routing between speaker, earpiece and headset. Before each test the call
 * harness is prepared. A VoiceEngine is then built over a sink that collects sent packets and a
 * callback that logs device events and filtered frames. It is acquired, initialised and set
 * sending, in that order. After each test the sender stops, the engine is released and the shadow
 * audio record source is cleared.
 */
package com.netease.nrtc.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;

import com.netease.nrtc.CallHarness;
import com.netease.nrtc.engine.impl.EngineGlobals;
import com.netease.nrtc.engine.impl.FrameSink;
import com.netease.nrtc.engine.rawapi.RtcAudioDevice;
import com.netease.nrtc.rec.Recorder;
import com.netease.nrtc.rec.impl.RecEngine;
import com.netease.nrtc.sdk.common.AudioFrame;
import com.netease.nrtc.utility.ReceiverUtil;
import com.netease.nrtc.voice.device.proximity.AudioDeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VoiceAndRecordingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<byte[]> sent = new CopyOnWriteArrayList<>();
    private final List<String> logs = new CopyOnWriteArrayList<>();
    private final List<String> filtered = new CopyOnWriteArrayList<>();
    private VoiceEngine voe;

    @Before
    public void startCapture() {
        CallHarness.hearTone();
        EngineGlobals.appContext = app;
        FrameSink sink = new FrameSink() {
            @Override
            public void onLocalFrame(byte[] frame, int offset, int length) {
                byte[] packet = new byte[length];
                // Only the length bytes starting at offset form the packet, so they are copied
                // into an array of their own.
                System.arraycopy(frame, offset, packet, 0, length);
                sent.add(packet);
            }

            @Override
            public void onRemoteFrame(byte[] frame, int length, int flag) {
            }
        };
        AudioCallback callback = new AudioCallback() {
            @Override
            public void onAudioDeviceEvent(int event, String message) {
                // Logged as the event code, a space and the message, such as the "5 opened"
                // checked below.
                logs.add(event + " " + message);
            }

            @Override
            public boolean onRecordFrame(AudioFrame frame) {
                filtered.add(frame.channels + " " + frame.samplesPerChannel);
                // Each filtered frame is recorded as its channels and samples per channel; the
                // stereo test shows the frame is still sent after this returns true.
                return true;
            }

            @Override
            public void onSpeakerReport(int speakers, long[] uids, int[] volumes, int micVolume) {
            }

            @Override
            public void onMixingEvent(int type) {
            }
        };
        voe = new VoiceEngine(app, sink, callback);
        assertTrue(voe.engine.acquireEngine(true));
        assertTrue(voe.init(false));
        // The sender is created only after init succeeds, and it is started only after the
        // engine's sending has started.
        voe.sender = voe.new Sender(1);
        assertEquals(0, voe.engine.startSend(voe.engine.handle));
        assertTrue(voe.sender.start());
    }

    @After
    public void stopCapture() {
        voe.sender.stop();
        voe.engine.releaseEngine();
        // Clears the shadow recorder's audio source so the next test starts without it.
        ShadowAudioRecord.clearSource();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            // Unlike the video test's await, this runs only main-looper work that is already due,
            // without moving the clock.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void capturedAudioIsSentInTenMillisecondPacketsUntilMuted() throws Exception {
        await(() -> sent.size() >= 5);
        assertTrue(logs.contains("5 opened"));
        byte[] packet = sent.get(2);
        // 16000 samples per second / 100 = 160 samples per 10 ms, and at 2 bytes each that is 320
        // bytes.
        assertEquals(16000 / 100 * 2, packet.length);
        // The first 16-bit little-endian sample of the third packet must be the harness tone
        // value.
        assertEquals(CallHarness.TONE, ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN).getShort(0));

        // The chunk in hand when muting may still go out; once the microphone is read again, none can.
        voe.setMute(true);
        // After one more microphone read the packet count is fixed, and ten further reads must
        // leave it unchanged.
        int heard = CallHarness.heard.get();
        await(() -> CallHarness.heard.get() > heard);
        int count = sent.size();
        await(() -> CallHarness.heard.get() > heard + 10);
        assertEquals(count, sent.size());
        voe.sender.stop();
        // Stopping the sender closes the device, which is logged as event 4.
        assertTrue(logs.contains("4 closed"));
    }

    @Test
    public void theFrameFilterCountsStereoSamplesPerChannel() {
        voe.frameFilterEnabled.set(true);
        // A second sender is marked running by hand instead of being started, so the test can call
        // onData on it directly.
        VoiceEngine.Sender stereo = voe.new Sender(1);
        stereo.running.set(true);
        int sentBefore = sent.size();
        // 640 bytes: 160 samples per channel × 2 channels × 2 bytes, given at 16000 Hz with 2
        // channels.
        stereo.onData(ByteBuffer.allocateDirect(16000 / 100 * 2 * 2), 16000, 2);
        // The filter must see 2 channels of 160 samples each, not 320; the list is printed if this
        // fails.
        assertTrue(filtered.toString(), filtered.contains("2 160"));
        // Only packets sent after this call are searched, for one of the full 640 bytes.
        assertTrue(sent.stream().skip(sentBefore).anyMatch(packet -> packet.length == 16000 / 100 * 2 * 2));
    }

    @Test
    public void recordingsOfTheLocalUserAreWrittenAndCompleted() throws Exception {
        List<String> completed = new CopyOnWriteArrayList<>();
        // Routes the recorder's requests to the voice engine: per-user recording through
        // setRecorder, and whole-call audio through the native engine handle.
        Recorder.RecordingControl control = new Recorder.RecordingControl() {
            @Override
            public boolean setUserRecording(long userId, long recHandle) {
                return voe.setRecorder(userId, recHandle);
            }

            @Override
            public boolean setAudioRecording(long recHandle) {
                return voe.engine.registerAudioRecording(voe.engine.handle, recHandle);
            }
        };
        Recorder.RecorderCallback callback = new Recorder.RecorderCallback() {
            @Override
            public void onLowStorage(long freeSpace) {
            }

            @Override
            public void onAvRecordingCompleted(long userId, String filePath) {
                completed.add(userId + " " + filePath);
            }

            @Override
            public void onAudioRecordingCompleted(String filePath) {
                completed.add(filePath);
            }
        };
        File dir = new File(app.getExternalFilesDir("record"), "session");
        RecEngine recorder = new RecEngine();
        // The session folder is the output directory, and the files checked below are written
        // there.
        assertTrue(recorder.init(control, callback, dir.getAbsolutePath()));
        assertTrue(recorder.startAVRecording(0));
        assertTrue(recorder.startAudioRecording());
        // The chunk in hand when the recording starts may be sent after this count without having
        // been recorded; every later chunk is recorded before it is sent.
        int start = sent.size();
        // 21 more packets leave at least 20 recorded chunks of 320 bytes, which is 6400 bytes; the
        // file sizes are checked against that.
        await(() -> sent.size() >= start + 21);
        assertTrue(recorder.stopAVRecording(0));
        assertTrue(recorder.stopAudioRecording());

        File av = new File(dir, "av_0.avi");
        File audio = new File(dir, "audio.wav");
        // The AV recording of user 0 completes before the audio recording, and each reports its
        // file path.
        assertEquals(List.of("0 " + av.getAbsolutePath(), audio.getAbsolutePath()), completed);
        byte[] avi = Files.readAllBytes(av.toPath());
        // Bytes 8 to 11 of a RIFF file name its form: "AVI " here and "WAVE" below.
        assertArrayEquals("AVI ".getBytes(), java.util.Arrays.copyOfRange(avi, 8, 12));
        assertTrue(avi.length > 20 * 320);
        byte[] wav = Files.readAllBytes(audio.toPath());
        assertArrayEquals("WAVE".getBytes(), java.util.Arrays.copyOfRange(wav, 8, 12));
        // In a WAV file with the plain 44-byte header, the int at offset 40 is the data chunk's
        // byte count, here at least 20 × 320.
        assertTrue(ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(40) >= 20 * 320);
        recorder.stopAll();
    }

    @Test
    public void audioRouteFollowsTheUsersChoiceAndTheHeadset() {
        AudioManager audioManager = (AudioManager) app.getSystemService(AudioManager.class);
        AudioDeviceManager devices = AudioDeviceManager.create(app);
        List<String> changes = new ArrayList<>();
        // The available devices go through a TreeSet so they print sorted, which keeps the
        // expected strings independent of set order.
        devices.listener = (selected, available) -> changes.add(selected + " " + new TreeSet<>(available));
        // State and default are set by hand, as a running manager would have them, with the
        // earpiece as the default.
        devices.state = AudioDeviceManager.State.RUNNING;
        devices.defaultDevice = RtcAudioDevice.EARPIECE;
        // The headset receiver is registered by hand so that the plug broadcast below reaches it.
        ReceiverUtil.registerReceiver(app, devices.wiredHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        devices.updateAudioDeviceState();
        assertFalse(audioManager.isSpeakerphoneOn());

        devices.setAudioDevice(RtcAudioDevice.SPEAKER_PHONE);
        assertEquals(RtcAudioDevice.SPEAKER_PHONE, devices.selectedDevice);
        assertTrue(audioManager.isSpeakerphoneOn());

        // A plug event with state 1 reports a connected headset, and running the looper delivers
        // it before the next choice.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        devices.setAudioDevice(RtcAudioDevice.EARPIECE);
        assertFalse(audioManager.isSpeakerphoneOn());
        // Four reports in order: the initial state, the switch to speaker, the headset plug (which
        // changes the available set but not the selection), and the earpiece choice with the
        // headset present.
        assertEquals(List.of("2 [0, 2]", "0 [0, 2]", "0 [0, 1]", "1 [0, 1]"), changes);

        devices.stop();
        // Calling stop a second time must not throw, and the speaker stays off.
        devices.stop();
        assertFalse(audioManager.isSpeakerphoneOn());
    }
}
