package app.muxer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import app.analytics.DebugLog;
import app.preview.SurfaceRecorder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;

/**
 *    <p>
 *    RenderBase class provides functionality for rendering video frames
 *    to a MediaMuxer. It handles the setup of the MediaMuxer, manages
 *    rendering progress, and coordinates audio and video tracks.
 *    </p>
 *    <p>
 *        Derived Classes Must Define implementation for drawing video frames with specific effects.
 *        Audio is handled through <b>setupAudio()</b> for setting up audio,
 *        <b>startAudio()</b> for starting playback and
 *         <b>stopAudio()</b> for stopping audio playback.
 *    </p>
 *    <p>
 *      To start a rendering session run <b>RenderBase.prepare(context)</b> to initialize configurations before playback.
 *      If rendering setup is successful run <b>RenderBase.startRecording()</b> to Start Recording
 *      the rendering session.
 *      To Stop the Current Recording Session, run <b>RenderBase.stopRecording()</b>.
 *
 *    </p>
 */
public abstract class RenderBase   {


    public Context context;
    public interface RecorderLog {
    }

    public int surfaceWidth, surfaceHeight;

    /**
     * Media muxer to handle output of media streams
     * Combines both the video and Audio tracks into a final viewable media segment
     */
    public MediaMuxer muxer;

    /**
     * Flag to determine if the media Muxer has been started
     */
    public boolean muxerStarted;
    /**
     * Set and checked under lock; the draw thread tests it before each frame and again after
     * drawing.
     */
    public volatile boolean running;

    /**
     * Measured in microseconds, since it is compared with endFrameTime, which also feeds the audio
     * mixer's stopTimeUs. The draw thread advances it after each frame.
     */
    public long frameTime;

    /**
     * Time at which the rendering session ends
     */
    public long endFrameTime;

    /**
     * Flag to determine if the audio track is available or not.
     * If audio is available, the muxer waits for the audio track before starting
     * and the recording finishes only when the audio is done too.
     */
    public boolean hasAudio = false;

    /**
     * Chooses the frame interval: every third frame uses longFrameInterval.
     */
    public int frameCount;
    public GLDrawer drawer;
    public String outputFileName;

    public Uri outputUri;
    public ParcelFileDescriptor outputFd;
    /**
     * When set, frames keep being rendered past endFrameTime until a stop.
     */
    public boolean forceEnd = false;

    public RecorderLog logger;

    public RenderEventHandler renderHandler;

    /**
     * Guards running only; the track handshake in addTrack waits on this object's own monitor
     * instead.
     */
    public final Object lock = new Object();
    public ArrayDeque<Runnable> pendingTasks = new ArrayDeque<>();

    /**
     * Indicates if video track is ready or if video is finished
     * Used for Muxing Coordination of the <b>MUXER</b>
     * videoDone helps in knowing when the <b>SurfaceRecorder</b> finishes Drawing session
     */
    public boolean videoReady ;

    /**
     * Indicates if audio track is ready or if audio is finished
     * Used for Muxing Coordination of the <b>MUXER</b>
     * audioDone helps in knowing when the <b>AudioPlayer</b> finishes Playback session
     */
    public boolean audioReady;
    public boolean videoDone, audioDone;

    /**
     * Flag for portrait orientation
     * Used in exporting videos to specify their orientation
     */
    public boolean portraitOrientation = false;


    public SurfaceRecorder surfaceRecorder;

    /**
     * Interface Listener to handle changes in the video rendering process.
     */
    public interface RenderListener{
        void onStart();
        void onProgress(float progress);
        void onFinished(RenderBase render);
        void onStopped();
        void onError(RenderBase render, int errno, Exception e);
        void onDestroy();

        void onMessage(int level, String msg);
    }

    /**
     * Class Constructor
     */
    public RenderBase(){
        Log.d("RenderBase","RenderBase cons");
    }

    /**
     * Media Muxer Setup
     */
    public void configureMuxer() throws IOException {

        // On Android 10 and later the file goes through MediaStore into Movies/raindrop/ with
        // IS_PENDING set to 1, so it stays hidden until finishRecording clears the flag.
        // outputFileName is then only a display name; on older versions it is a file path.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues contentValues = new ContentValues();

            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, outputFileName);
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/raindrop/");
            outputUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
            outputFd = contentResolver.openFileDescriptor(outputUri, "w");
            Log.d("RenderBase", "configureMuxer: "+outputUri );
            muxer = new MediaMuxer(outputFd.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } else {

            muxer = new MediaMuxer(outputFileName, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        }

        if (portraitOrientation) {
            // Must come before muxer.start(), because MediaMuxer accepts the orientation hint only
            // before starting.
            muxer.setOrientationHint(90);
        }
    }

