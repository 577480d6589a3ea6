/*
 * Mixes several decoded 16-bit stereo PCM sources into one stream and encodes it to AAC on a
 * dedicated HandlerThread, handing encoded samples to the renderer's muxer. A start message on
 * MixerHandler creates and starts the encoder, resets the counters and runs mixLoop on that
 * thread. mixLoop activates each AudioSource once the mix clock reaches its start time, pulls
 * 4096-byte frames from the sources' ring buffers, and mixFrame sums them with per-input volume.
 * The clock presentationTimeUs is derived from bytesWritten, so it advances only as frames are
 * produced. When the sources run out or stopTimeUs is reached, an end-of-stream buffer is queued
 * and drainOutput runs until the encoder reports end-of-stream, after which the renderer is told
 * audio is complete.
 */
package app.media.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.analytics.DebugLog;
import app.media.util.MediaUtils;
import app.muxer.AudioMixerBridge;
import app.muxer.RenderBase;
import app.preview.LogSink;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Objects;

public class AudioMixer {
    /**
     * Sources still being mixed; mixLoop removes each one once its data is drained, and the loop
     * exits when the list is empty.
     */
    public final ArrayList<AudioSource> sources = new ArrayList<>();

    /**
     * AAC encoder created by the start message; set to null after a successful release.
     */
    public MediaCodec codec;
    /**
     * Used only to turn bytesWritten into microseconds; the encoder format is built with its own
     * fixed 44100 Hz stereo values.
     */
    public int channels = 2;
    public int sampleRate = 44100;

    public HandlerThread mixerThread;

    /**
     * Holds only the zero-volume silence input added at start; it is mixed in place of
     * activeInputs whenever no source is active, so the clock keeps advancing through gaps before
     * a source's start time.
     */
    public ArrayList<MixerInput> pendingInputs;
    /**
     * One MixerInput per source that has reached its start time; entries are removed when their
     * source drains.
     */
    public ArrayList<MixerInput> activeInputs;
    public MixerSink sink;
    public MediaCodec.BufferInfo outputBufferInfo = new MediaCodec.BufferInfo();
    /**
     * Output frame of 4096 bytes, i.e. 1024 stereo frames of two 16-bit samples, reused for every
     * mix.
     */
    public byte[] mixBuffer = new byte[4096];
    /**
     * Counts inputs activated since construction; the start message does not reset it.
     */
    public int addedCount = 0;
    public MixerHandler mixerHandler;
    public boolean outputDone;
    /**
     * Track index returned by the renderer when the encoder reports its output format; writeSample
     * uses it for every sample.
     */
    public int audioTrackIndex;

    /**
     * Starts the mixer thread immediately; nothing is mixed until a start message (what 0) reaches
     * mixerHandler.
     */
    public AudioMixer() {
        mixerThread = new HandlerThread("AudioMixThread");
        mixerThread.start();
        mixerHandler = new MixerHandler(this, mixerThread.getLooper());
    }

    /**
     * Chooses the mixFrame path: when set, frames go to the encoder through feedInput; otherwise
     * mixFrame advances the clock itself and hands the buffer to writeSample.
     */
    public boolean pendingFlush;
    public int bytesWritten;
    /**
     * Zero or negative means no limit; otherwise the mix ends once the clock reaches this time.
     */
    public long stopTimeUs;
    public long presentationTimeUs;
    /**
     * Set when the clock reaches stopTimeUs; ends the mix loop even if sources remain.
     */
    public volatile boolean endReached;
    public volatile boolean running;
    /**
     * Polled once per loop pass; another thread sets it to stop the decoders, clear the sources
     * and release the encoder.
     */
    public volatile boolean stopRequested;

    /**
     * Writes only after the renderer's muxer has started and its audio flag is set; otherwise the
     * sample is dropped. sink must be an AudioMixerBridge or the cast throws.
     */
    public final void writeSample(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        AudioMixerBridge bridge = (AudioMixerBridge) sink;
        RenderBase render = bridge.renderer;
        if (render.muxerStarted && render.audioReady) {
            render.muxer.writeSampleData(audioTrackIndex, buffer, info);
        }
    }

