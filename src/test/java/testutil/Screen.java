/*
 * Draws a view tree into an ARGB_8888 bitmap the size of its root and saves it as a PNG under
 * target/, a path relative to the working directory.
 */
package testutil;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

/** Draws a screen as the device would show it and writes it to target/NAME.png. */
public final class Screen {
    public static void save(Activity activity, String name) throws IOException {
        save(activity.getWindow().getDecorView(), name);
    }

    public static void save(View root, String name) throws IOException {
        // The root must already be laid out, because a width or height of zero makes createBitmap
        // throw.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
