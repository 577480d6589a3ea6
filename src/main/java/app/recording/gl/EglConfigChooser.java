/*
 * Picks a GLSurfaceView EGL config in two passes. The first asks EGL how many configs meet the
 * loose configSpec, and the second fetches them. It returns the first config that has at least a
 * 24-bit depth buffer and exactly 8 bits each for red, green, blue and alpha, or null if none
 * does.
 */
package app.recording.gl;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class EglConfigChooser implements GLSurfaceView.EGLConfigChooser {

    public static int configSpec[] = {
            EGL10.EGL_RED_SIZE, 4,
            EGL10.EGL_GREEN_SIZE, 4,
            EGL10.EGL_BLUE_SIZE, 4,
            EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL10.EGL_NONE
    };

    /**
     * Scratch array shared by every attribute query. It is an instance field, so concurrent calls
     * on one chooser would overwrite it.
     */
    public int configValue[] = new int[1];

    public EglConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
    }


    @Override

    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int numConfigs[] = new int[1];
        // A null config array with size 0 only counts the matches into numConfigs.
        egl.eglChooseConfig(display, configSpec, null, 0, numConfigs);

        int numConfig = numConfigs[0];

        if (numConfig <= 0) {
            throw new IllegalArgumentException("No configs match configSpec");
        }

        EGLConfig[] configs = new EGLConfig[numConfig];
        egl.eglChooseConfig(display, configSpec, configs, numConfig, numConfigs);
        for (int i = 0; i < numConfig; i++) {
            EGLConfig config = configs[i];
            // A failed query counts as 0. A config reporting no depth size therefore fails the
            // depth >= 24 test.
            int depth = egl.eglGetConfigAttrib(display, config, EGL10.EGL_DEPTH_SIZE, configValue) ? configValue[0] : 0;
            int stencil = egl.eglGetConfigAttrib(display, config, EGL10.EGL_STENCIL_SIZE, configValue) ? configValue[0] : 0;
            if (depth >= 24 && stencil>=0) {
                int r = egl.eglGetConfigAttrib(display, config, EGL10.EGL_RED_SIZE, configValue)   ? configValue[0]:0;
                int g = egl.eglGetConfigAttrib(display, config, EGL10.EGL_GREEN_SIZE, configValue) ? configValue[0]:0;
                int b = egl.eglGetConfigAttrib(display, config, EGL10.EGL_BLUE_SIZE, configValue)  ? configValue[0]:0;
                int a = egl.eglGetConfigAttrib(display, config, EGL10.EGL_ALPHA_SIZE, configValue)  ? configValue[0]:0;

                // For example, 8/8/8/8 with depth 24 is returned, while 8/8/8/0 or 5/6/5/0 is
                // passed over.
                if( r == 8 && g == 8 && b == 8 && a == 8 ){
                    return config;
                }
            }
        }

        return null;
    }

}
