/*
 * GL view that draws the live rain-drop preview, acting as its own renderer so every callback runs
 * on the GL thread. The first surface size creates the native renderer; when a listener is set it
 * is handed to the activity, which must then be the view's context, and either the video is wired
 * to a player through a surface texture or the image is uploaded. Each frame latches the newest
 * video frame, pushes settings that SettingsController marked dirty, draws at the stored time and
 * posts a task that hides the progress indicator.
 */
package app.preview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import app.analytics.DebugLog;
import app.ui.HideProgressRunnable;
import app.recording.gl.EglConfigChooser;
import app.recording.gl.EglContextFactory;

import com.dalrelio.raindrop.PreviewActivity;
import com.lorvalor.gl.RainDropJava;
import com.lorvalor.media.objects.TimelineObject;
import com.lorvalor.media.objects.VideoObject;
import com.lorvalor.media.players.NativeVideoPlayer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PreviewSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {

    /**
     * Marker type with no methods; only whether a listener is set matters, as it turns on the
     * activity-bound work in the callbacks.
     */
    public interface RenderListener {

    }

    public RenderListener listener;
    public RainDropJava rainDrop;
    public float time = 0;

    public PreviewSurfaceView(Context c) {
        super(c);
        setEGLContextFactory(new EglContextFactory());
        // RGBA at 8 bits per channel, a 24-bit depth buffer and no stencil.
        setEGLConfigChooser(new EglConfigChooser(8, 8, 8, 8, 24, 0));
        // GLSurfaceView requires the context factory and config chooser to be set before the
        // renderer, so this call must stay last.
        setRenderer(this);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Nothing is drawn until onSurfaceChanged has created the renderer.
        if (rainDrop != null) {
            if (listener != null) {
                PreviewActivity activity = (PreviewActivity) getContext();
                Log.d("PreviewActivity", "onBeforeDraw: ");
                NativeVideoPlayer player = activity.videoPlayer;
                if (player != null) {
                    // A failed frame latch is ignored, so the previous transform matrix is used
                    // again.
                    try {
                        player.surfaceTexture.updateTexImage();
                        player.surfaceTexture.getTransformMatrix(player.transformMatrix);
                    } catch (Exception e) {
                    }
                    // activity.rainDrop is the same instance as this view's rainDrop, set in
                    // onSurfaceChanged.
                    RainDropJava.UpdateVideoUV(activity.rainDrop.nativeHandle, player.transformMatrix);
                }
                SettingsController settingsController = activity.toolsPanel;
                // Settings are pushed once per change. The UI side sets the flag and this clears
                // it before reading them, so a change made meanwhile is pushed on the next frame.
                if (settingsController.settingsDirty) {
                    activity.toolsPanel.settingsDirty = false;
                    RainDropJava.SetSettings(activity.rainDrop.nativeHandle, settingsController.settings.getJSON());
                }
            }

            // Drawing happens with or without a listener; only the activity-bound steps around it
            // depend on one.
            RainDropJava.Draw(rainDrop.nativeHandle, time);
            if (listener != null) {
                PreviewActivity activity = (PreviewActivity) getContext();
                // Posted after every drawn frame, so the progress bar shown when a setting changes
                // disappears after the next draw.
                activity.runOnUiThread(new HideProgressRunnable(new PreviewActivity.ProgressHolder(activity)));
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        DebugLog.logTrace("RdGLSurfaceView", "onSurfaceChanged w:" + width + "h:" + height);
        // Only the first size creates the renderer; later size changes just log and keep the
        // renderer with its original dimensions.
        if (rainDrop == null) {
            rainDrop = new RainDropJava(width, height, false);
            if (listener != null) {
                PreviewActivity activity = (PreviewActivity) getContext();
                activity.rainDrop = rainDrop;
                VideoObject video = activity.videoObject;
                // With a video object but a player already present, control falls to the image
                // branch, which does nothing unless an image object is set.
                if (video != null && activity.videoPlayer == null) {
                    // AddVideo returns the GL texture name that the player's SurfaceTexture writes
                    // into.
                    int texture = RainDropJava.AddVideo(rainDrop.nativeHandle, 0, 0, video.getCropedWidth(), video.getCropedHeight(), video.rotation, video.uvs);
                    RainDropJava.ChangeMaterial(activity.rainDrop.nativeHandle, video.filterObject.path);
                    activity.videoPlayer = new NativeVideoPlayer(activity, activity.playerListener);
                    activity.videoPlayer.prepare(video);
                    NativeVideoPlayer player = activity.videoPlayer;
                    player.surfaceTexture = new SurfaceTexture(texture);
                    Surface surface = new Surface(player.surfaceTexture);
                    // Decoded frames now go to the renderer's texture, and onDrawFrame latches
                    // them each frame.
                    NativeVideoPlayer.setSurface(player.nativeHandle, surface);
                    Log.d("PreviewActivity", "onSurfaceChanged: VideoPlayer Created!");
                    // Seeking to zero makes the first video frame available for the preview.
                    activity.videoPlayer.seekToPosition(0L);
                } else {
                    TimelineObject timeline = activity.imageObject;
                    if (timeline != null) {
                        float[] flushFactor = {0.0f};
                        RainDropJava.AddImage(rainDrop.nativeHandle, timeline.layer, timeline.id, 0.0f, flushFactor, activity.bitmap);
                        // The bitmap is recycled straight after upload, so this branch can't run
                        // twice for the same bitmap.
                        activity.bitmap.recycle();
                        // Asks for a frame so the uploaded image is drawn even if nothing else
                        // requests one.
                        activity.glSurface.requestRender();
                    }
                }
            }
        } else {
            DebugLog.logTrace("RdGLSurfaceView", "onSurfaceChanged :RESET");
        }
    }

    /**
     * Left empty because the renderer needs the surface size, which only onSurfaceChanged
     * supplies.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    public void setListener(RenderListener listener) {
        this.listener = listener;
    }

    public void setTime(float time) {
        this.time = time;
    }
}
