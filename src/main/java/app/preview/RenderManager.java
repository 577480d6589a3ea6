/*
 * Offline renderer that turns one image or one video into an output recording with the rain-drop
 * effect, on top of RenderWithAudioMixer. The caller prepares it, sets settings and targetSize,
 * then calls loadImage or loadVideo, which size the output and queue GL work in pendingTasks,
 * because the native renderer only exists once onDrawerStarted runs. That method creates the
 * renderer, drains the queue, applies settings and starts frames; renderFrame then advances the
 * video player, whose callbacks schedule frames, or a fixed-length image timeline, and
 * onFrameDrawn draws each frame at its presentation time.
 */
package app.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import app.analytics.DebugLog;
import app.media.MediaSearcher;
import app.media.util.MediaUtils;
import app.muxer.RenderBase.RecorderLog;
import app.muxer.RenderWithAudioMixer;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalrelio.ffimp.FFExeption;
import com.lorvalor.gl.RainDropJava;
import com.lorvalor.gl.SettingObj;
import com.lorvalor.media.objects.ImageObject;
import com.lorvalor.media.objects.VideoObject;
import com.lorvalor.media.players.NativeVideoPlayer;

import java.io.FileNotFoundException;
import java.io.IOException;

public class RenderManager extends RenderWithAudioMixer {
    /**
     * Read once in onDrawerStarted, so it has to be set before the drawer starts.
     */
    public boolean suiziDisabled = false; // (TRUE DISABLED)
    /**
     * Holds the cropped image between loadImage and its queued ImageAddTask, which recycles it.
     */
    public Bitmap bitmap;
    public boolean videoMode;
    public VideoObject video;
    public RainDropJava rainDrop;
    public NativeVideoPlayer videoPlayer;
    /**
     * The first three onFrame callbacks re-render time zero instead of scheduling a frame; only
     * after that does recording advance.
     */
    public int loopCount = 3;
    /**
     * Length of the output's shorter side before device limits; computeOutputSize reads it, so set
     * it before loading.
     */
    public int targetSize;
    public SettingObj settings;
    public RecorderLog recorderLogCallback = new LogSink();
    public boolean initialized;

    @Override
    public void prepare(Context context) throws IOException {
        super.prepare(context);
        logger = recorderLogCallback;
        initialized = true;
        RainDropJava.SetAssetManager(context.getAssets());
    }

    public void loadImage(ImageObject imageObject) throws FileNotFoundException {
        videoMode = false;
        // Image length comes from settings.duration, so settings must be set first; the audio is
        // cut at the same point.
        endFrameTime = settings.duration;
        setAudioEndTime(endFrameTime);
        bitmap = MediaSearcher.loadScaledImage(context, imageObject.dataId, 2520);
        bitmap = MediaSearcher.applyExifRotation(imageObject.path, bitmap);
        // The 1 - v terms turn bottom-up texture v into top-down pixel rows. E.g. on a 1000x800
        // bitmap with uvs[0]=0.1, uvs[3]=0.9, uvs[6]=0.6 and uvs[1]=0.2, the crop starts at x=100,
        // y=80 and is 500 wide and 560 tall.
        float trim_L = imageObject.uvs[0] * bitmap.getWidth();
        float trim_T = (1.0f - imageObject.uvs[3]) * bitmap.getHeight();
        float trim_W = imageObject.uvs[6] * bitmap.getWidth() - trim_L;
        float trim_H = (1.0f - imageObject.uvs[1]) * bitmap.getHeight() - trim_T;
        bitmap = Bitmap.createBitmap(bitmap, (int) trim_L, (int) trim_T, (int) trim_W, (int) trim_H);
        // Has to follow the crop, since in image mode it sizes the output from the bitmap.
        computeOutputSize();
        pendingTasks.add(new ImageAddTask(this, imageObject));
        Log.d("RenderManager", "createBitmap: w:" + bitmap.getWidth() + " h:" + bitmap.getHeight());
    }