    /**
     * Runs on the mixer thread and blocks it until the mix ends or is stopped, so later messages
     * to mixerHandler wait until it returns.
     */
    public final void mixLoop() {
        sink.onAudioLog(1, "aProcessStarted");
        while (sources.size() > 0 && !endReached) {
            // The stop path returns without queuing end-of-stream or notifying the renderer,
            // leaving running false.
            if (stopRequested) {
                sink.onAudioLog(1, "audioHandleStop");
                for (int i = 0; i < sources.size(); i++) {
                    sources.get(i).decoder.stop();
                }
                sources.clear();
                releaseCodec();
                running = false;
                Objects.requireNonNull(sink);
                return;
            }
            for (int i = 0; i < sources.size(); i++) {
                AudioSource source = sources.get(i);
                // At 4096 bytes per frame the clock advances 23219 µs, so a source starting at
                // 500000 µs is picked up after the 22nd frame, when the clock reads 510818 µs.
                if (source.audioObject.startTime <= presentationTimeUs) {
                    // queued makes activation happen once per source: the reader is seeked to the
                    // trim start and started only here.
                    if (!source.queued) {
                        MixerInput input = new MixerInput(4096);
                        addedCount++;
                        input.source = source;
                        input.volume = source.audioObject.volume;
                        activeInputs.add(input);
                        source.decoder.seek(MediaUtils.usToSeconds(source.audioObject.trimStart));
                        source.decoder.process();
                        source.queued = true;
                    }
                }
            }
            if (activeInputs.size() > 0) {
                int validSamples = 0;
                // i counts the inputs present when the pass began while j is the current index, so
                // removing a drained entry and stepping j back still visits each remaining input
                // once.
                for (int j = 0, iMax = activeInputs.size(), i = 0; i < iMax; i++, j++) {
                    MixerInput input = activeInputs.get(j);
                    // Spins until this source yields data or is drained, so one slow reader holds
                    // up the whole mix.
                    do {
                        AudioSource source = input.source;
                        byte[] data = activeInputs.get(j).data;
                        // take one frame from the ring buffer, or the rest once the reader has finished;
                        // restart the reader when the buffer runs low
                        synchronized (source.lock) {
                            int available = source.ringBuffer.available();
                            // A finished reader with at most one frame left gives up everything
                            // remaining and marks the source drained; an unfinished reader yields
                            // a full frame only when more than 4096 bytes are buffered, so exactly
                            // 4096 unfinished bytes still reads as zero.
                            if (source.finished && 4096 >= available) {
                                validSamples = source.ringBuffer.available();
                                source.ringBuffer.read(data, validSamples);
                                source.drained = true;
                            } else if (available > 4096) {
                                validSamples = source.ringBuffer.read(data, 4096);
                            } else {
                                validSamples = 0;
                            }
                            // When fewer than 10 frames (40960 bytes) are buffered and
                            // readerStarted is false, the reader is restarted; the listener clears
                            // readerStarted once the buffer holds 368640 bytes or more.
                            if (!source.readerStarted && !source.finished && source.ringBuffer.available() < 40960) {
                                source.decoder.process();
                                source.readerStarted = true;
                                Log.d("DataReader", source.audioObject.dataId + "Reading Started!");
                            }
                        }
                        // validBytes tells mixFrame how much of data belongs to this frame; a
                        // drained source's last chunk may be shorter than 4096.
                        input.validBytes = validSamples;
                    } while (validSamples == 0 && !input.source.drained);
                    // Drained sources are stopped and dropped before mixing, and j is stepped back
                    // because the list shifted left.
                    if (input.source.drained) {
                        sink.onAudioLog(1, "auidioTrackDone");
                        input.source.decoder.stop();
                        sources.remove(input.source);
                        activeInputs.remove(j);
                        j--;
                    }
                }
                mixFrame(activeInputs);
                continue;
            }
            // No source is active, so the silence input produces a zero frame that still advances
            // the clock.
            mixFrame(pendingInputs);
        }
        sink.onAudioLog(1, "ax input fin");
        // A zero size makes feedInput queue an end-of-stream buffer instead of data.
        feedInput(null, 0);
        // Output is drained until the encoder reports end-of-stream, which also releases the
        // codec, or an error.
        while (!outputDone) {
            drainOutput();
        }
        AudioMixerBridge bridge = (AudioMixerBridge) sink;
        // render listener's audio-complete callback
        Objects.requireNonNull((LogSink) bridge.renderer.logger);
        DebugLog.log("RenderWAudioMixer", "AuComp");
        RenderBase render = bridge.renderer;
        render.audioDone = true;
        render.finishRecording();
    }


