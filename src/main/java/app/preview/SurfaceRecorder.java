/*
 * Encodes frames drawn onto an input Surface into H.264 video and passes the encoded samples to a
 * shared RenderBase muxer, reporting progress and errors back to its render handler.
 * prepareEncoder must run first to create and start the codec and hand back the Surface to draw
 * into. After that, each message with what 0 sent to recordHandler drains whatever output is ready
 * on the dedicated record thread. Draining stamps each sample with a constant-rate timestamp from
 * frameCount. When end of stream arrives, the recorder finishes the recording, releases the codec
 * and stops its own thread.
 */
package app.preview;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import app.analytics.DebugLog;
import app.muxer.RenderBase;
import app.muxer.RenderBase.MuxerListener;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;

public class SurfaceRecorder {
    /**
     * Default bitrate: 1024 * 1024 * 16 = 16,777,216 bits per second.
     */
    private final static int VIDEO_BIT_RATE = 1024 * 1024 * 16;

    /**
     * Volatile so a thread other than the record thread reads the latest timestamp written by
     * drainEncoder.
     */
    public volatile long lastPresentationUs;
    public int frameDurationUs;
    public int frameCount;
    public int bitrate = VIDEO_BIT_RATE;
    public int frameRate = 30;
    public MediaCodec encoder = null;
    public Surface inputSurface = null;
    public MediaCodec.BufferInfo bufferInfo = null;
    public int trackIndex = -1;
    public HandlerThread recordThread;
    public Handler recordHandler;
    /**
     * Typed as the empty Listener interface, but every use casts it to MuxerListener to reach
     * renderBase, so it must be a MuxerListener.
     */
    public Listener listener;

    /**
     * Field initializers run before this body, so callback is already set when the Handler is
     * built. All messages therefore run in order on RecordThread.
     */
    public SurfaceRecorder() {
        recordThread = new HandlerThread("RecordThread");
        recordThread.start();
        recordHandler = new Handler(recordThread.getLooper(), callback);

    }

