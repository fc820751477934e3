/*
 * Decodes the first usable audio track of a local file into PCM with the platform MediaExtractor
 * and MediaCodec, one small step per call. init picks a track, builds and starts a decoder, and
 * must succeed before the other methods are used. decodeFrame is then called repeatedly: each call
 * feeds at most one compressed sample and takes at most one decoded buffer, which it copies into a
 * reused direct buffer that callers read through getOutputBuffer while isOutputReady is true.
 * rewind keeps the decoder and restarts from the beginning, while release frees it; both clear the
 * three progress flags.
 */
package com.netease.nrtc.voice.codec;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.annotation.Annotated;
import com.netease.nrtc.utility.device.ApiLevelChecker;
import com.netease.nrtc.utility.device.CodecBlacklist;

import java.io.File;
import java.nio.ByteBuffer;

@Annotated
class AudioFileDecoder {

    private MediaExtractor extractor;
    private MediaCodec codec;
    /**
     * Holds the chosen track's format once init succeeds, and the getters read channel count,
     * sample rate and duration from it. A decoder output format change is only logged and never
     * replaces it.
     */
    private MediaFormat format;

    /**
     * inputEnded stops feeding once the empty end-of-stream buffer has been queued. outputEnded is
     * set when the decoder returns a buffer flagged end of stream, and from then on decodeFrame
     * returns false.
     */
    private boolean inputEnded = false;
    private boolean outputEnded = false;
    /**
     * True only right after a decodeFrame call that copied a decoded buffer, because each output
     * step clears it first.
     */
    private boolean outputReady = false;
    /**
     * Grows to the largest decoded frame seen and is reused for later frames. release and rewind
     * leave it as it is.
     */
    private ByteBuffer outputBuffer;

