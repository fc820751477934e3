/*
 * Stand-in for the native recorder (libnrtc_engine): the native methods of RecEngine, run as a
 * Robolectric shadow. The voice and video stand-ins hand it what they capture and receive; it
 * writes an AV recording of a user as an AVI file (a raw I420 and a 16-bit PCM stream) and the audio
 * recording as a WAV file of everything heard in the call, in the directory given to create, and
 * reports each file when it is flushed.
 */
package nrtc.stubs;

import com.netease.nrtc.rec.impl.RecEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(RecEngine.class)
public class ShadowRecEngine {
    private static final AtomicLong handles = new AtomicLong();
    private static final Map<Long, Recorder> recorders = new ConcurrentHashMap<>();

    @RealObject
    private RecEngine realEngine;

    /** The files of one created recorder. */
    static final class Recorder {
        final File dir;
        final RecEngine engine;
        final Map<Long, AviFile> av = new HashMap<>();
        final WavMix audio = new WavMix();

        Recorder(File dir, RecEngine engine) {
            this.dir = dir;
            this.engine = engine;
        }
    }

    /** Hands 10 ms of a user's PCM (uid 0 = the local user) to an AV recording. */
    static void writeUserAudio(long handle, long uid, byte[] pcm, int sampleRate) {
        Recorder recorder = recorders.get(handle);
        if (recorder != null) {
            synchronized (recorder) {
                recorder.av.computeIfAbsent(uid, u -> new AviFile()).addAudio(pcm, sampleRate);
            }
        }
    }

    /** Hands one I420 frame of a user (uid 0 = the local user) to an AV recording. */
    static void writeUserVideo(long handle, long uid, byte[] i420, int width, int height) {
        Recorder recorder = recorders.get(handle);
        if (recorder != null) {
            synchronized (recorder) {
                recorder.av.computeIfAbsent(uid, u -> new AviFile()).addVideo(i420, width, height);
            }
        }
    }

    /** Hands 10 ms of a user's PCM (uid 0 = the local user) to the audio recording of the call. */
    static void writeCallAudio(long handle, long uid, byte[] pcm, int sampleRate) {
        Recorder recorder = recorders.get(handle);
        if (recorder != null) {
            synchronized (recorder) {
                recorder.audio.add(uid, pcm, sampleRate);
            }
        }
    }

