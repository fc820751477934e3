/*
 * Tests Signalling by joining two Side listeners back to back: each message one side sends goes
 * into the other side's onMessage, tagged with the sender's uid. Callbacks are written to each
 * side's told queue and polled with a timeout, so the test thread can wait for whichever thread
 * delivers them. The second test feeds raw JSON straight into onMessage to check how messages
 * without a value are handled.
 */
package com.netease.nrtc.engine.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SignallingTest {

    /** Hands everything one side sends to the other side, and records what each side is told. */
    private static final class Side implements Signalling.Listener {
        final long uid;
        final BlockingQueue<String> told = new LinkedBlockingQueue<>();
        Signalling signalling = new Signalling(this);
        Side peer;
        /**
         * Volatile because it is written on the delivering thread and read by the test thread.
         * Only the mute and key-frame callbacks set it.
         */
        volatile Thread thread;

        Side(long uid) {
            this.uid = uid;
        }

        @Override
        public void onMuteChanged(long senderId, boolean mute) {
            thread = Thread.currentThread();
            told.add("mute " + senderId + " " + mute);
        }

        @Override
        public void onCameraChanged(long senderId, boolean on) {
            told.add("camera " + senderId + " " + on);
        }

        @Override
        public void onModeChanged(long senderId, int mode) {
            told.add("mode " + senderId + " " + mode);
        }

        @Override
        public void onKeyFrameRequested(long userId) {
            thread = Thread.currentThread();
            told.add("key frame " + userId);
        }

        @Override
        public void sendMessage(String message, long targetId) {
            // Delivers at once and ignores targetId. The peer sees this side's uid as the sender.
            peer.signalling.onMessage(message, uid);
        }
    }

    private static List<Long> to(long uid) {
        // Builds the one-element list of targets that send takes.
        return new ArrayList<>(Collections.singletonList(uid));
    }

    @Test
    public void eachSessionSyncsStateAndRequestsKeyFrames() throws Exception {
        Side alice = new Side(1);
        Side bob = new Side(2);
        alice.peer = bob;
        bob.peer = alice;
        // Two rounds check that Signalling works again after stop and a new start.
        for (int session = 0; session < 2; session++) {
            alice.signalling.start();
            bob.signalling.start();
            // Alice sends her mute state to uid 2, and Bob asks uid 1 for a key frame with no
            // payload.
            alice.signalling.send(Signalling.MessageType.SYNC_AUDIO_MUTE, new Signalling.SyncState(true, true, 2), to(2));
            bob.signalling.send(Signalling.MessageType.REQ_VIDEO_KEY_FRAME, null, to(1));
            // Bob learns that sender 1 is muted, and Alice learns that sender 2 wants a key frame.
            assertEquals("mute 1 true", bob.told.poll(2, TimeUnit.SECONDS));
            assertEquals("key frame 2", alice.told.poll(2, TimeUnit.SECONDS));
            alice.signalling.stop();
            bob.signalling.stop();
        }
    }

    @Test
    public void syncMessagesWithoutTheirValueAreSkippedOnTheSameThread() throws Exception {
        Side alice = new Side(1);
        Side bob = new Side(2);
        alice.peer = bob;
        bob.peer = alice;
        bob.signalling.start();
        // A message with c 1 and only a serial turns into a key-frame request from sender 1.
        bob.signalling.onMessage("{\"c\":1,\"v\":{\"serial\":0}}", 1);
        assertEquals("key frame 1", bob.told.poll(10, TimeUnit.SECONDS));
        // Keeps the thread that delivered the key-frame callback, to compare it with the one that
        // delivers the mute.
        Thread worker = bob.thread;
        // Neither this message, with c 2 and only a serial, nor the next one, c 10 with no value,
        // reaches the listener. The next told entry must therefore be the mute from the complete
        // message.
        bob.signalling.onMessage("{\"c\":2,\"v\":{\"serial\":1}}", 1);
        bob.signalling.onMessage("{\"c\":10}", 1);
        bob.signalling.onMessage("{\"c\":2,\"v\":{\"serial\":2,\"mute\":true}}", 1);
        assertEquals("mute 1 true", bob.told.poll(10, TimeUnit.SECONDS));
        // Both callbacks ran on the same thread, so every message is handled by one worker in
        // order.
        assertSame(worker, bob.thread);
    }
}
