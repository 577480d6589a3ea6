/*
 * Renders the waveform of an audio file into a horizontal row of ImageViews, each backed by a
 * bitmap at most 512 pixels wide. The constructor creates the bitmaps and views and starts a
 * looper thread for DrawHandler, setRange then fixes the time window and samples per pixel, and
 * startWorkers splits that window into queued segments for ExtractWorker instances. Workers post
 * peak samples to DrawHandler, which draws on its own thread and asks BitmapHandler to refresh the
 * view. The draw looper ends once every worker reports finished, or at once through stop.
 */
package app.video.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.dalrelio.ffimp.FFExeption;

import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;

public class Waveformer {
    public LinearLayout container;
    public Context context;
    // Source file path
    public String path;
    public int height;
    public int width;
    public long duration;
    public long startMs;
    public long startedAt;
    /**
     * Samples folded into one pixel column, passed to workers as samplesPerPoint, so a point index
     * equals an x position.
     */
    public int samplesPerPixel;
    public int sampleRate;

    /**
     * Held by the draw handler while it checks every worker's finished flag.
     */
    final public Object lock = new Object();

    public Paint strokePaint;
    public Paint accentPaint;
    // Workers
    public Job[] workers;
    public DrawThread drawThread;
    // Bitmaps
    public int bitmapCount;
    public Bitmap[] bitmaps;
    public Canvas[] canvases;
    public ImageView [] imageViews;

    public BitmapHandler bitmapHandler;