    /**
     * Drawer callback that gives the {@link GLDrawer} thread access to this render.
     */
    public class RenderDrawer implements GLDrawer.GLDrawListener {
        final RenderBase renderBase = RenderBase.this;
    }

    public GLDrawer.GLDrawListener drawerListener = new RenderDrawer();
    public int shortFrameInterval = 33333;
    public int longFrameInterval = 33334;

    /**
     * Asks the drawer to draw a frame at the current frame time
     */
    public void scheduleFrame(){

        synchronized (lock) {
            if (running) {
                // frameTime is boxed into the message, and the draw thread unboxes it.
                drawer.handler.obtainMessage(3, frameTime).sendToTarget();
            }
        }
    }
    public boolean stopped;
    public abstract void renderFrame(long t);

    /**
     * To be Implemented by Deriving classes to specify when drawing can start
     */
    public abstract void onDrawerStarted();
    public abstract void onDrawerStopped();
    public abstract void onFrameDrawn(long t);
    public abstract void startAudio();
    public abstract void setupAudio();
    public abstract void stopAudio();

    /**
     * Adds an audio or video track to a media muxer.
     * <p>
     * Each track waits until the other track it depends on has been added;
     * the muxer is started once the tracks are in place.
     * </p>
     * @param trackIndex 0 for the video track, any other value for the audio track.
     * @param format The {@link MediaFormat} of the track.
     * @return The track index that was added to the media muxer, or -1 if the render is not running.
     */
    public int addTrack(int trackIndex, MediaFormat format){
        // A stopped render adds no track and returns -1.
        synchronized (lock){
            if(!running){
                return -1;
            }
        }
        synchronized (this) {
            int track;
             // MediaMuxer needs every track added before start(), so each side blocks until the
             // other has added its track. Video waits only when hasAudio is set; audio waits for
             // video while running. Interrupts are swallowed and the wait resumes.
             if (trackIndex == 0) {
                track =  muxer.addTrack(format);
                videoReady = true;
                notifyAll();
                while (!audioReady && hasAudio) {
                    try {
                        DebugLog.log("RenderBase", "VidReady!");
                        wait();
                    }catch (InterruptedException e){
                        e.printStackTrace();
                    }
                }
            } else {
                 track =  muxer.addTrack(format);
                 audioReady = true;
                 notifyAll();
                 while (!videoReady && running) {
                    try {
                        DebugLog.log("RenderBase", "AudioReady!");
                        wait();
                    }catch (InterruptedException e){
                        e.printStackTrace();
                    }
                }
            } if(!muxerStarted && running){
                DebugLog.log("RenderBase", trackIndex+"MUXERStrt");
                muxer.start();
                muxerStarted = true;
            }
            return track;
        }
    }

    public void prepare(Context context) throws  IOException {
        Log.d("RenderBase", "RenderBase: NEW RENDERBASE");
        this.context = context;
        renderHandler = new RenderEventHandler(this);
        surfaceRecorder = new SurfaceRecorder();
        surfaceRecorder.listener = recorderListener;
        // The encoder is created only to read its supported size range, and it is released at
        // once.
        MediaCodec encoder = MediaCodec.createEncoderByType("video/avc");
        MediaCodecInfo info = encoder.getCodecInfo();
        MediaCodecInfo.CodecCapabilities cap =  info.getCapabilitiesForType("video/avc");
        Log.d("RenderBase", "MIME TYPE: "+cap.getMimeType());
        Range<Integer> widthRange = cap.getVideoCapabilities().getSupportedWidths();
        Range<Integer> heightRange = cap.getVideoCapabilities().getSupportedHeights();
        Log.d("RenderBase", "Dims Low:"+widthRange.getLower()+"x"+heightRange.getLower()+" Hight:"+widthRange.getUpper()+"x"+heightRange.getUpper());
        encoder.release();

        // The largest width and height the encoder reports.
        maxHeight = heightRange.getUpper();
        maxWidth = widthRange.getUpper();
        // Runs last, after renderHandler and surfaceRecorder exist.
        setupAudio();
    }