    /**
     * Sums one 4096-byte frame across list, sample by sample, as little-endian signed 16-bit
     * values scaled by each input's volume and clamped to the 16-bit range.
     */
    public final void mixFrame(ArrayList<MixerInput> list) {
        int byteInt;
        short byteShort;
        int sum;
        int k = 0, to = 4096;
        short ret;
        for (int sample = 0; sample < to; sample += 2) {
            int value, inputSize = list.size();
            sum = 0;
            for (k = 0; k < inputSize; k++) {
                MixerInput input = list.get(k);
                // Bytes beyond an input's validBytes add nothing, so a short final chunk is padded
                // with silence.
                if (sample < input.validBytes) {
                    byteInt = input.data[sample] & 0xff;
                    byteShort = (short) byteInt;
                    byteInt = input.data[sample + 1] & 0xff;
                    // The low byte is zero-extended and the high byte shifted into the sign
                    // position: bytes 0x34, 0x12 give 4660, and 0x00, 0x80 give -32768.
                    value = byteShort | (short) (byteInt << 8);
                    // The running sum is truncated to int after each input, e.g. 4660 at volume
                    // 0.5 adds 2330.
                    sum = (int) (value * input.volume + sum);
                }
            }
            // Clamping keeps overflowing mixes in range: two inputs at 30000 with volume 1 sum to
            // 60000 and are written as 32767.
            ret = (short) Math.max(Short.MIN_VALUE, Math.min(sum, Short.MAX_VALUE));
            mixBuffer[sample] = (byte) (ret);
            mixBuffer[sample + 1] = (byte) (ret >> 8);
        }
        if (pendingFlush) {
            feedInput(mixBuffer, 4096);
        } else {
            bytesWritten += 4096;
            // Integer division runs before the long multiply: 4096 bytes with 2 channels give 1024
            // frames, and 1024 * 1000000 / 44100 = 23219 µs.
            presentationTimeUs = bytesWritten / (channels * 2) * 1000000L / sampleRate;
            if (stopTimeUs > 0 && presentationTimeUs >= stopTimeUs) {
                endReached = true;
            }
            writeSample(ByteBuffer.wrap(mixBuffer), null);
        }
    }