    /**
     * Dispatches on msg.what. Returning false lets Handler fall through to its own handleMessage
     * as well.
     */
    public Handler.Callback callback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Releases the codec and sends message 4 to the render handler, but keeps the
                // thread alive.
                case 1:
                    releaseHandle();
                    break;
                // Releases the codec and ends the record thread.
                case 2:
                    shutdown();
                    break;
                // msg.obj must be a Boolean, the end-of-stream flag. A null or other type fails
                // the cast or unboxing.
                case 0:
                    drainEncoder((Boolean) msg.obj);
                    break;
                default:
                    break;
            }

            return false;
        }
    };

    /**
     * Pulls encoded buffers until none is ready, or, when endOfStream is true, until the codec
     * emits its END_OF_STREAM buffer. Each sample is timestamped, written to the muxer while
     * recording runs, and followed by a progress message.
     */
    private void drainEncoder(boolean endOfStream) {
        long presentationTimeUs;
        if (encoder != null) {
            if (endOfStream) {
                Log.d("SurfaceRecorder", "drainEncoder: EOS Signal!");
                // Only valid for a Surface-input codec. It asks the encoder to flush its pending
                // frames and then mark the last output with END_OF_STREAM.
                encoder.signalEndOfInputStream();
            }

            do {
                int encoderStatus = -1;
                try {
                    // Waits at most 3000 us for an output buffer.
                    encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 3000);
                } catch (Exception e) {
                    // A codec failure here stops recording and sends message 5 with code 501 and
                    // the exception to the render handler. Draining ends with the codec left as
                    // is.
                    RenderBase renderBase = ((MuxerListener) listener).renderBase;
                    renderBase.stopRecording();
                    Handler handler = renderBase.renderHandler;
                    handler.sendMessage(handler.obtainMessage(5, 501, 0, e));
                    return;
                }
                // With no output ready, an ordinary drain returns. An end-of-stream drain keeps
                // polling until the EOS buffer arrives.
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream) {
                        break;
                    }

                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // This arrives once before any sample. Its format registers the video track,
                    // and the returned index is used by every later writeSampleData.
                    MediaFormat newFmt = encoder.getOutputFormat();
                    if (listener != null) {
                        RenderBase renderBase = ((MuxerListener) listener).renderBase;
                        Objects.requireNonNull(renderBase.logger);
                        DebugLog.log("RenderBase", "vidEncFmtChanged");
                        trackIndex = renderBase.addTrack(0, newFmt);
                    }

                } else {
                    ByteBuffer encoderOutputBuffer = encoder.getOutputBuffer(encoderStatus);
                    if (encoderOutputBuffer == null) {
                        throw new RuntimeException(
                                "encoderOutputBuffer " + encoderStatus +  " was null");
                    }

                    // Codec config data is already carried in the output format. Zeroing the size
                    // skips it, so it is neither written nor counted as a frame.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        bufferInfo.size = 0;
                    }

                    if (bufferInfo.size != 0) {

                        // Timestamps come from the frame count, not the encoder, giving a constant
                        // rate: at 30 fps frame 3 gets 3 * 33333 = 99999 us.
                        presentationTimeUs = (frameCount++ * frameDurationUs);

                        lastPresentationUs = presentationTimeUs;
                        bufferInfo.presentationTimeUs = lastPresentationUs;

                        if (listener != null) {
                            RenderBase renderBase = ((MuxerListener) listener).renderBase;
                            boolean recording;
                            // running is read under renderBase.lock so this thread sees the value
                            // set by others.
                            synchronized (renderBase.lock) {
                                recording = renderBase.running;
                            }
                            if (recording) {
                                boolean failed = false;
                                // If the muxer has not started, the sample is dropped but progress
                                // is still reported.
                                if (renderBase.muxerStarted) {
                                    try {
                                        renderBase.muxer.writeSampleData(trackIndex, encoderOutputBuffer, bufferInfo);
                                    } catch (Exception e) {
                                        // On a write failure, recording stops and two messages
                                        // follow: a 6 carrying the buffer's offset, time, size and
                                        // flags, then a 5 with code 601. Setting failed suppresses
                                        // the progress message.
                                        renderBase.stopRecording();
                                        renderBase.renderHandler.obtainMessage(6, 0, 0,
                                                "ofset:" + bufferInfo.offset + "time" + bufferInfo.presentationTimeUs
                                                        + "limit:" + bufferInfo.size + "flag:" + bufferInfo.flags)
                                                .sendToTarget();
                                        Handler handler = renderBase.renderHandler;
                                        handler.sendMessage(handler.obtainMessage(5, 601, 0, e));
                                        failed = true;
                                    }
                                }
                                if (!failed) {
                                    // progress as the ratio of the written time to the total duration, in milliseconds
                                    float progress = (float) (bufferInfo.presentationTimeUs / 1000L)
                                            / (renderBase.endFrameTime / 1000L);
                                    // For example, 99999 us becomes 99 ms. With endFrameTime
                                    // 10,000,000 us giving 10000 ms, the progress is 99 / 10000 =
                                    // 0.0099.
                                    renderBase.renderHandler.obtainMessage(1, Float.valueOf(progress)).sendToTarget();
                                }
                            }
                        }

                    }
                    try {
                        // Every dequeued buffer index goes back to the codec, including zero-size
                        // ones, or it would run out of output buffers. A failure sends message 5
                        // with code 503.
                        encoder.releaseOutputBuffer(encoderStatus, false);
                    } catch ( Exception e) {
                        RenderBase renderBase = ((MuxerListener) listener).renderBase;
                        renderBase.stopRecording();
                        Handler handler = renderBase.renderHandler;
                        handler.sendMessage(handler.obtainMessage(5, 503, 0, e));
                        return;
                    }
                    // On the final buffer, the recorder marks video as done, lets renderBase
                    // finish, then tears itself down. shutdown runs on this same thread.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.d("SurfaceRecorder", "drainEncoder: EOS");
                        if (listener != null) {
                            RenderBase renderBase = ((MuxerListener) listener).renderBase;
                            Objects.requireNonNull(renderBase.logger);
                            DebugLog.log("RenderBase", "vidEncComp");
                            renderBase.videoDone = true;
                            renderBase.finishRecording();
                        }
                        shutdown();
                        break;
                    }
                }
            } while (true);
        }
    }

    private void releaseHandle() {
        Log.d("SurfaceRecorder", "releaseHandle: ");
        releaseEncoder();
        RenderBase renderBase = ((MuxerListener) listener).renderBase;
        Objects.requireNonNull(renderBase.logger);
        DebugLog.log("RenderBase", "vidEncRls");
        renderBase.renderHandler.obtainMessage(4).sendToTarget();
    }

    /**
     * Clears renderBase.surfaceRecorder so the render side stops using this instance. quitSafely
     * lets messages already due finish, then ends the looper.
     */
    public final void shutdown() {
        releaseEncoder();
        RenderBase renderBase = ((MuxerListener) listener).renderBase;
        if (renderBase.logger != null) {
            DebugLog.log("RenderBase", "Surface Destroy");
        }
        renderBase.surfaceRecorder = null;
        recordThread.quitSafely();
    }

    

    /**
     * Resets the timestamp counters, then configures an AVC encoder for Surface input. It uses the
     * current bitrate and frameRate with a keyframe every 1 second.
     */
    public Surface prepareEncoder(int width, int height) throws IOException {

        lastPresentationUs = 0;
        frameCount = 0;
        bufferInfo = new MediaCodec.BufferInfo();
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);


        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        // Truncated: 1000000 / 30 gives 33333 us. Set only here, so changing frameRate takes
        // effect at the next prepare.
        frameDurationUs = (int) (1000000 / (float) frameRate);

        // MediaCodec allows this only between configure and start. The returned Surface is what
        // callers render frames into.
        inputSurface = encoder.createInputSurface();
        encoder.start();

        return inputSurface;
    }

    /**
     * Each field is nulled only after its release succeeds, so a repeated call skips what is
     * already freed and retries what failed.
     */
    public final void releaseEncoder() {

        if (encoder != null) {
            try {
                encoder.release();
                encoder = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (inputSurface != null) {
            try {
                inputSurface.release();
                inputSurface = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public interface Listener {
    }

}
