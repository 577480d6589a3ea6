/*
 * Creates an EGL display, a context and a window surface bound to a given Surface, so GL ES 2
 * drawing can be directed into that Surface. The config requires 8-bit RGB and the Android
 * recordable flag, which lets the surface feed a video encoder. The new context shares objects
 * with whatever context is current on the calling thread. Nothing is made current here, so callers
 * must do that with the public fields.
 */
package app.recording.egl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.Log;
import android.view.Surface;

import java.util.Objects;

public class EglCore {

    public Surface surface = null;
    public EGLDisplay display = null;
    public EGLContext context = null;
    public EGLSurface eglSurface = null;

    public EglCore(Surface surface) {
        Objects.requireNonNull(surface);
        this.surface = surface;

        Log.d("RecordingEGL", "eglSetup call");
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        int[] version = new int[2];
        // EGL writes the major and minor version into version[0] and version[1].
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            display = null;
            throw new RuntimeException("unable to initialize EGL14");
        }
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        // Only one matching config is requested. The first one EGL returns is used for both the
        // context and the surface.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, configs.length,
                numConfigs, 0) || numConfigs[0] == 0) {
            throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
        }
        int[] contextAttributes = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        // Sharing with the caller's current context makes its textures usable here. If no context
        // is current this gets EGL_NO_CONTEXT and nothing is shared.
        context = EGL14.eglCreateContext(display, configs[0], EGL14.eglGetCurrentContext(),
                contextAttributes, 0);
        if (context == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("null context");
        }
        int[] attributesSurface = {
                EGL14.EGL_NONE
        };
        eglSurface = EGL14.eglCreateWindowSurface(display,configs[0],surface,attributesSurface,0);
        if(eglSurface == EGL14.EGL_NO_SURFACE){
            throw new RuntimeException("surface was null");
        }



    }
}