    /**
     * Polls the encoder once with a 2000 µs timeout and handles whichever result comes back;
     * mixLoop repeats it until outputDone.
     */
    public final void drainOutput() {
        int index;
        try {
            index = codec.dequeueOutputBuffer(outputBufferInfo, 2000);
            if (index >= 0) {
                // End-of-stream releases the encoder at once, so nothing may touch codec after
                // outputDone is set here.
                if ((outputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    sink.onAudioLog(1, "acEOS");
                    outputDone = true;
                    releaseCodec();
                    running = false;
                    return;
                }
                ByteBuffer buffer = codec.getOutputBuffer(index);
                // Buffers of two bytes or fewer are released without being written.
                if (buffer != null && outputBufferInfo.size > 2) {
                    writeSample(buffer, outputBufferInfo);
                }
                codec.releaseOutputBuffer(index, false);
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                Log.d("AudioMixer", "OnAudioFormat Changed:" + codec.getOutputFormat().toString());
                MediaFormat fmt = codec.getOutputFormat();
                // The muxer track is created from the encoder's actual output format, and its
                // index is kept for writeSample.
                audioTrackIndex = ((AudioMixerBridge) sink).renderer.addTrack(1, fmt);
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                Log.d("AudioMixer", "Output buffer is not available");
            } else {
                Log.d("AudioMixer", "OB Something else");
            }
        } catch (IllegalStateException e) {
            outputDone = true;
            sink.onAudioError(e, -103);
        }
    }

    /**
     * Exceptions from release are swallowed; codec then stays non-null because the assignment
     * comes after the call.
     */
    public final void releaseCodec() {
        sink.onAudioLog(1, "acRelease");
        try {
            codec.release();
            codec = null;
            sink.onAudioLog(1, "acReleased");
        } catch (Exception ignored) {

        }
    }

    /**
     * Counts sz into bytesWritten before asking for an input buffer, so the clock advances even
     * when no buffer frees up within the 10000 µs timeout and the frame is not queued.
     */
    public final void feedInput(byte[] source, int sz) {
        bytesWritten += sz;
        final int inputIndex = codec.dequeueInputBuffer(10000);
        if (inputIndex >= 0) {
            // Size 0 marks end-of-stream with an empty buffer and a zero timestamp.
            if (sz == 0) {
                codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else {
                final ByteBuffer inbuf = codec.getInputBuffer(inputIndex);

                inbuf.put(source, 0, sz);
                // The timestamp is taken after counting this buffer, so it marks the buffer's end:
                // the first 4096-byte frame is stamped 23219 µs.
                presentationTimeUs = bytesWritten /
                        (channels * 2) * 1000000L / sampleRate;
                // At or past stopTimeUs the buffer is left unqueued and endReached stops the loop.
                if (stopTimeUs > 0 && presentationTimeUs >= stopTimeUs) {
                    endReached = true;
                } else {
                    codec.queueInputBuffer(inputIndex, 0, sz, presentationTimeUs, 0);
                }
            }
        }
        // One drain per feed pulls at most one output buffer, so output is taken while input is
        // still being fed.
        drainOutput();
    }

    /**
     * Runs on the mixer thread's looper: what 0 starts a fresh mix, 1 reruns mixLoop with the
     * current state, and 2 quits the thread after messages already due.
     */
    public static class MixerHandler extends Handler {
        /**
         * Weak reference so the handler does not keep the mixer alive; messages arriving after it
         * is collected are ignored.
         */
        public WeakReference<AudioMixer> mixer;

        public MixerHandler(AudioMixer mixer, Looper looper) {
            super(looper);
            this.mixer = new WeakReference<AudioMixer>(mixer);
        }

        @Override
        public void handleMessage(Message msg) {
            AudioMixer mx = this.mixer.get();
            if (mx == null) return;
            switch (msg.what) {
                case 0:
                    Log.d("AudioMixer", "start: ");
                    // A second start while running is refused, leaving the current codec and
                    // inputs untouched.
                    if (mx.running) {
                        mx.sink.onAudioLog(0, "mixerAlreadyRunning!");
                        return;
                    }
                    // The encoder format is fixed at AAC-LC, 44100 Hz stereo, 64 kbit/s, with
                    // input buffers allowed up to 16384 bytes, four mix frames.
                    MediaFormat format = MediaFormat.createAudioFormat(
                            "audio/mp4a-latm", 44100, 2);
                    format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                            MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                    format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
                    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096 << 2);
                    // Each failure releases whatever was created, nulls codec, reports its own
                    // code (-100 create, -101 configure, -102 start) and breaks out; the null
                    // check below then aborts the start.
                    codecSetup:
                    {
                        try {
                            mx.codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
                        } catch (IOException e) {
                            mx.codec = null;
                            mx.sink.onAudioError(e, -100);
                            break codecSetup;
                        }
                        mx.sink.onAudioLog(1, "acCreate");

                        try {
                            mx.codec.configure(format,
                                    null,
                                    null,
                                    MediaCodec.CONFIGURE_FLAG_ENCODE);
                        } catch (Exception e) {
                            mx.codec.release();
                            mx.codec = null;
                            mx.sink.onAudioError(e, -101);
                            break codecSetup;
                        }
                        Log.d("AudioMixer", "enc:" + mx.codec.getOutputFormat().toString());
                        mx.sink.onAudioLog(1, "acConfigure");

                        try {
                            mx.codec.start();
                        } catch (Exception e) {
                            mx.codec.release();
                            mx.codec = null;
                            mx.sink.onAudioError(e, -102);
                            break codecSetup;
                        }
                        mx.sink.onAudioLog(1, "acStart");
                    }

                    if (mx.codec == null) {
                        mx.sink.onAudioLog(1, "NULL_AUDIO_CODEC");
                        return;
                    }
                    Log.d("AudioMixer", "start: STARTED");
                    // State is reset only after the encoder has started, so a failed start leaves
                    // the previous run's values in place.
                    mx.running = true;
                    mx.stopRequested = false;
                    mx.endReached = false;
                    mx.presentationTimeUs = 0;
                    mx.bytesWritten = 0;
                    mx.outputDone = false;
                    mx.activeInputs = new ArrayList<MixerInput>();
                    mx.pendingInputs = new ArrayList<MixerInput>();
                    {
                        // A zero-volume input with full validBytes keeps mixFrame producing silent
                        // frames whenever no source is active.
                        MixerInput silence = mx.new MixerInput(4096);
                        silence.validBytes = 4096;
                        silence.volume = 0;
                        mx.pendingInputs.add(silence);
                    }
                    mx.mixLoop();
                    break;
                case 1:
                    mx.mixLoop();
                    break;
                case 2:
                    mx.mixerThread.quitSafely();
            }
        }
    }

    /**
     * Per-source slot filled by mixLoop and read by mixFrame each frame; as an inner class it is
     * created through an AudioMixer instance.
     */
    public class MixerInput {
        public byte[] data;
        public AudioSource source;
        public float volume;
        /**
         * Number of leading bytes of data that hold samples for the current frame.
         */
        public int validBytes;

        public MixerInput(int size) {
            this.data = new byte[size];
        }
    }

    /**
     * Receives errors and log lines from the mixer; mixLoop, writeSample and drainOutput also cast
     * it to AudioMixerBridge to reach the renderer.
     */
    public interface MixerSink {
        void onAudioError(Exception e, int errno);

        void onAudioLog(int level, String msg);
    }
}