    public void loadVideo(VideoObject videoObject) {
        video = videoObject;
        videoMode = true;
        videoPlayer = new NativeVideoPlayer(context, playerListener);
        videoPlayer.prepare(videoObject);
        NativeVideoPlayer.setReleaseOnFinish(videoPlayer.nativeHandle, true);
        // Output length is the trimmed span, e.g. trimStart 2,000,000 and trimEnd 7,000,000 give
        // 5,000,000 in the same units.
        endFrameTime = videoObject.trimEnd - videoObject.trimStart;
        setAudioEndTime(endFrameTime);
        computeOutputSize();
        // A failure to add the video's audio is only printed, and loading carries on.
        try {
            addAudioObject(videoObject);
        } catch (FFExeption e) {
            e.printStackTrace();
        }
        // Queued because it needs rainDrop, which exists only after onDrawerStarted; it points the
        // player's output surface at the native video texture.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                int texture = RainDropJava.AddVideo(rainDrop.nativeHandle, 0, 0, videoObject.getCropedWidth(), videoObject.getCropedHeight(), videoObject.rotation, videoObject.uvs);
                RainDropJava.ChangeMaterial(rainDrop.nativeHandle, videoObject.filterObject.path);
                NativeVideoPlayer player = videoPlayer;
                player.surfaceTexture = new SurfaceTexture(texture);
                Surface surface = new Surface(player.surfaceTexture);
                NativeVideoPlayer.setSurface(player.nativeHandle, surface);
            }
        };
        pendingTasks.add(task);


    }


    @Override
    public void onFrameDrawn(long presentationTimeUs) {
        if (videoMode) {
            NativeVideoPlayer player = videoPlayer;
            try {
                // Latches the decoded frame into the texture before drawing; a failure leaves the
                // last matrix in place.
                player.surfaceTexture.updateTexImage();
                player.surfaceTexture.getTransformMatrix(player.transformMatrix);
            } catch (Exception e) {
            }
            RainDropJava.UpdateVideoUV(rainDrop.nativeHandle, player.transformMatrix);
        }
        // Presentation time is in microseconds and Draw takes seconds.
        float time = MediaUtils.usToSeconds(presentationTimeUs);
        RainDropJava.Draw(rainDrop.nativeHandle, time);
    }

    @Override
    public void renderFrame(long time) {
        // Video frames advance with the player, whose onFrame callback schedules them; an image
        // just schedules frames until time passes settings.duration, then marks stopped and
        // schedules one last frame.
        if (videoMode) {
            videoPlayer.renderAt(time);
        } else {
            if (time > settings.duration) {
                stopped = true;
                scheduleFrame();
            } else {
                scheduleFrame();
            }
        }
    }

    /**
     * Player events drive the video path: seek end renders time zero, onFrame schedules recording
     * after the loopCount warm-up, and video end stops the recorder.
     */
    public NativeVideoPlayer.PlayerCallbacks playerListener = new NativeVideoPlayer.PlayerCallbacks() {
        @Override
        public void onSeekEnd(NativeVideoPlayer player, boolean seek, boolean ended) {
            DebugLog.logTrace("RenderManager", "onVideoSeekComplete");
            videoPlayer.renderAt(0);
        }

        @Override
        public void onFrame(NativeVideoPlayer player) {
            if (loopCount > 0) {
                videoPlayer.renderAt(0);
                loopCount--;
            } else {
                scheduleFrame();
            }
        }

        @Override
        public void onVideoEnd(NativeVideoPlayer player) {
            DebugLog.logTrace("RenderManager", "onVideoEnd");
            stopped = true;
            scheduleFrame();
        }

        @Override
        public void onRelease(NativeVideoPlayer player) {
            DebugLog.logTrace("RenderManager", "onDestroy");
        }
    };


    @Override
    public void onDrawerStopped() {
        RainDropJava.DeleteApp(rainDrop.nativeHandle);
    }

    @Override
    public void onDrawerStarted() {
        DebugLog.logTrace("RenderManager", "onGLInit");
        // Uses the surface size and orientation computed when the media was loaded.
        rainDrop = new RainDropJava(surfaceWidth, surfaceHeight, portraitOrientation);
        // The GL context now exists, so the queued uploads from loadImage or loadVideo can run.
        while (pendingTasks.size() > 0) {
            pendingTasks.pop().run();
        }
        if (!suiziDisabled) {
            RainDropJava.AddSuizi(rainDrop.nativeHandle);
        }
        // Settings go in after the queued media and the optional AddSuizi step.
        RainDropJava.SetSettings(rainDrop.nativeHandle, settings.getJSON());
        if (videoMode) {
            // The seek's onSeekEnd callback renders time zero, which starts the video frame chain.
            videoPlayer.seekToPosition(0);
        } else {
            scheduleFrame();
        }
    }


    @Override
    public void startRecording() throws Exception {
        super.startRecording();
    }

    /**
     * Scales the source so its short side equals targetSize, makes each side even, clamps to
     * device limits, then stores a surface that is never taller than wide. E.g. a 600x999 image
     * with targetSize 300 gives prop 0.5 and 300x499, rounded to 300x500; being portrait, it gets
     * surfaceWidth 500, surfaceHeight 300.
     */
    public final void computeOutputSize() {
        int videoW;
        int videoH;
        if (videoMode) {
            videoW = video.getCropedWidth();
            videoH = video.getCropedHeight();
        } else {
            videoW = bitmap.getWidth();
            videoH = bitmap.getHeight();
        }
        int smallSide = Math.min(videoW, videoH);
        float prop = (float) targetSize / smallSide;
        int outW = (int) (videoW * prop);
        int outH = (int) (videoH * prop);
        // Rounding up to even sizes, which video encoders commonly need.
        if (outW % 2 != 0) outW++;
        if (outH % 2 != 0) outH++;
        // Portrait and square sources get the device limits in swapped order.
        if (videoW > videoH) { // is landscape
            outW = Math.min(maxWidth, outW);
            outH = Math.min(maxHeight, outH);
        } else {
            outW = Math.min(maxHeight, outW);
            outH = Math.min(maxWidth, outH);
        }
        // Sizes go into crash reports as custom keys.
        FirebaseCrashlytics.getInstance().setCustomKey("deviceMaxW", maxWidth);
        FirebaseCrashlytics.getInstance().setCustomKey("deviceMaxH", maxHeight);
        FirebaseCrashlytics.getInstance().setCustomKey("videoW", videoW);
        FirebaseCrashlytics.getInstance().setCustomKey("videoH", videoH);
        FirebaseCrashlytics.getInstance().setCustomKey("outW", outW);
        FirebaseCrashlytics.getInstance().setCustomKey("outH", outH);

        // portraitOrientation is passed to RainDropJava in onDrawerStarted along with the swapped
        // sides.
        if (outH > outW) {
            portraitOrientation = true;
            surfaceWidth = outH;
            surfaceHeight = outW;
        } else {
            surfaceWidth = outW;
            surfaceHeight = outH;
        }
    }



}
