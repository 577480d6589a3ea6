/*
 * Runs EGL drawing for a RenderBase on its own HandlerThread, built around the given Surface.
 * Message 2 makes the context current and starts the render. Message 3 presents a frame and
 * schedules the next one, 4 runs a posted task, and 5 tears everything down. Each case except 4
 * casts the listener to RenderBase.RenderDrawer, and the render's lock and running flag decide
 * whether frames continue.
 */
package app.muxer;

import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import app.analytics.DebugLog;
import app.recording.egl.EglCore;

import java.lang.ref.WeakReference;

public class GLDrawer {

    public interface GLDrawListener{

    }
    public EglCore eglCore;
    public GLDrawListener callback;
    public HandlerThread drawThread;
    public GLDrawHandler handler;

    /**
     * Number of frame messages whose buffer is not presented yet; message 3 counts it down.
     */
    public int frameSkip=1;

    public GLDrawer(Surface surface, GLDrawListener c){
        Log.d("GLDrawer", "new GLDrawer");
        eglCore = new EglCore(surface);
        callback = c;
        drawThread = new HandlerThread("GLDrawThread");
        drawThread.start();
        handler = new GLDrawHandler(this,drawThread.getLooper());
        Log.d("GLDrawer", "GLDrawer: Created");
    }
    public static class GLDrawHandler extends Handler {

        /**
         * Held weakly so queued messages do not keep the drawer alive; once it is collected, each
         * message is dropped.
         */
        public WeakReference<GLDrawer> drawerRef;

        public GLDrawHandler(GLDrawer d, Looper l){
            super(l);
            drawerRef = new WeakReference<>(d);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            GLDrawer glDrawer = drawerRef.get();
            if(glDrawer == null) {
                return;
            }
            switch (msg.what) {
               case 2:{
                    // The context must be current on this thread before any GL work; later
                    // messages run on the same thread, so it stays current.
                    if (!EGL14.eglMakeCurrent(glDrawer.eglCore.display, glDrawer.eglCore.eglSurface,
                            glDrawer.eglCore.eglSurface, glDrawer.eglCore.context)) {
                        throw new RuntimeException("eglMakeCurrent failed");
                    }
                    RenderBase.RenderDrawer render = ((RenderBase.RenderDrawer) glDrawer.callback);
                    render.renderBase.renderHandler.sendEmptyMessage(0); //The surface is ready for drawing. Notify the Render to Start Drawing Effects
                    render.renderBase.onDrawerStarted();
                }break;
                case 3: {
                    // Frame time in microseconds, boxed by scheduleFrame; it is multiplied by 1000
                    // below because the presentation time is in nanoseconds.
                    long frametime = (long) msg.obj;
                    RenderBase.RenderDrawer render = ((RenderBase.RenderDrawer) glDrawer.callback);
                    boolean drawFrame;
                    synchronized (render.renderBase.lock) {
                        drawFrame = render.renderBase.running;
                    }
                    if (drawFrame) {
                        render.renderBase.onFrameDrawn(render.renderBase.frameTime);
                    }
                    // With the default frameSkip of 1, the first frame only lowers it to 0; each
                    // later frame is stamped and swapped.
                    if(glDrawer.frameSkip > 0){
                        glDrawer.frameSkip--;
                    } else {
                        if (glDrawer.eglCore.surface != null) {
                            EGLExt.eglPresentationTimeANDROID(glDrawer.eglCore.display, glDrawer.eglCore.eglSurface, frametime * 1000);
                            if (!EGL14.eglSwapBuffers(glDrawer.eglCore.display, glDrawer.eglCore.eglSurface)) {
                                Log.e("RecordingEGL", "swapBuffers:Swap Buffers failed");
                            }
                        } else {
                            Log.d("RecordingEGL", "swapBuffers: Surface IS NULL");
                        }
                    }
                    RenderBase renderBase = ((RenderBase.RenderDrawer)(glDrawer.callback)).renderBase;
                    // A stop that arrived while this frame was drawing ends the chain here, with
                    // no next frame and no recorder signal.
                    synchronized (renderBase.lock){
                        if(!renderBase.running){
                            return;
                        }
                    }
                    // Advance while the frame time is more than one short interval before
                    // endFrameTime, or whenever forceEnd is set. With endFrameTime 1,000,000 the
                    // cutoff is 966,667, so 966,666 still advances to 1,000,000.
                    if(!renderBase.stopped && (renderBase.frameTime < renderBase.endFrameTime - 33333 || renderBase.forceEnd)) {
                        renderBase.surfaceRecorder.recordHandler.sendMessage(renderBase.surfaceRecorder.recordHandler.obtainMessage(0, false));
                        // Time is advanced before renderFrame runs; every third frame adds 33334,
                        // so three frames span exactly 100,000 microseconds.
                        renderBase.renderFrame(renderBase.frameTime +=
                                (++renderBase.frameCount % 3 == 0 ? renderBase.longFrameInterval : renderBase.shortFrameInterval));
                    }else {
                        Log.d("RenderBase", "onDrawFrame Ended: frametime:"+renderBase.frameTime);
                        Log.d("GLDrawer", "stopRequest: ");
                        // Teardown is queued as message 5 so it runs after this message; the
                        // recorder gets true here, and false on each continuing frame.
                        renderBase.drawer.handler.sendEmptyMessage(5);
                        renderBase.surfaceRecorder.recordHandler.sendMessage(renderBase.surfaceRecorder.recordHandler.obtainMessage(0, true));
                    }
               }break;
                case 4: {
                    // Lets callers run work on the GL thread while the context is current.
                    Runnable task = (Runnable) msg.obj;
                    task.run();
                }break;
                case 5: {  //Stop Called
                    RenderBase.RenderDrawer render = ((RenderBase.RenderDrawer) glDrawer.callback);
                    DebugLog.log("RenderBase", "GLDrawThDst");
                    render.renderBase.onDrawerStopped();
                    // Clearing drawer makes stopRecording skip posting a second stop.
                    render.renderBase.drawer = null;
                    EGL14.eglDestroySurface(glDrawer.eglCore.display, glDrawer.eglCore.eglSurface);
                    EGL14.eglDestroyContext(glDrawer.eglCore.display, glDrawer.eglCore.context);
                    EGL14.eglReleaseThread();
                    EGL14.eglTerminate(glDrawer.eglCore.display);
                    glDrawer.eglCore.surface.release();
                    glDrawer.eglCore.surface = null;
                    glDrawer.eglCore.display = null;
                    glDrawer.eglCore.context = null;
                    glDrawer.eglCore.eglSurface = null;
                    // Quitting comes last, after EGL and the Surface are released, and drops any
                    // messages still queued.
                    glDrawer.drawThread.quit();

                }break;
            }
        }
    }
}
