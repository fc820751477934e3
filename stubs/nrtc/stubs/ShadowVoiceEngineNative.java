/*
 * Stand-in for the native voice engine (libnrtc_engine): the native methods of VoiceEngineNative,
 * run as a Robolectric shadow. Its "codec" passes each captured 10 ms chunk of mono 16-bit PCM
 * through as the packet payload; received packets are counted per channel and played out through
 * one AudioTrack per playing channel; speaker reports come from the PCM level; audio mixing
 * decodes a file with the project's AudioFileDecoder and mixes it into what is sent and played.
 * It hands captured and received audio to the recorder stand-in. It does no real encoding.
 */
package nrtc.stubs;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.netease.nrtc.voice.VoiceEngineNative;
import com.netease.nrtc.voice.device.AudioDeviceParameters;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

@Implements(VoiceEngineNative.class)
public class ShadowVoiceEngineNative {
    static final int SPEAKER_REPORT_MS = 200;
    static final int MIXING_EVENT_STARTED = 1;
    static final int MIXING_EVENT_ERROR = 2;
    static final int MIXING_EVENT_FINISHED = 4;

    private static final AtomicLong handles = new AtomicLong();
    private static final Map<Long, Engine> engines = new ConcurrentHashMap<>();
    private static final ScheduledExecutorService reporter = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "voice_engine_report");
        thread.setDaemon(true);
        return thread;
    });

    @RealObject
    private VoiceEngineNative realEngine;

    /** One receive channel: its counters, its level and, while it plays, its AudioTrack. */
    static final class Channel {
        boolean receiving;
        boolean playing;
        AudioTrack track;
        int normal;
        int gap;
        int outOfDate;
        int lastTimestamp = Integer.MIN_VALUE;
        int peak;
        long lastPacketNanos;
    }

    static final class Engine {
        final VoiceEngineNative owner;
        AudioDeviceParameters parameters;
        int sampleRate = 16000;
        int channelsIn = 1;
        boolean sending;
        boolean muted;
        float playbackGain = 1f;
        final Map<Long, Channel> channels = new HashMap<>();
        final Map<Long, Long> avRecordings = new HashMap<>();
        long audioRecording;
        ScheduledFuture<?> speakerReport;
        Mixing mixing;

        Engine(VoiceEngineNative owner) {
            this.owner = owner;
        }
    }

    static void cacheAudioParameters(long handle, AudioDeviceParameters parameters, int sampleRate, int channelsIn) {
        Engine engine = engines.get(handle);
        if (engine != null) {
            engine.parameters = parameters;
            engine.sampleRate = sampleRate;
            engine.channelsIn = channelsIn;
        }
    }

    private static Engine engine(long handle) {
        return engines.get(handle);
    }

    private static int peakOf(byte[] pcm) {
        ByteBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        int peak = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            peak = Math.max(peak, Math.abs(samples.getShort(i)));
        }
        return Math.min(peak, Short.MAX_VALUE);
    }

    /** Writes PCM to the channel's track, opened at the rate of the first audio it plays. */
    private static void play(Channel channel, byte[] pcm, int sampleRate, float gain) {
        if (channel.track == null) {
            channel.track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(4 * pcm.length, AudioTrack.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)), AudioTrack.MODE_STREAM);
            channel.track.setVolume(Math.min(gain, 1f));
            channel.track.play();
        }
        channel.track.write(pcm, 0, pcm.length, AudioTrack.WRITE_NON_BLOCKING);
    }

    private static void stopTrack(Channel channel) {
        channel.playing = false;
        if (channel.track != null) {
            channel.track.stop();
            channel.track.release();
            channel.track = null;
        }
    }

    @Implementation
    protected long create() {
        long handle = handles.incrementAndGet();
        engines.put(handle, new Engine(realEngine));
        try {
            new AudioDeviceParameters(handle);
        } catch (RuntimeException e) {
            engines.remove(handle);
            return 0;
        }
        return handle;
    }

    @Implementation
    protected void dispose(long handle) {
        Engine engine = engines.remove(handle);
        if (engine == null) {
            return;
        }
        synchronized (engine) {
            if (engine.mixing != null) {
                engine.mixing.stop();
            }
            if (engine.speakerReport != null) {
                engine.speakerReport.cancel(false);
            }
            for (Channel channel : engine.channels.values()) {
                stopTrack(channel);
            }
        }
    }

    @Implementation
    protected int initialize(long handle, boolean forceResample) {
        return engine(handle) == null ? -1 : 0;
    }

    @Implementation
    protected int inputSampleRate(long handle) {
        return engine(handle).sampleRate;
    }

    @Implementation
    protected int inputChannels(long handle) {
        return engine(handle).channelsIn;
    }

    @Implementation
    protected int inputAudioSource(long handle, boolean useMobileSpecific) {
        return ReflectionHelpers.callInstanceMethod(engine(handle).parameters, "recordAudioSource",
                ClassParameter.from(boolean.class, useMobileSpecific));
    }

    @Implementation
    protected boolean isDeviceHighQualityAudioSupported(long handle) {
        return engine(handle).sampleRate >= 44100;
    }

    @Implementation
    protected int startSend(long handle) {
        Engine engine = engine(handle);
        if (engine == null) {
            return -1;
        }
        engine.sending = true;
        return 0;
    }

    @Implementation
    protected int stopSend(long handle) {
        Engine engine = engine(handle);
        if (engine == null) {
            return -1;
        }
        engine.sending = false;
        return 0;
    }

    /** The pass-through codec sends PCM whatever codec is chosen. */
    @Implementation
    protected void setSendCodec(long handle, short index, long sessionID, short channLen, short plfreq, long plRate,
            boolean opusCbrEnable, int opusCpl, boolean vbrRate, boolean useFec, int dtx, int samplerate) {
    }

    @Implementation
    protected void setSendCodecRate(long handle, long rate) {
    }

    @Implementation
    protected void setDtx(long handle, boolean enable) {
    }

    @Implementation
    protected int setPacketLossRate(long handle, float rate) {
        return 0;
    }

    @Implementation
    protected void setMute(long handle, boolean enable) {
        engine(handle).muted = enable;
    }

    @Implementation
    protected boolean isMute(long handle) {
        return engine(handle).muted;
    }

    /**
     * One 10 ms chunk of captured PCM: mixed with the file being mixed, sent unless muted, and
     * handed to the recordings of the local user and of the call.
     */
    @Implementation
    protected int recordDataIsAvailable(long handle, ByteBuffer buffer, int size, int offset, int count, int sampleRate, int timestamp) {
        Engine engine = engine(handle);
        if (engine == null) {
            return -1;
        }
        byte[] chunk = new byte[size];
        for (int i = 0; i < size; i++) {
            chunk[i] = buffer.get(offset + i);
        }
        boolean send;
        List<Long> recordings = new ArrayList<>();
        synchronized (engine) {
            if (engine.mixing != null) {
                engine.mixing.mixInto(chunk);
            }
            if (engine.muted) {
                chunk = new byte[size];
            }
            send = engine.sending && !engine.muted;
            Long local = engine.avRecordings.get(0L);
            if (local != null) {
                recordings.add(local);
            }
            if (engine.audioRecording != 0) {
                ShadowRecEngine.writeCallAudio(engine.audioRecording, 0, chunk, sampleRate);
            }
        }
        for (long recording : recordings) {
            ShadowRecEngine.writeUserAudio(recording, 0, chunk, sampleRate);
        }
        if (send) {
            ReflectionHelpers.callInstanceMethod(engine.owner, "sendPacket", ClassParameter.from(byte[].class, chunk),
                    ClassParameter.from(int.class, 0), ClassParameter.from(int.class, chunk.length));
        }
        return 0;
    }

    /** A payload is 10 ms of mono PCM, so its length gives its sample rate. */
    @Implementation
    protected boolean receivePacket(long handle, long sessionId, byte[] data, int offset, int len, long timestamp) {
        Engine engine = engine(handle);
        if (engine == null) {
            return false;
        }
        byte[] pcm = new byte[len];
        System.arraycopy(data, offset, pcm, 0, len);
        int sampleRate = len / 2 * 100;
        synchronized (engine) {
            Channel channel = engine.channels.get(sessionId);
            if (channel == null || !channel.receiving) {
                return false;
            }
            int ts = (int) timestamp;
            if (channel.lastTimestamp != Integer.MIN_VALUE && ts <= channel.lastTimestamp) {
                channel.outOfDate++;
                return true;
            }
            if (channel.lastTimestamp != Integer.MIN_VALUE && ts - channel.lastTimestamp > 30) {
                channel.gap += (ts - channel.lastTimestamp) / 10 - 1;
            }
            channel.lastTimestamp = ts;
            channel.normal++;
            channel.peak = Math.max(channel.peak, peakOf(pcm));
            channel.lastPacketNanos = System.nanoTime();
            if (channel.playing) {
                play(channel, pcm, sampleRate, engine.playbackGain);
            }
            Long recording = engine.avRecordings.get(sessionId);
            if (recording != null) {
                ShadowRecEngine.writeUserAudio(recording, sessionId, pcm, sampleRate);
            }
            if (engine.audioRecording != 0) {
                ShadowRecEngine.writeCallAudio(engine.audioRecording, sessionId, pcm, sampleRate);
            }
        }
        return true;
    }

    @Implementation
    protected void createChannel(long handle, long sessionId) {
        Engine engine = engine(handle);
        synchronized (engine) {
            engine.channels.putIfAbsent(sessionId, new Channel());
        }
    }

    @Implementation
    protected void deleteChannel(long handle, long sessionId) {
        Engine engine = engine(handle);
        synchronized (engine) {
            Channel channel = engine.channels.remove(sessionId);
            if (channel != null) {
                stopTrack(channel);
            }
        }
    }

    private static int setReceiving(long handle, long sessionId, boolean receiving) {
        Engine engine = engine(handle);
        synchronized (engine) {
            Channel channel = engine.channels.get(sessionId);
            if (channel == null) {
                return -1;
            }
            channel.receiving = receiving;
            return 0;
        }
    }

    @Implementation
    protected int startReceiving(long handle, long sessionId) {
        return setReceiving(handle, sessionId, true);
    }

    @Implementation
    protected int stopReceiving(long handle, long sessionId) {
        return setReceiving(handle, sessionId, false);
    }

    /** Channel 0 plays the file being mixed. */
    @Implementation
    protected int startPlayoutOnChannel(long handle, long sessionId) {
        Engine engine = engine(handle);
        synchronized (engine) {
            Channel channel = sessionId == 0 ? engine.channels.computeIfAbsent(0L, uid -> new Channel())
                    : engine.channels.get(sessionId);
            if (channel == null) {
                return -1;
            }
            channel.playing = true;
            return 0;
        }
    }

    @Implementation
    protected int stopPlayoutOnChannel(long handle, long sessionId) {
        Engine engine = engine(handle);
        synchronized (engine) {
            Channel channel = engine.channels.get(sessionId);
            if (channel == null) {
                return -1;
            }
            stopTrack(channel);
            return 0;
        }
    }

    @Implementation
    protected int startPlayout(long handle) {
        return engine(handle) == null ? -1 : 0;
    }

    @Implementation
    protected int stopPlayout(long handle) {
        Engine engine = engine(handle);
        synchronized (engine) {
            for (Channel channel : engine.channels.values()) {
                stopTrack(channel);
            }
        }
        return 0;
    }

    @Implementation
    protected boolean playing(long handle, long sessionId) {
        Engine engine = engine(handle);
        synchronized (engine) {
            Channel channel = engine.channels.get(sessionId);
            return channel != null && channel.playing;
        }
    }

    /** {gap, outOfDate, normal, plc, freezeRate %} since the channel was created. */
    @Implementation
    protected boolean getReceiveChannelStatistics(long handle, long sessionId, int[] statistics) {
        Engine engine = engine(handle);
        synchronized (engine) {
            Channel channel = engine.channels.get(sessionId);
            if (channel == null) {
                return false;
            }
            statistics[0] = channel.gap;
            statistics[1] = channel.outOfDate;
            statistics[2] = channel.normal;
            statistics[3] = 0;
            statistics[4] = channel.gap + channel.normal == 0 ? 0 : channel.gap * 100 / (channel.gap + channel.normal);
            return true;
        }
    }

    /** The remote channels that are playing and had audio in the last half second. */
    @Implementation
    protected int getMixedChannels(long handle, long[] channels) {
        Engine engine = engine(handle);
        if (engine == null) {
            return -1;
        }
        int count = 0;
        long now = System.nanoTime();
        synchronized (engine) {
            for (Map.Entry<Long, Channel> entry : engine.channels.entrySet()) {
                Channel channel = entry.getValue();
                if (entry.getKey() != 0 && channel.playing && now - channel.lastPacketNanos < 500000000L
                        && count < channels.length) {
                    channels[count++] = entry.getKey();
                }
            }
        }
        return count;
    }

    @Implementation
    protected boolean registerAVRecording(long handle, long sessionId, long recordSessionId) {
        Engine engine = engine(handle);
        synchronized (engine) {
            if (recordSessionId == 0) {
                engine.avRecordings.remove(sessionId);
            } else {
                engine.avRecordings.put(sessionId, recordSessionId);
            }
        }
        return true;
    }

    @Implementation
    protected boolean registerAudioRecording(long handle, long sessionId) {
        Engine engine = engine(handle);
        synchronized (engine) {
            engine.audioRecording = sessionId;
        }
        return true;
    }

    @Implementation
    protected void setReportSpeaker(long handle, boolean enable) {
        Engine engine = engine(handle);
        synchronized (engine) {
            if (enable && engine.speakerReport == null) {
                engine.speakerReport = reporter.scheduleAtFixedRate(() -> reportSpeakers(engine),
                        SPEAKER_REPORT_MS, SPEAKER_REPORT_MS, TimeUnit.MILLISECONDS);
            } else if (!enable && engine.speakerReport != null) {
                engine.speakerReport.cancel(false);
                engine.speakerReport = null;
            }
        }
    }

    @Implementation
    protected boolean isReportSpeakerEnabled(long handle) {
        return engine(handle).speakerReport != null;
    }

    /** The peak level of each remote user heard since the last report, and of them together. */
    private static void reportSpeakers(Engine engine) {
        List<Long> uids = new ArrayList<>();
        List<Integer> volumes = new ArrayList<>();
        int mixed = 0;
        synchronized (engine) {
            for (Map.Entry<Long, Channel> entry : engine.channels.entrySet()) {
                Channel channel = entry.getValue();
                if (entry.getKey() != 0 && channel.peak > 0) {
                    uids.add(entry.getKey());
                    volumes.add(channel.peak);
                    mixed = Math.min(Short.MAX_VALUE, mixed + channel.peak);
                    channel.peak = 0;
                }
            }
        }
        long[] uidArray = new long[uids.size()];
        int[] volumeArray = new int[uids.size()];
        for (int i = 0; i < uidArray.length; i++) {
            uidArray[i] = uids.get(i);
            volumeArray[i] = volumes.get(i);
        }
        ReflectionHelpers.callInstanceMethod(engine.owner, "onReportSpeaker", ClassParameter.from(int.class, uidArray.length),
                ClassParameter.from(long[].class, uidArray), ClassParameter.from(int[].class, volumeArray),
                ClassParameter.from(int.class, mixed));
    }

    @Implementation
    protected void setOsCategory(long handle, int category) {
    }

    @Implementation
    protected void notifyAudioRouter(long handle, int benefit) {
    }

    /** The playout level in percent, 100 being unchanged. */
    @Implementation
    protected int adjustPlaybackSignalVolume(long handle, int volume) {
        Engine engine = engine(handle);
        synchronized (engine) {
            engine.playbackGain = volume / 100f;
            for (Channel channel : engine.channels.values()) {
                if (channel.track != null) {
                    channel.track.setVolume(Math.min(engine.playbackGain, 1f));
                }
            }
        }
        return 0;
    }

    @Implementation
    protected int startAudioMixing(long handle, String path, boolean playback, boolean replace, int loop, float sendVolume) {
        Engine engine = engine(handle);
        Object decoder;
        try {
            Constructor<?> constructor = Class.forName("com.netease.nrtc.voice.codec.AudioFileDecoder",
                    true, VoiceEngineNative.class.getClassLoader()).getDeclaredConstructor();
            constructor.setAccessible(true);
            decoder = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            return -1;
        }
        if (!(Boolean) ReflectionHelpers.callInstanceMethod(decoder, "init", ClassParameter.from(String.class, path))) {
            return -2;
        }
        synchronized (engine) {
            if (engine.mixing != null) {
                engine.mixing.stop();
            }
            engine.mixing = new Mixing(engine, decoder, playback, replace, loop, sendVolume);
            engine.mixing.start();
        }
        return 0;
    }

    @Implementation
    protected int stopAudioMixing(long handle) {
        Engine engine = engine(handle);
        synchronized (engine) {
            if (engine.mixing == null) {
                return -1;
            }
            engine.mixing.stop();
            engine.mixing = null;
        }
        return 0;
    }

    @Implementation
    protected void pauseAudioMixing(long handle) {
        Engine engine = engine(handle);
        synchronized (engine) {
            if (engine.mixing != null) {
                engine.mixing.paused = true;
            }
        }
    }

    @Implementation
    protected void resumeAudioMixing(long handle) {
        Engine engine = engine(handle);
        synchronized (engine) {
            if (engine.mixing != null) {
                engine.mixing.paused = false;
            }
        }
    }

    @Implementation
    protected void setMixingStreamVolume(long handle, float playbackVolume) {
        Engine engine = engine(handle);
        synchronized (engine) {
            if (engine.mixing != null) {
                engine.mixing.playbackVolume = playbackVolume;
            }
        }
    }

    /**
     * Decodes the file on its own thread in real time, 10 ms of mono PCM at the capture rate at a
     * time, for the capture path to mix in and, with playback, for channel 0 to play.
     */
    static final class Mixing implements Runnable {
        private static final int QUEUE_LIMIT = 20;

        final Engine engine;
        final Object decoder;
        final boolean playback;
        final boolean replace;
        final float sendVolume;
        volatile float playbackVolume = 1f;
        volatile boolean paused;
        volatile boolean stopped;
        int cycles;
        final ArrayDeque<short[]> queue = new ArrayDeque<>();
        final Thread thread = new Thread(this, "audio_mixing");

        Mixing(Engine engine, Object decoder, boolean playback, boolean replace, int cycles, float sendVolume) {
            this.engine = engine;
            this.decoder = decoder;
            this.playback = playback;
            this.replace = replace;
            this.cycles = cycles;
            this.sendVolume = sendVolume;
        }

        void start() {
            thread.setDaemon(true);
            thread.start();
        }

        void stop() {
            stopped = true;
            thread.interrupt();
        }

        /** Mixes the oldest decoded 10 ms into a captured chunk of the same length. */
        void mixInto(byte[] chunk) {
            short[] mix;
            synchronized (queue) {
                mix = queue.poll();
            }
            if (mix == null) {
                return;
            }
            ByteBuffer pcm = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < mix.length && 2 * i + 1 < chunk.length; i++) {
                int sample = (replace ? 0 : pcm.getShort(2 * i)) + (int) (mix[i] * sendVolume);
                pcm.putShort(2 * i, (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample)));
            }
        }

        private Object call(String method) {
            return ReflectionHelpers.callInstanceMethod(decoder, method);
        }

        @Override
        public void run() {
            event(MIXING_EVENT_STARTED);
            int rate = engine.sampleRate;
            int fileRate = (Integer) call("getSampleRate");
            int fileChannels = (Integer) call("getChannelCount");
            List<Short> pending = new ArrayList<>();
            long next = System.nanoTime();
            boolean failed = false;
            try {
                while (!stopped) {
                    boolean more = (Boolean) call("decodeFrame");
                    if ((Boolean) call("isOutputReady")) {
                        ByteBuffer out = ((ByteBuffer) call("getOutputBuffer")).duplicate().order(ByteOrder.LITTLE_ENDIAN);
                        int frames = out.position() / 2 / fileChannels;
                        for (long i = 0; i < (long) frames * rate / fileRate; i++) {
                            int frame = (int) (i * fileRate / rate);
                            int sum = 0;
                            for (int c = 0; c < fileChannels; c++) {
                                sum += out.getShort((frame * fileChannels + c) * 2);
                            }
                            pending.add((short) (sum / fileChannels));
                        }
                    }
                    while (pending.size() >= rate / 100 && !stopped) {
                        short[] chunk = new short[rate / 100];
                        for (int i = 0; i < chunk.length; i++) {
                            chunk[i] = pending.get(i);
                        }
                        pending.subList(0, chunk.length).clear();
                        next = deliver(chunk, next);
                    }
                    if (!more) {
                        if (--cycles == 0) {
                            break;
                        }
                        call("rewind");
                    }
                }
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                failed = true;
            } finally {
                call("release");
            }
            if (!stopped) {
                event(failed ? MIXING_EVENT_ERROR : MIXING_EVENT_FINISHED);
            }
        }

        /** Hands one chunk on when its time has come, waiting while paused. */
        private long deliver(short[] chunk, long due) throws InterruptedException {
            long wait;
            while ((wait = due - System.nanoTime()) > 0 || paused) {
                TimeUnit.NANOSECONDS.sleep(paused ? 10000000L : wait);
                if (paused) {
                    due = System.nanoTime();
                }
            }
            synchronized (queue) {
                queue.add(chunk);
                if (queue.size() > QUEUE_LIMIT) {
                    queue.poll();
                }
            }
            if (playback) {
                ByteBuffer pcm = ByteBuffer.allocate(2 * chunk.length).order(ByteOrder.LITTLE_ENDIAN);
                for (short sample : chunk) {
                    pcm.putShort((short) (sample * playbackVolume));
                }
                synchronized (engine) {
                    Channel channel = engine.channels.get(0L);
                    if (channel != null && channel.playing) {
                        play(channel, pcm.array(), engine.sampleRate, engine.playbackGain);
                    }
                }
            }
            return due + 10000000L;
        }

        private void event(int type) {
            ReflectionHelpers.callInstanceMethod(engine.owner, "onAudioMixingEvent", ClassParameter.from(int.class, type));
        }
    }
}
