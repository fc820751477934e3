/*
 * Runs one two-user call through the public NRtc API. It prepares the app against a local
 * ChannelServer, creates two instances with video from AppCapturer, joins one room, attaches
 * counting renderers, turns mute on and off, and leaves. Each step waits in idleUntil on the
 * recorded callback strings or frame counts, so the call moves on only after the expected callback
 * has arrived. Otherwise it fails with "timed out".
 */
package com.netease.nrtc.example;

import static com.netease.nrtc.CallHarness.has;
import static com.netease.nrtc.CallHarness.idleUntil;

import android.app.Application;

import com.netease.nrtc.CallHarness;
import com.netease.nrtc.sdk.NRtc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nrtc.stubs.ChannelServer;

/**
 * An app's part of a call between two users, run under Robolectric against the stand-ins, with
 * the callbacks printed as they come: mvn -B test -Dtest=CallExample
 */
@RunWith(RobolectricTestRunner.class)
public class CallExample {
    @Test
    public void call() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Try-with-resources closes the server once both users have left and been disposed.
        try (ChannelServer server = new ChannelServer()) {
            CallHarness.prepareApp(app, server, ChannelServer.CHANNEL_PATH, CallHarness.PERMISSIONS);
            // Callbacks can be added from other threads while idleUntil reads the lists, hence
            // copy-on-write lists.
            List<String> aliceEvents = new CopyOnWriteArrayList<>();
            List<String> bobEvents = new CopyOnWriteArrayList<>();
            NRtc alice = NRtc.create(app, "example-app-key", CallHarness.callback("alice", aliceEvents, true));
            NRtc bob = NRtc.create(app, "example-app-key", CallHarness.callback("bob", bobEvents, true));
            CallHarness.CountingRender aliceSees = new CallHarness.CountingRender();
            CallHarness.CountingRender bobSees = new CallHarness.CountingRender();
            // Each user gets its own capturer sending grey pictures, and preview starts before the
            // join.
            for (NRtc user : List.of(alice, bob)) {
                user.enableVideo();
                user.setupVideoCapturer(new CallHarness.AppCapturer());
                user.startVideoPreview();
            }
            // Both users join the same room, as uids 1 and 2. The return codes are only printed.
            System.out.println("join: " + alice.joinChannel("example-room", null, 1) + ", " + bob.joinChannel("example-room", null, 2));
            idleUntil(() -> has(aliceEvents, "onUserJoined[2]") && has(bobEvents, "onUserJoined[1]"));
            // Renderers are attached, keyed by the remote uid, only after each side has seen the
            // other join.
            alice.setupRemoteVideoRenderer(aliceSees, 2, 0, false);
            bob.setupRemoteVideoRenderer(bobSees, 1, 0, false);
            // More than 5 frames on each side shows that video flows in both directions.
            idleUntil(() -> aliceSees.frames > 5 && bobSees.frames > 5);
            System.out.println("media: alice got " + aliceSees.frames + " frames from bob, bob got " + bobSees.frames + " from alice");

            alice.muteLocalAudioStream(true);
            // Each event is the method name followed by its arguments as Arrays.deepToString
            // prints them, for example onUserMuteAudio[1, true].
            idleUntil(() -> has(bobEvents, "onUserMuteAudio[1, true]"));
            alice.muteLocalAudioStream(false);
            idleUntil(() -> has(bobEvents, "onUserMuteAudio[1, false]"));

            alice.leaveChannel();
            // "onUserLeft[1" is matched as a prefix because more arguments follow the uid.
            idleUntil(() -> has(aliceEvents, "onLeftChannel") && has(bobEvents, "onUserLeft[1"));
            bob.leaveChannel();
            idleUntil(() -> has(bobEvents, "onLeftChannel"));
            alice.dispose();
            bob.dispose();
        }
    }
}
