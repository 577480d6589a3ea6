/*
 * An audio trim screen. onCreate restores an AudioObject from JSON, preferring saved state over
 * the launching intent, and opens its file with AudioTrimmer. After layout, a deferred task
 * derives a per-pixel time scale, places the two trim thumbs and shades the waveform outside the
 * kept range. Dragging goes through moveThumb, which turns an x position into trimStart or trimEnd
 * on the object, and trimEnd also on the engine. Play seeks the decoder to trimStart and starts a
 * PlaybackTicker thread that posts to ProgressHandler about every 33 ms to move the play bar. The
 * complete menu item returns the edited object as JSON with RESULT_OK.
 */
package com.lorvalor.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import app.audio.AudioTrimmer;
import audio.reader.AudioReader;
import app.crop.AudioBackClickListener;
import app.crop.AudioTrimTouchListener;
import app.crop.AudioIconAnimTask;
import app.crop.AudioFinishClickListener;
import app.media.util.MediaUtils;
import app.video.frames.Waveformer;

import com.dalrelio.ffimp.FFExeption;
import com.dalrelio.ffimp.FFmpegJava;
import com.dalrelio.raindrop.R;
import com.lorvalor.media.objects.AudioObject;

import java.lang.ref.WeakReference;
import java.util.Objects;

public class AudioTrimActivity extends AppCompatActivity {
    /**
     * Edited in place by moveThumb and returned as JSON; onCreate dereferences it, so the
     * launching intent or saved state must carry it.
     */
    public AudioObject audioObject;

    public View playBar;
    /**
     * Index 0 is the start thumb and index 1 the end thumb, the same indices that moveThumb takes.
     */
    public View[] thumbs = new View[2];
    public RelativeLayout timelineContainer;
    public WaveformView waveform;
    public TextView totalTimeText, startTimeText, endTimeText, trimmedTimeText;
    public Toolbar toolbar;
    public ImageView shadowView;
    public ImageView playButton;


    /**
     * Waveform-sized bitmap that drawOverlay redraws and shadowView displays.
     */
    public Bitmap overlayBitmap;
    public Canvas overlayCanvas;
    public int heldThumb;
    public int waveWidth, thumbWidth;


    public AudioTrimmer audioEngine;
    /**
     * Duration units per waveform pixel, set once the waveform has a width. ProgressHandler treats
     * trimStart as microseconds, so this is microseconds per pixel; it is 0 before layout.
     */
    public long msPerPixel;


    public boolean playing;
    public PlaybackTicker playbackTicker;
    /**
     * Wall-clock time when play was pressed; ProgressHandler measures elapsed playback from this
     * value, not from the decoder.
     */
    public long playStartMillis;
    public AudioTrimmer.TrimCallback progressListener = new PlaybackCallback();

    public class PlaybackCallback implements AudioTrimmer.TrimCallback {
        public final AudioTrimActivity activity = AudioTrimActivity.this;
    }


    /**
     * Each reference is nulled after it is stopped, so a second call, as from onDestroy after the
     * complete item, finds nothing left to stop.
     */
    public void releaseResources() {
        if (audioEngine != null) {
            audioEngine.decoder.stop();
            audioEngine = null;
        }
        if (waveform != null) {
            if (waveform.waveformer != null) {
                waveform.waveformer.stop();
            }
            waveform = null;
        }
        if (playbackTicker != null) {
            Log.d("AudioTrimAct", "BArRun stop");
            // Clearing the volatile flag ends the ticker loop after its current wait of up to 33
            // ms; the thread is not interrupted.
            playbackTicker.running = false;
            playbackTicker = null;
        }
    }

    /**
     * Static and holding only a weak reference, so messages still queued do not keep the activity
     * reachable.
     */
    public static class ProgressHandler extends Handler {
        public WeakReference<AudioTrimActivity> activityRef;

