/*
 * Static helpers for views and media: unit conversion, file copying, view-tree walking, a one-shot
 * pre-draw hook, time formatting and aspect-ratio fitting. Apart from two shared scratch objects,
 * the methods keep no state.
 */
package app.media.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MediaUtils {

    public static float dpToPx (float dp, Context context) {
        // densityDpi/160 is the scale factor: at 480 dpi, 16 dp gives 48 px.
        float px = dp * (context.getResources ().getDisplayMetrics ().densityDpi / 160f);
        return px;
    }

    public static void copyFile(File source, File destination) throws IOException {
        long s = System.currentTimeMillis();

        try (InputStream input = new FileInputStream(source);
             OutputStream output = new FileOutputStream(destination)) {
            // Data goes through a 1,000,000-byte buffer until read reports no more bytes; both
            // streams close even on an exception, and an existing destination is overwritten.
            byte[] buffer = new byte[1000000];

            int read;
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
        }

        Log.d("Utils", "copy Time:"+(System.currentTimeMillis()-s));
    }

    /**
     * Get All Child Views of Parent View including itself:
     * */

    public static List<View> getAllChildViews (final View view) {

        // Walks depth-first, listing each parent before its children; a plain view yields a list
        // of just itself.
        if (!(view instanceof ViewGroup)) {
            final ArrayList<View> list = new ArrayList<>();
            list.add(view);
            return list;
        }

        final ArrayList<View> list = new ArrayList<> ();
        list.add(view);

        final ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); ++i) {
            final View child = group.getChildAt(i);
            list.addAll(getAllChildViews(child));
        }

        return list;
    }

    public static Rect tempRect = new Rect();
    public static int[] tempLocation = new int[2];
    public static void runOnPreDraw (final View view, final Runnable action) {

        final ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw () {

                // The listener removes itself first so action runs once, on the next pre-draw, and
                // returning true lets that frame draw.
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                action.run();

                return true;
            }
        };

        view.getViewTreeObserver().addOnPreDrawListener(listener);
    }

    public static float usToSeconds(long time) {
        // Integer division drops sub-millisecond digits first: 1,234,567 gives 1234, then 1.234.
        return ((time / 1000) / 1000f);
    }

    @SuppressLint("DefaultLocale")
    public static String formatTime(long time) {
        // time is divided by 1000 first; 83,456,000 gives 83456, so ms is 45 hundredths, seconds
        // 83, minutes 1, printed as 01:23.45.
        time = time / 1000;
        final int ms = (int) (time % 1000) / 10;
        final int seconds = (int) (time / 1000f);
        final int minutes = seconds / 60;
        return String.format("%02d:%02d.%02d", minutes, seconds % 60, ms);
    }

    public static int[] fitSize(int width, int height, int maxWidth, int maxHeight) {
        int[] output = new int[2];

        float aspect = (width / (float) height);

        // The side whose ratio is tighter is pinned: 1920x1080 into 1000x1000 has aspect 1.78 > 1,
        // giving 1000x562.
        if (aspect > (maxWidth / (float) maxHeight)) {
            output[0] = maxWidth;
            output[1] = (int) (maxWidth / aspect);
        } else {
            output[0] = (int) (maxHeight * aspect);
            output[1] = maxHeight;
        }

        return output;
    }
}