    /**
     * Blocks until the draw thread's handler exists and adds views to container, so it runs on the
     * thread that owns container.
     */
    public Waveformer(Context context,String path_, LinearLayout container, int width_, int height_){
        this.context = context;
        this.container = container;
        path = path_;
        height = height_;
        width = width_;
        drawThread = new DrawThread();
        bitmapHandler = new BitmapHandler(this);
        sampleRate = 44100;
        // Example: a width of 1300 gives ceil(2.54) = 3 bitmaps, 512, 512 and 276 pixels wide,
        // with the last taking what is left.
        bitmapCount = (int) Math.ceil(width / 512f);
        Log.d("Waveformer", "BitmapCount:" + bitmapCount );

        bitmaps = new Bitmap[bitmapCount];
        canvases = new Canvas[bitmapCount];
        imageViews = new ImageView[bitmapCount];
        for ( int p = 0; p < bitmapCount; p++){
            int w = 512;
            if ( (p + 1) * w > width)
                w = width - p * 512;
            bitmaps[p] = Bitmap.createBitmap(w, height, Bitmap.Config.ARGB_8888);
            canvases[p] = new Canvas();
            canvases[p].setBitmap(bitmaps[p]);
            ImageView imageView = new ImageView(context);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
            imageView.setLayoutParams(lp);
            imageViews[p] = imageView;
            container.addView(imageView);
        }

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.rgb(67, 111, 160));
        strokePaint.setStrokeWidth(2f);
        strokePaint.setStrokeMiter(2f);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        accentPaint = new Paint();
        accentPaint.setStyle(Paint.Style.STROKE);
        accentPaint.setColor(Color.rgb(0, 191, 225));
        accentPaint.setStrokeWidth(2f);
        accentPaint.setStrokeMiter(2f);
        accentPaint.setStrokeCap(Paint.Cap.ROUND);


    }


    /**
     * Both bounds use the units the workers divide by 1000 twice to reach seconds: a duration of
     * 10000000 is 10 seconds, which at 44100 Hz and width 1000 is 441 samples per pixel. A window
     * giving 0 here makes the workers' modulo throw ArithmeticException.
     */
    public void setRange(long startMs_, long endMs_){
        startMs = startMs_;
        duration = endMs_ - startMs_;
        float durationSeconds = (int) (duration / 1000);
        durationSeconds /= 1000;
        samplesPerPixel = (int)(sampleRate * durationSeconds / width);
        Log.d("Waveformer", "setStartEnd: " + duration);
    }

    /**
     * Call after setRange, and numberOfSegments must be at least 1, since the queue rejects a
     * capacity of 0 and its size makes put never block.
     */
    public void startWorkers(int numberOfWorkers, int numberOfSegments) throws FFExeption {
        workers = new Job[numberOfWorkers];
        // Create Queue
        // Create Packets
        ArrayBlockingQueue<Segment> jobQueue = new ArrayBlockingQueue<Segment>(numberOfSegments);
        // For each segement
        long segmentDuration = duration / (long)numberOfSegments;
        for (int segmentIndex = 0; segmentIndex < numberOfSegments; segmentIndex++){

            Segment packet = new Segment(startMs + segmentIndex * segmentDuration,
                    startMs + (segmentIndex + 1 ) * segmentDuration);

            try {
                jobQueue.put(packet);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Each worker takes its first segment at once, and workers beyond the segment count find
        // the queue empty and report finished straight away.
        for ( int i = 0; i < workers.length; i++){
            workers[i] = new ExtractWorker();
            ((ExtractWorker)workers[i]).prepare(path, drawThread.drawHandler, samplesPerPixel, sampleRate, jobQueue);
            ((ExtractWorker)workers[i]).startTime = startMs;
            ((ExtractWorker)workers[i]).processJob();
        }

        startedAt = System.currentTimeMillis();

    }

    /**
     * Needs startWorkers to have run. It flags each worker and stops its decoder under that
     * worker's lock, then sends REPORT_FINISHED with true, which quits the draw looper without
     * waiting for queued samples.
     */
    public void stop(){
        for (int i = 0; i < workers.length; i++){
            ExtractWorker job = (ExtractWorker)workers[i];
            job.stopped = true;
            synchronized (job.lock){
                if ( job.decoder != null )
                    job.decoder.stop();
            }
        }
        // Read once: the draw thread clears drawThread when its loop ends.
        DrawThread thread = drawThread;
        if ( thread != null){
            Message kill = thread.drawHandler.obtainMessage(DrawHandler.REPORT_FINISHED, true);
            kill.sendToTarget();
        }
    }

    /**
     * Runs a Looper on its own thread named DrawTask, and the constructor waits on this object
     * until run has created drawHandler, so drawHandler is set once the constructor returns.
     */
    public class DrawThread implements Runnable{
        public boolean ready;
        public DrawHandler drawHandler;
        public DrawThread() {
            Thread drawTask = new Thread(this, "DrawTask");
            drawTask.start();
            synchronized (this){
                while ( !ready){
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.e("Waveformer", "DrawTask is Running");
        }

        @Override
        public void run() {
            Looper.prepare();
            synchronized (this){
                // Created after Looper.prepare, so the handler is bound to this thread and all
                // drawing runs here.
                drawHandler = new DrawHandler();
                ready = true;
                this.notifyAll();
            }
            Looper.loop();
            // Reached once the looper quits, and clearing drawThread lets stop skip its kill
            // message after the thread has ended.
            ready = false;
            drawThread = null;
            Log.e("Waveformer", "DrawTask Ended");

        }
    }
    public class DrawHandler extends Handler{
        /**
         * Message codes for each peak point and for a report whose Boolean obj is true to quit at
         * once, or false when a worker has run out of segments.
         */
        public static final int PROCESS_SAMPLE = 616;
        public static final int REPORT_FINISHED = 432;
        @Override
        public void handleMessage( Message msg) {
            super.handleMessage(msg);
            if ( msg.what == PROCESS_SAMPLE){
                Sample sample = (Sample) msg.obj;
                // Example: height 200 and peak 0.6 give a stroke line from 40 to 160 and an accent
                // line from 70 to 130, and position 700 lands in bitmap 1 at x 188.
                float value = Math.abs(sample.peak) * height;
                float center = height * 0.5f;
                int pos = (int) Math.floor(sample.position / 512f);
                // Positions past the last bitmap are logged and dropped, and on the narrower last
                // bitmap, x values beyond its width fall off the canvas and are clipped.
                if (pos < bitmapCount) {
                    int w = 512;
                    float diff = 0.5f * value;
                    canvases[pos].drawLine(sample.position % w, center - diff, sample.position % w, center + diff, strokePaint);
                    float diffThin = 0.25f * value;
                    canvases[pos].drawLine(sample.position % w, center - diffThin, sample.position % w, center + diffThin, accentPaint);
                    Message sendBitmap = bitmapHandler.obtainMessage(BitmapHandler.LOAD_BITMAP, pos);
                    sendBitmap.sendToTarget();
                }
                else{
                    Log.d("Waveformer", "Array out of bounds: step:" + sample.position + " pos:" + pos + " BcOUNT:" + bitmapCount);
                }
            }
            else if ( msg.what == REPORT_FINISHED){
                boolean justQuit = (boolean) msg.obj;
                if ( justQuit ) { // Call the End
                    Objects.requireNonNull(drawThread);
                    Looper looper = Looper.myLooper();
                    if ( looper != null)
                        looper.quit();
                }
                else {
                    // Make sure, we are the last! send message that all finished
                    boolean allFinished = true;
                    synchronized (lock) {
                        // Once an unfinished worker is found, allFinished stays false and the
                        // remaining workers are not read.
                        for (int i = 0; i < workers.length; i++) {
                            if (allFinished) {
                                ExtractWorker w = (ExtractWorker) workers[i];
                                synchronized (w.lock) {
                                    allFinished = w.finished;
                                }
                            }
                        }
                    }
                    if ( allFinished) {
                        Objects.requireNonNull(drawThread);
                        Looper looper = Looper.myLooper();
                        // quitSafely still draws the samples that other workers queued before this report
                        if ( looper != null)
                            looper.quitSafely();
                        long endtime = System.currentTimeMillis() ;
                        endtime -= startedAt;
                    }
                }
            }
        }
    }
    /**
     * Start and end of one queued slice, in the same units as Waveformer.startMs.
     */
    public static class Segment {
        public long startMs;
        public long endMs;

        public Segment(long startMs, long endMs) {
            this.startMs = startMs;
            this.endMs = endMs;
        }
    }

    /**
     * Absolute peak of one point, about 0 to 1, and its point index, which the draw handler uses
     * as the x position across all bitmaps.
     */
    public static class Sample{
        public float peak;
        public int position;

        public Sample(float peak, int position) {
            this.peak = peak;
            this.position = position;
        }
    }

    /**
     * Built without a Looper argument, so it runs on the thread that constructed the Waveformer
     * and sets the bitmap whose index arrives in obj on its ImageView.
     */
    public class BitmapHandler extends Handler{
        public static final int LOAD_BITMAP = 0;

        public BitmapHandler(final Waveformer v) {
            new WeakReference<Waveformer>(v);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            int page = (int) msg.obj;
            imageViews[page].setImageBitmap(bitmaps[page]);
        }
    }

}