    @Annotated
    @SuppressLint("NewApi")
    public boolean init(String filePath) {
        Trace.logInfo("AudioFileDecoder", "init");
        if (StringUtils.isEmpty(filePath)) {
            Trace.logError("AudioFileDecoder", "init audio decoder error, file is empty!");
            return false;
        }
        if (!new File(filePath).exists()) {
            Trace.logError("AudioFileDecoder", "init audio decoder error, file is not exists!");
            return false;
        }
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(filePath);
            int trackCount = extractor.getTrackCount();
            // No track is selected at first; a track stays selected only once its decoder is made,
            // so only that track feeds readSampleData.
            for (int i = 0; i < trackCount; i++) {
                format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Skips non-audio tracks, and also a track whose MIME type equals the blacklist
                // entry for this device model.
                if (!mime.contains("audio/") || mime.equals(CodecBlacklist.BLACKLISTED_DECODERS.get(Build.MODEL))) {
                    continue;
                }
                extractor.selectTrack(i);
                // From API 22 the decoder is looked up for the exact format. If none matches,
                // codec stays null, the track is deselected and the loop moves on.
                if (ApiLevelChecker.isAtLeast(22)) {
                    String codecName = new MediaCodecList(MediaCodecList.REGULAR_CODECS).findDecoderForFormat(format);
                    if (StringUtils.isNotEmpty(codecName)) {
                        codec = MediaCodec.createByCodecName(codecName);
                        Trace.logInfo("AudioFileDecoder", "create codec by name: " + codecName);
                    }
                } else {
                    // Below API 22 the decoder is picked by MIME type alone. If no decoder exists,
                    // the call throws and init fails through the catch.
                    codec = MediaCodec.createDecoderByType(mime);
                    Trace.logInfo("AudioFileDecoder", "create codec by type: " + mime);
                }
                if (codec != null) {
                    // The decoder is configured with no surface, no crypto and no flags, so it
                    // decodes from buffers into buffers.
                    codec.configure(format, null, null, 0);
                    Trace.logInfo("AudioFileDecoder", "configure codec:" + format.toString());
                    // Leaving the loop keeps track i selected, so readSampleData reads only from
                    // this track.
                    break;
                }
                extractor.unselectTrack(i);
            }
            if (codec == null) {
                // The extractor holds the file open, so it is released with the failure.
                release();
                return false;
            }
            // start must follow configure before any buffer is dequeued.
            codec.start();
            return true;
        } catch (Exception e) {
            Trace.logError("AudioFileDecoder", "init audio decoder exception, " + e.getMessage());
            // release handles partly built state, since it checks each field for null.
            release();
            return false;
        }
    }

    @Annotated
    public void release() {
        Trace.logInfo("AudioFileDecoder", "release file decoder");
        if (codec != null) {
            if (ApiLevelChecker.isAtLeast(18)) {
                Trace.logInfo("AudioFileDecoder", "release codec:" + codec.getName());
            } else {
                Trace.logInfo("AudioFileDecoder", "release codec");
            }
            // stop comes before release, and the fields are nulled so that a second release does
            // nothing.
            codec.stop();
            codec.release();
            codec = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        // Clearing the flags lets a later init start fresh.
        inputEnded = false;
        outputEnded = false;
        outputReady = false;
    }

    @Annotated
    public int getChannelCount() {
        // Valid only after init succeeds, because it reads the input track's format.
        return format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }

    @Annotated
    public int getSampleRate() {
        return format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }

    @Annotated
    public long getDurationUs() {
        return format.getLong(MediaFormat.KEY_DURATION);
    }

    @Annotated
    public void rewind() {
        // Seeks to the first sync sample at or after time 0 and flushes the codec so that no input
        // from the old position is decoded. Clearing the flags lets decodeFrame feed and drain
        // again even after end of stream.
        extractor.seekTo(0, MediaExtractor.SEEK_TO_NEXT_SYNC);
        codec.flush();
        inputEnded = false;
        outputEnded = false;
        outputReady = false;
    }

    @Annotated
    public boolean isOutputReady() {
        return outputReady;
    }

    @Annotated
    public ByteBuffer getOutputBuffer() {
        return outputBuffer;
    }

    @Annotated
    public boolean decodeFrame() {
        if (!inputEnded) {
            // A timeout of 0 makes the dequeue non-blocking. If no buffer is free, this call only
            // tries the output side.
            int inputIndex = codec.dequeueInputBuffer(0);
            if (inputIndex >= 0) {
                ByteBuffer inputBuffer;
                if (ApiLevelChecker.isAtLeast(21)) {
                    inputBuffer = codec.getInputBuffer(inputIndex);
                } else {
                    inputBuffer = codec.getInputBuffers()[inputIndex];
                }
                assert inputBuffer != null;
                int size = extractor.readSampleData(inputBuffer, 0);
                // readSampleData returns -1 when no samples are left. Any size of 0 or less queues
                // one empty buffer flagged END_OF_STREAM and stops further input.
                if (size <= 0) {
                    size = 0;
                    inputEnded = true;
                }
                long presentationTimeUs = extractor.getSampleTime();
                int flag = extractor.getSampleFlags();
                if (inputEnded) {
                    flag = flag | MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                }
                codec.queueInputBuffer(inputIndex, 0, size, presentationTimeUs, flag);
                extractor.advance();
            } else {
                Trace.logDebug("AudioFileDecoder", "decoder dequeue input buffer error : " + inputIndex);
            }
        }
        if (!outputEnded) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int outputIndex = codec.dequeueOutputBuffer(info, 0);
            // Cleared before the switch, so the flag reports only this call's result, including
            // for INFO results that bring no data.
            outputReady = false;
            switch (outputIndex) {
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    Trace.logInfo("AudioFileDecoder", "decode:INFO_OUTPUT_FORMAT_CHANGED");
                    MediaFormat newFormat = codec.getOutputFormat();
                    Trace.logInfo("AudioFileDecoder", "decode output new format:" + newFormat.toString());
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    Trace.logDebug("AudioFileDecoder", "decode:INFO_TRY_AGAIN_LATER");
                    break;
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    Trace.logDebug("AudioFileDecoder", "decode:INFO_OUTPUT_BUFFERS_CHANGED");
                    break;
                default:
                    if (outputIndex >= 0) {
                        // The end-of-stream buffer may still carry samples, so it is copied like
                        // any other buffer before outputEnded stops later drains.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                            outputEnded = true;
                        }
                        if (ApiLevelChecker.isAtLeast(21)) {
                            ByteBuffer outputBufferTemp = codec.getOutputBuffer(outputIndex);
                            // From API 21 the returned buffer's position and limit frame the valid
                            // bytes, so limit sizes the copy. For example, a 4096-byte frame with
                            // a 2048-byte buffer allocates a new 4096-byte buffer, while a
                            // 1024-byte frame reuses the old one.
                            if (outputBuffer == null || outputBuffer.capacity() < outputBufferTemp.limit()) {
                                if (outputBuffer != null) {
                                    outputBuffer.clear();
                                    outputBuffer = null;
                                }
                                outputBuffer = ByteBuffer.allocateDirect(outputBufferTemp.limit());
                            }
                            outputBuffer.position(0);
                            // Copies from the codec buffer's position to its limit. Afterwards
                            // outputBuffer's position equals the number of decoded bytes and its
                            // limit stays at capacity.
                            outputBuffer.put(outputBufferTemp);
                        } else {
                            ByteBuffer outputBufferTemp = codec.getOutputBuffers()[outputIndex];
                            int outputLength = info.size;
                            if (outputBuffer == null || outputBuffer.capacity() < outputLength) {
                                if (outputBuffer != null) {
                                    outputBuffer.clear();
                                    outputBuffer = null;
                                }
                                outputBuffer = ByteBuffer.allocateDirect(outputLength);
                            }
                            outputBuffer.position(0);
                            // Before API 21 the shared buffer is limited to info.size and read from
                            // its start, so only the decoded bytes are copied.
                            outputBufferTemp.limit(outputLength);
                            outputBufferTemp.position(0);
                            outputBuffer.put(outputBufferTemp);
                        }
                        // The buffer goes back to the codec only after the copy, since the codec
                        // reuses it. The false argument means nothing is rendered.
                        codec.releaseOutputBuffer(outputIndex, false);
                        outputReady = true;
                    } else {
                        Trace.logError("AudioFileDecoder", "decoder dequeue output buffer error : " + outputIndex);
                    }
                    break;
            }
        }
        // True while more output may come. Once the end-of-stream buffer is seen, every call
        // returns false until rewind or release.
        if (!outputEnded) {
            return true;
        }
        return false;
    }

}
