/*
 * Pulls evenly spaced frames from a MediaStore video on the thread that runs it and posts them,
 * scaled, to a FrameHandler that relays them to a weakly held FrameListener. After construction,
 * handler, interval, startTime, endTime, duration, width and height must be set before run, which
 * posts 1 per frame and then 2 on completion or 3 on cancellation.
 */
package app.media.util;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class VideoFrameExtractor implements Runnable {

    public interface FrameListener {
        void onFrame (Bitmap bitmap);
        void onComplete ();
        void onCancelled ();
    }

    /**
     * Relays messages on its looper: what 1 carries a frame bitmap, 2 marks completion, 3 marks
     * cancellation. The listener is weakly held, so once it is collected messages are dropped.
     */
    public static class FrameHandler extends Handler {

        public WeakReference<FrameListener> listenerRef;

        public FrameHandler (FrameListener listener) {
            listenerRef = new WeakReference<> (listener);
        }

        @Override
        public void handleMessage (Message msg) {

            int message = msg.what;
            Bitmap bitmap;
            FrameListener listener = listenerRef.get ();

            switch (message) {
                case 1:
                    bitmap = (Bitmap) msg.obj;
                    if (listener != null)
                        listener.onFrame (bitmap);
                    break;
                case 2:
                    if (listener != null)
                        listener.onComplete ();
                    break;
                case 3:
                    if (listener != null)
                        listener.onCancelled ();
                    break;
            }
        }
    };

    /**
     * The retriever used to read the frames
     * */
    public MediaMetadataRetriever retriever;

    /**
     * The Handler to which Frames are Posted
     * */
    public volatile FrameHandler handler;

    /**
     * The cancelled flag
     * */
    public volatile boolean cancelled = false;

    /**
     * The interval between two processed Frames
     * */
    public long interval;

    /**
     * The Start time from which the Frames must be Processed
     * */
    public long startTime;

    /**
     * The End time upto which the Frames must be processed
     * */
    public long endTime;

    /**
     * The duration of the Video which is being processed
     * */
    public long duration;

    public int width, height;

    /**
     * If the source cannot be set, retriever ends up null and run returns at once without posting
     * anything, so the listener hears no completion.
     */
    public VideoFrameExtractor (Context context, long mediaId) {
        Uri uri = ContentUris.withAppendedId ((MediaStore.Video.Media.EXTERNAL_CONTENT_URI), mediaId);

        try {
            retriever = new MediaMetadataRetriever ();
            retriever.setDataSource (context, uri);

        } catch (Exception e) {
            e.printStackTrace ();
            FirebaseCrashlytics.getInstance ().recordException (e);
            try { retriever.release (); } catch (IOException ex) { ex.printStackTrace (); }
            retriever = null;
        }

    }

    @Override
    public void run () {

        if (retriever == null) return;

        Bitmap frame;
        long position;
        Bitmap bitmap;
        Message msg;

        // One frame per interval of duration, rounded up: duration 10,000,000 with interval
        // 3,000,000 gives 3.33, so 4 frames at startTime plus 0, 3M, 6M and 9M.
        int count = (int) Math.ceil ((float) duration / interval);

        for (int i = 0; i < count; i++) {

            // Cancellation is checked before each frame; it frees the retriever and posts 3
            // instead of 2.
            if (cancelled) {
                try { retriever.release (); } catch (IOException e) { e.printStackTrace (); }
                retriever = null;

                msg = handler.obtainMessage (3);
                handler.sendMessage (msg);
                return;
            }

            position = (i * interval) + startTime;
            // CLOSEST_SYNC returns the nearest sync frame, so the image can come from slightly
            // away from position.
            frame = retriever.getFrameAtTime (position, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

            if (frame != null) {

                bitmap = (Bitmap.createScaledBitmap (frame, width, height, false));

                // The tile before endTime keeps only the left share of width that remains: endTime
                // 10M, position 9M, interval 3M and width 120 give ratio 0.33 and 40 pixels. At or
                // past endTime the width is 0 or less and the frame is skipped.
                if ((endTime - position) < interval) {

                    float ratio = ((float) (endTime - position)) / ((float) interval);

                    int originX = 0, originY = 0;
                    int scaledWidth = (int) (ratio * width),
                            scaledHeight = height;

                    if (scaledWidth > 0) {
                        bitmap = Bitmap.createBitmap (bitmap, originX, originY, scaledWidth, scaledHeight);
                        if (bitmap != null) {
                            msg = handler.obtainMessage (1, bitmap);
                            handler.sendMessage (msg);
                        }
                    }

                } else {
                    if (bitmap != null) {
                        msg = handler.obtainMessage (1, bitmap);
                        handler.sendMessage (msg);
                    }
                }

            }
        }

        // Completion is posted only after every position is tried; frames that decode to null are
        // skipped silently.
        msg = handler.obtainMessage (2);
        handler.sendMessage (msg);

        try { retriever.release (); } catch (IOException e) { e.printStackTrace (); }
        retriever = null;

    }
}