    public final void releaseMuxer() {
        DebugLog.log("RenderBase","MuxerRls");
        if(muxer != null){
            try {
                // Cleared first, and muxer then set to null, so repeat calls do nothing; release
                // errors are only printed.
                muxerStarted = false;
                muxer.release();
                if (outputFd != null) outputFd.close();
            }catch (Exception e){
                e.printStackTrace();}
            muxer = null;
        }
    }
    public void startRecording() throws Exception {
        synchronized (lock){
            if(running) {
                renderHandler.obtainMessage(6, 0,0 ,"RenderBase already Running!").sendToTarget();
                return;
            }
        }
        // This is the only failure thrown to the caller. Later setup errors reach listeners as
        // onError with code 300 or 500, and the method returns.
        if(outputFileName == null || outputFileName.isEmpty()) throw new Exception("No file Name or path");
        try {
            configureMuxer();
        }catch (IOException e){
            renderHandler.sendMessage(renderHandler.obtainMessage(5,300, 0, e)); //Error 300: Cannot Create Output File
            return;
        }
        Surface surface;
        try {
            surface = surfaceRecorder.prepareEncoder(surfaceWidth,surfaceHeight);
        }catch (Exception e){
            e.printStackTrace();
            releaseMuxer();
            if (outputUri != null) context.getContentResolver().delete(outputUri, null, null);
            renderHandler.sendMessage(renderHandler.obtainMessage(5,500, 0, e)); //Error 500: Cannot Start Encoder
            return;
        }
        stopped = false;
        // Reset before the drawer and audio start, since both threads check running.
        synchronized (lock){running = true;}
        videoReady = false;
        audioReady = false;
        videoDone = false;
        audioDone = false;
        frameTime = 0;
        frameCount = 0;
        // With no surface, no drawer is created and nothing is drawn; only a log records it.
        if (surface!= null){
            DebugLog.log("RenderBase", "initDrawer");
            drawer = new GLDrawer(surface,drawerListener);
            // Message 2 makes the context current on the draw thread and signals onStart.
            drawer.handler.sendEmptyMessage(2);
        }else {
            Log.d("RenderBase", "Surface is null");
        }

        //Start AudioMixer Here
        if(hasAudio){
           startAudio();
        }
    }

    public void stopRecording(){
        DebugLog.log("RenderBase","StpCall");
        // Cleared before release so finishRecording, if reached later, does nothing.
        muxerStarted = false;
        synchronized (lock){
        running = false;

        // Cleared so the video side of addTrack no longer waits for an audio track; both sides
        // are woken to see it.
        hasAudio = false;
        synchronized (this) {
            notifyAll();
        }

        if(drawer != null){
            Log.d("GLDrawer", "stopRequest: ");
            drawer.handler.sendEmptyMessage(5);
        }
        if(surfaceRecorder != null){
            Log.d("SurfaceRecorder", "release call");
            surfaceRecorder.recordHandler.sendEmptyMessage(1);
        }

        stopAudio();
        releaseMuxer();
        }
    }
    public int maxWidth,maxHeight;

    public SurfaceRecorder.Listener recorderListener = new MuxerListener();

    /**
     * Recorder callback that gives the {@link SurfaceRecorder} thread access to this render.
     */
    public class MuxerListener implements SurfaceRecorder.Listener {
        public final RenderBase renderBase = RenderBase.this;
    }

    /**
     * Completes the output once the muxer is running and all tracks are done
     */
    public void finishRecording(){
        // Called once per finished track. It completes only when video is done, audio is done or
        // absent, and the muxer is running; releaseMuxer clears muxerStarted, so later calls do
        // nothing.
        if(videoDone && (audioDone || !hasAudio) && muxerStarted){
        synchronized (lock) {
            running = false;
        }

            releaseMuxer();
            // On Android 10 and later, clearing IS_PENDING publishes the entry; older versions ask
            // the media scanner instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver contentResolver = context.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.Video.Media.IS_PENDING, 0);
                contentResolver.update(outputUri, contentValues, null, null);
            } else {
                // Ask the media scanner to add the file to the media database
                File file = new File(outputFileName);
                if (file.exists()) {
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                }
            }
            // Message 2 reaches listeners as onFinished.
            renderHandler.obtainMessage(2).sendToTarget();
        }
    }
}