    @Implementation
    protected long create(String filePath) {
        File dir = new File(filePath);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return 0;
        }
        long handle = handles.incrementAndGet();
        recorders.put(handle, new Recorder(dir, realEngine));
        return handle;
    }

    @Implementation
    protected void dispose(long handle) {
        recorders.remove(handle);
    }

    /** Type 1 finishes the AV file of uid, type 2 the audio file. */
    @Implementation
    protected void flush(long handle, long uid, int type) {
        Recorder recorder = recorders.get(handle);
        if (recorder == null) {
            return;
        }
        File file;
        try {
            synchronized (recorder) {
                if (type == 1) {
                    AviFile av = recorder.av.remove(uid);
                    file = new File(recorder.dir, "av_" + uid + ".avi");
                    (av == null ? new AviFile() : av).writeTo(file);
                } else {
                    file = new File(recorder.dir, "audio.wav");
                    recorder.audio.writeTo(file);
                    recorder.audio.clear();
                }
            }
        } catch (IOException e) {
            return;
        }
        if (type == 1) {
            ReflectionHelpers.callInstanceMethod(recorder.engine, "onAVRecordingCompletion",
                    ClassParameter.from(long.class, uid), ClassParameter.from(String.class, file.getAbsolutePath()));
        } else {
            ReflectionHelpers.callInstanceMethod(recorder.engine, "onAudioRecordingCompletion",
                    ClassParameter.from(String.class, file.getAbsolutePath()));
        }
    }

    private static ByteBuffer little(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void putFourCc(ByteBuffer buffer, String fourCc) {
        buffer.put(fourCc.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
    }

    /**
     * Mono 16-bit PCM of several users on one timeline: each user's audio follows on from where
     * it stopped, or from when it arrives after a gap, and the users' audio is summed.
     */
    static final class WavMix {
        final Map<Long, Integer> ends = new HashMap<>();
        int sampleRate;
        long startNanos;
        short[] samples = new short[0];
        int length;

        void add(long uid, byte[] pcm, int rate) {
            if (sampleRate == 0) {
                sampleRate = rate;
                startNanos = System.nanoTime();
            }
            int count = pcm.length / 2 * sampleRate / rate;
            int arrived = (int) ((System.nanoTime() - startNanos) * sampleRate / 1000000000L);
            int at = Math.max(ends.getOrDefault(uid, 0), arrived - count);
            ends.put(uid, at + count);
            if (at + count > samples.length) {
                samples = java.util.Arrays.copyOf(samples, Math.max(2 * samples.length, at + count));
            }
            ByteBuffer in = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < count; i++) {
                int sum = samples[at + i] + in.getShort((int) ((long) i * rate / sampleRate) * 2);
                samples[at + i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum));
            }
            length = Math.max(length, at + count);
        }

        void clear() {
            ends.clear();
            sampleRate = 0;
            samples = new short[0];
            length = 0;
        }

        void writeTo(File file) throws IOException {
            int rate = sampleRate == 0 ? 16000 : sampleRate;
            ByteBuffer wav = little(44 + 2 * length);
            putFourCc(wav, "RIFF");
            wav.putInt(36 + 2 * length);
            putFourCc(wav, "WAVE");
            putFourCc(wav, "fmt ");
            wav.putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate)
                    .putShort((short) 2).putShort((short) 16);
            putFourCc(wav, "data");
            wav.putInt(2 * length);
            for (int i = 0; i < length; i++) {
                wav.putShort(samples[i]);
            }
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(wav.array());
            }
        }
    }

    /** An AVI file of one raw I420 stream and one mono PCM stream, kept until it is written. */
    static final class AviFile {
        final ByteArrayOutputStream movi = new ByteArrayOutputStream();
        final ByteArrayOutputStream index = new ByteArrayOutputStream();
        int sampleRate;
        long audioBytes;
        int width;
        int height;
        int frames;
        long firstFrameNanos;
        long lastFrameNanos;

        void addAudio(byte[] pcm, int rate) {
            if (sampleRate == 0) {
                sampleRate = rate;
            }
            if (rate == sampleRate) {
                addChunk("01wb", pcm, 0);
                audioBytes += pcm.length;
            }
        }

        void addVideo(byte[] i420, int w, int h) {
            if (frames == 0) {
                width = w;
                height = h;
                firstFrameNanos = System.nanoTime();
            }
            if (w == width && h == height) {
                lastFrameNanos = System.nanoTime();
                addChunk("00dc", i420, 0x10);
                frames++;
            }
        }

        private void addChunk(String id, byte[] data, int flags) {
            ByteBuffer entry = little(16);
            putFourCc(entry, id);
            entry.putInt(flags).putInt(4 + movi.size()).putInt(data.length);
            index.write(entry.array(), 0, 16);
            ByteBuffer header = little(8);
            putFourCc(header, id);
            header.putInt(data.length);
            movi.write(header.array(), 0, 8);
            movi.write(data, 0, data.length);
            if (data.length % 2 == 1) {
                movi.write(0);
            }
        }

        void writeTo(File file) throws IOException {
            int rate = sampleRate == 0 ? 16000 : sampleRate;
            int frameSize = width * height * 3 / 2;
            int microsPerFrame = frames > 1 ? (int) Math.max(1, (lastFrameNanos - firstFrameNanos) / 1000 / (frames - 1)) : 66666;
            int videoList = 4 + 64 + 48;
            int audioList = 4 + 64 + 26;
            int hdrl = 4 + 64 + 8 + videoList + 8 + audioList;
            ByteBuffer head = little(12 + 8 + hdrl + 12);
            putFourCc(head, "RIFF");
            head.putInt(4 + 8 + hdrl + 12 + movi.size() + 8 + index.size());
            putFourCc(head, "AVI ");
            putFourCc(head, "LIST");
            head.putInt(hdrl);
            putFourCc(head, "hdrl");
            putFourCc(head, "avih");
            head.putInt(56).putInt(microsPerFrame).putInt(frameSize * 15 + 2 * rate).putInt(0).putInt(0x10)
                    .putInt(frames).putInt(0).putInt(2).putInt(Math.max(frameSize, 2 * rate / 100))
                    .putInt(width).putInt(height).putInt(0).putInt(0).putInt(0).putInt(0);
            putFourCc(head, "LIST");
            head.putInt(videoList);
            putFourCc(head, "strl");
            putFourCc(head, "strh");
            head.putInt(56);
            putFourCc(head, "vids");
            putFourCc(head, "I420");
            head.putInt(0).putInt(0).putInt(0).putInt(microsPerFrame).putInt(1000000).putInt(0).putInt(frames)
                    .putInt(frameSize).putInt(-1).putInt(0).putShort((short) 0).putShort((short) 0)
                    .putShort((short) width).putShort((short) height);
            putFourCc(head, "strf");
            head.putInt(40).putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 12);
            putFourCc(head, "I420");
            head.putInt(frameSize).putInt(0).putInt(0).putInt(0).putInt(0);
            putFourCc(head, "LIST");
            head.putInt(audioList);
            putFourCc(head, "strl");
            putFourCc(head, "strh");
            head.putInt(56);
            putFourCc(head, "auds");
            head.putInt(0).putInt(0).putInt(0).putInt(0).putInt(2).putInt(2 * rate).putInt(0)
                    .putInt((int) (audioBytes / 2)).putInt(2 * rate / 100).putInt(-1).putInt(2)
                    .putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0);
            putFourCc(head, "strf");
            head.putInt(18).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate)
                    .putShort((short) 2).putShort((short) 16).putShort((short) 0);
            putFourCc(head, "LIST");
            head.putInt(4 + movi.size());
            putFourCc(head, "movi");
            ByteBuffer indexHead = little(8);
            putFourCc(indexHead, "idx1");
            indexHead.putInt(index.size());
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(head.array());
                movi.writeTo(out);
                out.write(indexHead.array());
                index.writeTo(out);
            }
        }
    }
}