        public ProgressHandler(AudioTrimActivity context) {
            activityRef = new WeakReference<>(context);
        }


        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AudioTrimActivity activity = activityRef.get();
            Objects.requireNonNull(activity);
            long playMillis = System.currentTimeMillis() - activity.playStartMillis;
            // Example: trimStart 15,000,000 gives 15,000 ms; after 2,000 ms of playback pos is
            // 17,000, and with msPerPixel 100,000 the bar goes to x = 17,000 × 1000 / 100,000 =
            // 170.
            long pos = (activity.audioObject.trimStart / 1000L) + playMillis;

            // Past trimEnd the bar stays at its last position until playback is stopped.
            if (pos <= (activity.audioObject.trimEnd / 1000L)) {
                activity.playBar.setX((int) (pos * 1000L / activity.msPerPixel));
            }
        }
    }

    public class PlaybackTicker implements Runnable {
        public final Object lock = new Object();

        public volatile boolean running;
        public ProgressHandler progressHandler;

        public PlaybackTicker(ProgressHandler handler) {
            this.progressHandler = handler;
        }

        @Override
        public void run() {
            running = true;
            while (running) {
                try {
                    synchronized (lock) {
                        // A timed wait acts as a 33 ms sleep, about 30 updates a second; nothing
                        // in this class notifies the lock.
                        lock.wait(33);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Send Position Message to Handler wich is running on UI Thread.
                progressHandler.sendMessage(progressHandler.obtainMessage(0));
            }
            Log.d("AudioTrimAct", "run: Seekbar stoped!");
        }
    }

    public final void drawOverlay(int start, int end) {
        // CLEAR wipes the whole bitmap first, so shading left from earlier thumb positions
        // disappears.
        overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Rect rect = new Rect(0, 0, start, overlayBitmap.getHeight());

        Paint paint = new Paint();
        // Semi-transparent orange (alpha 150 of 255) marks the audio outside the trim range.
        paint.setARGB(150, 0xFF, 0x98, 0x00);

        overlayCanvas.drawRect(rect, paint);

        // The second band runs from the end thumb's right edge to the bitmap's right edge; the
        // range between the thumbs stays clear.
        rect = new Rect(end, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight());
        overlayCanvas.drawRect(rect, paint);

        shadowView.setImageBitmap(overlayBitmap);
    }

    /**
     * thumb 0 is the start thumb and 1 the end thumb. xStep is the requested x in pixels.
     */
    public final void moveThumb(int thumb, float xStep) {
        // This keeps the start thumb at least 2 px left of the end thumb's x, and the end thumb at
        // least 2 px right of the start thumb's right edge.
        if (thumb == 0 && xStep > thumbs[1].getX() - 2) {
            xStep = thumbs[1].getX() - 2;
        } else if (thumb == 1 && xStep < thumbs[0].getX() + thumbWidth + 2) {
            xStep = thumbs[0].getX() + thumbWidth + 2;
        }
        xStep =Math.max(0, xStep);
        // xStep is clamped to 0..waveWidth; for the end thumb it still denotes the thumb's right
        // edge at this point.
        xStep = Math.min(waveWidth, xStep);
        if (thumb == 1) {
            // The end thumb maps by its right edge. With msPerPixel 100,000, xStep 450 gives
            // endTime 45,000,000, and the thumb's left x then becomes 450 minus thumbWidth. The
            // int cast drops fractional pixels.
            long endTime = (int) xStep * msPerPixel;
            audioEngine.setEndTime(endTime);
            audioObject.setTrimEnd(endTime);
            xStep -= thumbWidth;
        } else {
            // Only trimStart is stored here, because playback seeks the decoder to trimStart
            // itself when play is pressed.
            audioObject.setTrimStart((int) xStep * msPerPixel);
        }
        updateTimeLabels();
        thumbs[thumb].setX(xStep);
        // The kept range runs from the start thumb's left edge to the end thumb's right edge.
        drawOverlay((int) thumbs[0].getX(), (int) (thumbs[1].getX() + thumbWidth));
    }

    public final void stopPlayback() {
        // The icon update goes through runOnUiThread; playbackTicker must be non-null when this is
        // called.
        runOnUiThread(new AudioIconAnimTask(this));
        Log.d("AudioTrimAct", "BArRun stop");
        playbackTicker.running = false;
    }

    public final void updateTimeLabels() {
        endTimeText.setText(MediaUtils.formatTime(audioObject.trimEnd));
        startTimeText.setText(MediaUtils.formatTime(audioObject.trimStart));
        trimmedTimeText.setText(MediaUtils.formatTime((audioObject.trimEnd - audioObject.trimStart)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_crop);

        timelineContainer = findViewById(R.id.audiotrim_timelinecont);
        waveform = findViewById(R.id.audiotrim_waveform);
        thumbs[0] = findViewById(R.id.audiotrim_thumb1);
        thumbs[1] = findViewById(R.id.audiotrim_thumb2);
        shadowView = findViewById(R.id.audiotrim_shadow);
        playButton = findViewById(R.id.audiotrim_playBut);
        playBar = findViewById(R.id.audiotrim_playBar);


        toolbar = findViewById(R.id.audiotrim_topbar);
        totalTimeText = findViewById(R.id.audiotrim_totalTime);
        startTimeText = findViewById(R.id.audiotrim_startTime);
        endTimeText = findViewById(R.id.audiotrim_endTime);
        trimmedTimeText = findViewById(R.id.audiotrim_trimedTime);

        toolbar.setSubtitle(R.string.audiotools_subtitle);
        toolbar.setTitle(R.string.audio_tool);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back_ios);
        toolbar.setNavigationOnClickListener(new AudioBackClickListener(this));


        final String jsonObject;
        if (savedInstanceState != null) {
            // Saved state takes precedence over the intent, so edits survive recreation; both use
            // the key "audioObject".
            jsonObject = savedInstanceState.getString("audioObject");
        } else {
            jsonObject = getIntent().getStringExtra("audioObject");
        }
        if (jsonObject != null && !jsonObject.isEmpty()) {
            Gson mapper = new Gson();
            audioObject = mapper.fromJson(jsonObject, AudioObject.class);
        } else {
            audioObject = null;
        }

        // The task reads audioEngine and view widths, so it depends on the engine being opened
        // below and on the views having a size.
        MediaUtils.runOnPreDraw(waveform, new Runnable() {
            @Override
            public void run() {
                // An unreadable file leaves no engine and no duration; its dialog finishes the activity.
                if (audioEngine == null) return;
                waveWidth = waveform.getWidth();
                // Integer division: a duration of 60,000,000 over a width of 600 gives 100,000 per
                // pixel.
                msPerPixel = (audioObject.duration / (long) waveWidth);
                thumbWidth = thumbs[1].getWidth();
                // The end thumb starts flush with the right edge; it is repositioned from trimEnd
                // further down.
                thumbs[1].setX(waveWidth - thumbWidth);
                int height = waveform.getHeight();
                waveform.waveformer = new Waveformer(waveform.getContext(), audioObject.path, waveform, waveWidth, height);
                waveform.waveformer.setRange(0L, audioObject.duration);
                try {
                    waveform.waveformer.startWorkers(3, 6);
                } catch (FFExeption e) {
                    // A failed worker start leaves waveformer null, and releaseResources checks
                    // for exactly that.
                    waveform.waveformer = null;
                    e.printStackTrace();
                }

                timelineContainer.setOnTouchListener(new AudioTrimTouchListener(AudioTrimActivity.this));
                overlayCanvas = new Canvas();
                // The overlay matches the waveform's size, so a bitmap x equals a thumb x.
                overlayBitmap = Bitmap.createBitmap(waveWidth, waveform.getHeight(), Bitmap.Config.ARGB_8888);
                overlayCanvas.setBitmap(overlayBitmap);
                overlayCanvas.drawColor(Color.LTGRAY);

                // The saved trim times are converted back to pixels: the start thumb's left edge
                // comes from trimStart, and the end thumb's right edge from trimEnd.
                thumbs[0].setX((int) (audioObject.trimStart / msPerPixel));
                thumbs[1].setX((int) (audioObject.trimEnd / msPerPixel) - thumbWidth);
                drawOverlay((int) thumbs[0].getX(), (int) (thumbs[1].getX() + thumbWidth));
            }
        });

        audioEngine = new AudioTrimmer();
        try {
            audioEngine.openAudio(audioObject.path);
        } catch (FFExeption fe) {
            audioEngine = null;
            fe.printStackTrace();
            // The dialog cannot be cancelled, and the return skips the play listener, ticker and
            // labels, so its button is the only way out.
            new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle("Unsupprted Audio Format")
                    .setMessage("Audio Format is unsupported")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new AudioFinishClickListener(this))
                    .show();
            return;
        }

        Log.d("AudioTrimAct", "onCreate Duration:" + FFmpegJava.GetDuration(audioEngine.decoder.nativeReader));
        // The decoder's duration replaces whatever the JSON carried.
        audioObject.setDuration(FFmpegJava.GetDuration(audioEngine.decoder.nativeReader));
        audioEngine.trimCallback = progressListener;
        // The engine's end time starts at the saved trimEnd; after that, moveThumb keeps the
        // engine and the object in step.
        audioEngine.setEndTime(audioObject.trimEnd);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!playing) {
                    playing = true;
                    long trimStart = audioObject.trimStart;
                    // Flushing drops queued samples so playback restarts cleanly at trimStart.
                    audioEngine.audioTrack.flush();
                    if (audioEngine.decoder != null) {
                        audioEngine.decoder.seek(MediaUtils.usToSeconds(trimStart));
                    }
                    AudioReader reader = audioEngine.decoder;
                    if (reader != null) {
                        reader.process();
                    }
                    playStartMillis = System.currentTimeMillis();
                    // Each play starts a new Thread over the same PlaybackTicker instance;
                    // stopping only clears its flag.
                    new Thread(playbackTicker).start();

                    Drawable drawable = getDrawable(R.drawable.playbut_anim03);
                    playButton.setImageDrawable(drawable);
                    AnimatedVectorDrawable animatedDrawable = (AnimatedVectorDrawable) drawable;
                    animatedDrawable.start();
                } else if (playing) {
                    AudioReader reader = audioEngine.decoder;
                    if (reader != null) {
                        // Pending read messages are removed before the native stop, so no queued
                        // read runs after it.
                        reader.readTask.handler.removeCallbacksAndMessages(null);
                        FFmpegJava.Stop(reader.nativeReader);
                    }
                    playing = false;
                    stopPlayback();
                }
            }
        });
        // A single ticker instance is created here and reused by every press of play.
        playbackTicker = new PlaybackTicker(new ProgressHandler(this));

        totalTimeText.setText(MediaUtils.formatTime(audioObject.duration));
        updateTimeLabels();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.videotools_toolbarmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.videotools_topbar_complete) {
            // Resources are released before serializing, so the decoder, waveform workers and
            // ticker are stopped before the result is returned.
            releaseResources();

            Gson mapper = new Gson();
            String audio = mapper.toJson(audioObject);
            Intent intent = new Intent();
            intent.putExtra("audioObject", audio);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onDestroy() {
        Log.d("AudioTrimAct", "OnDestroy");
        releaseResources();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Gson mapper = new Gson();
        String audio = mapper.toJson(audioObject);
        // Stored under the same key that onCreate reads first.
        outState.putString("audioObject", audio);
        super.onSaveInstanceState(outState);
    }
}
