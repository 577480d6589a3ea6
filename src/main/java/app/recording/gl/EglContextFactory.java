/*
 * Supplies GLSurfaceView with OpenGL ES 2 contexts that share nothing, and logs any EGL errors
 * pending before and after creation.
 */
package app.recording.gl;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class EglContextFactory implements GLSurfaceView.EGLContextFactory {
    private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    public static void checkEglError(String prompt, EGL10 egl) {
        int error;
        // eglGetError returns and clears one error at a time, so the loop logs each one until
        // EGL_SUCCESS.
        while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
            Log.e("ContextFactory", String.format("%s: EGL error: 0x%x", prompt, error));
        }
    }

    @Override
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
        int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION,2, EGL10.EGL_NONE};
        // Clears and logs errors left by earlier calls, so the next check reports only this
        // creation.
        checkEglError("Before eglCreateContext", egl);
        EGLContext context = egl.eglCreateContext(display,eglConfig,EGL10.EGL_NO_CONTEXT,attrib_list);
        checkEglError("After eglCreateContext", egl);
        return context;
    }

    @Override
    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext eglContext) {
        egl.eglDestroyContext(display, eglContext);
    }
}
