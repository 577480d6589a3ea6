/*
 * Drives AudioTrimActivity under Robolectric with native graphics: each test writes a WAV into the
 * app's files directory, start() wraps it in an AudioObject passed as JSON and builds the
 * activity, and the tests then act through touch events, clicks and menu items. Waveform drawing
 * and playback run off the main thread, so waitFor polls in real time and then idles the paused
 * main looper to run what those threads posted back. Trim expectations are computed from waveWidth
 * and msPerPixel read from the activity, so they follow the layout rather than fixed pixel counts.
 */
package com.lorvalor.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import app.media.util.MediaUtils;

import com.dalrelio.raindrop.R;
import com.google.gson.Gson;
import com.lorvalor.media.objects.AudioObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import testutil.Screen;
import testutil.Wav;

/** Job 6: trimming a music file on its waveform, playing the range, returning the trim. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioTrimActivityTest {

    /** A 2 s, 44100 Hz mono 16-bit WAV of a 440 Hz tone: amplitude 0.25 for 1 s, then 0.75. */
    static File writeTone(String name) throws IOException {
        // The sample function gets the frame index, so at 44100 Hz the test i < 44100 picks the
        // first second; amplitudes are fractions of 32767, the 16-bit maximum.
        return Wav.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), name), 1, 2,
                i -> Wav.tone(i < 44100 ? 0.25 * 32767 : 0.75 * 32767, i));
    }

    /**
     * Trims are in microseconds, since the byte check below turns them into 44.1 kHz frames with
     * 441 / 10000, so 0 to 2_000_000 selects the whole file. The object travels as Gson JSON under
     * "audioObject", the key the result also comes back under.
     */
    static AudioTrimActivity start(File file) {
        AudioObject audio = new AudioObject(file.getPath());
        audio.setTrimStartEnd(0, 2_000_000);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioTrimActivity.class)
                .putExtra("audioObject", new Gson().toJson(audio));
        AudioTrimActivity activity = Robolectric.buildActivity(AudioTrimActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Runs the main looper, frames included. */
    static void idle() {
        // idleFor moves the paused looper's clock forward 100 ms, so delayed tasks coming due in
        // that window run too, not only those due now.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    /**
     * Polls in real time, 20 ms at a time for up to 10 s, because the awaited work runs on other
     * threads that the looper clock does not drive; the final idle runs whatever they posted to
     * the main thread.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(done.getAsBoolean());
        idle();
    }

    /** Waits until the waveform's workers and draw thread are done and their tiles are shown. */
    static void waitForWaveform(AudioTrimActivity activity) throws InterruptedException {
        // A null drawThread is taken as the sign that drawing has finished.
        waitFor(() -> activity.waveform.waveformer.drawThread == null);
    }

    /**
     * DOWN at from, MOVE and UP at to, all at y = 20 and sent straight to timelineContainer, so x
     * is in its coordinates; where the DOWN lands decides which thumb moves.
     */
    static void drag(AudioTrimActivity activity, float from, float to) {
        float[] xs = {from, to, to};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), actions[i], xs[i], 20, 0);
            activity.timelineContainer.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * Order is total, start, trimmed length, end, separated by single spaces.
     */
    static String labels(AudioTrimActivity activity) {
        StringBuilder text = new StringBuilder();
        for (TextView view : new TextView[]{activity.totalTimeText, activity.startTimeText,
                activity.trimmedTimeText, activity.endTimeText}) {
            text.append(view.getText()).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void trimmedRangePlaysAndComesBack() throws Exception {
        AudioTrimActivity activity = start(writeTone("tone.wav"));
        waitForWaveform(activity);
        assertEquals("00:02.00 00:00.00 00:02.00 00:02.00", labels(activity));

        int width = activity.waveWidth;
        long perPixel = activity.msPerPixel;
        // The first drag grabs the start thumb at the left edge, the second the end thumb at the
        // right edge. Expectations use integer division: with a width of 802 the start is 200 *
        // perPixel, not 200.5.
        drag(activity, 0, width / 4f);
        drag(activity, width, width * 3 / 4f);
        assertEquals(width / 4 * perPixel, activity.audioObject.trimStart);
        assertEquals(width * 3 / 4 * perPixel, activity.audioObject.trimEnd);
        assertEquals(width / 4f, activity.thumbs[0].getX(), 0);
        // The end thumb's right edge sits on the end position, so its x is one thumb width to the
        // left.
        assertEquals(width * 3 / 4f - activity.thumbWidth, activity.thumbs[1].getX(), 0);
        assertEquals("00:02.00 " + String.join(" ",
                MediaUtils.formatTime(activity.audioObject.trimStart),
                MediaUtils.formatTime(activity.audioObject.trimEnd - activity.audioObject.trimStart),
                MediaUtils.formatTime(activity.audioObject.trimEnd)), labels(activity));

        Screen.save(activity, "audio_trim");

        // Play sends the trimmed range, and only it, to the AudioTrack (stereo 16-bit), then stops.
        AtomicLong bytes = new AtomicLong();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> bytes.addAndGet(data.length));
        activity.playButton.performClick();
        waitFor(() -> !activity.playing);
        // For example a 1,000,000 range is 44100 frames; each stereo 16-bit frame is 4 bytes, and
        // the 45-frame tolerance is about 1 ms of sound.
        long frames = (activity.audioObject.trimEnd - activity.audioObject.trimStart) * 441 / 10_000;
        assertEquals(frames * 4, bytes.get(), 4 * 45);
        assertEquals(R.drawable.playbut_anim04, shadowOf(activity.playButton.getDrawable()).getCreatedFromResId());

        shadowOf(activity).clickMenuItem(R.id.videotools_topbar_complete);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        AudioObject result = new Gson().fromJson(shadowOf(activity).getResultIntent().getStringExtra("audioObject"),
                AudioObject.class);
        assertEquals(width / 4 * perPixel, result.trimStart);
        assertEquals(width * 3 / 4 * perPixel, result.trimEnd);
        // The result keeps the original duration and path and carries only the new trims.
        assertEquals(2_000_000, result.duration);
        assertEquals(activity.audioObject.path, result.path);
    }

    @Test
    public void shortClipMovesTheBarWhilePlaying() throws Exception {
        // 0.2 s: less than a millisecond of sound a waveform pixel
        AudioTrimActivity activity = start(Wav.write(new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "short.wav"), 1, 0.2, i -> Wav.tone(8000, i)));
        // Playback of 0.2 s ends quickly; the extra sleep and idle let the last bar position
        // posted during playback run before the check.
        activity.playButton.performClick();
        waitFor(() -> !activity.playing);
        Thread.sleep(100);
        idle();
        assertTrue(activity.playBar.getX() > 0);
    }

    /** The vertical extent of the waveform's stroke at column x, in pixels. */
    static int extent(Bitmap waveform, int x) {
        // The colour in row 0 counts as background, so this relies on the stroke never reaching
        // the top row.
        int background = waveform.getPixel(x, 0), drawn = 0;
        for (int y = 0; y < waveform.getHeight(); y++) {
            if (waveform.getPixel(x, y) != background) drawn++;
        }
        return drawn;
    }

    @Test
    public void waveformShowsTheTonesPeaks() throws Exception {
        AudioTrimActivity activity = start(writeTone("tone.wav"));
        waitForWaveform(activity);
        WaveformView view = activity.waveform;
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        int height = view.getHeight();
        // Each column's line spans peak * height around the centre (plus the 2 px stroke's caps).
        for (int x : new int[]{2, view.getWidth() / 4, view.getWidth() / 2 - 3}) {
            assertEquals(0.25 * height + 2, extent(drawn, x), 3);
        }
        for (int x : new int[]{view.getWidth() / 2 + 3, view.getWidth() * 3 / 4, view.getWidth() - 3}) {
            assertEquals(0.75 * height + 2, extent(drawn, x), 3);
        }
    }

    @Test
    public void thumbsStayInsideTheWaveformAndApart() throws Exception {
        AudioTrimActivity activity = start(writeTone("tone.wav"));
        int width = activity.waveWidth, thumb = activity.thumbWidth;
        long perPixel = activity.msPerPixel;
        // Dragging past either edge clamps: the start to 0, the end to width * perPixel with its
        // thumb flush against the right edge.
        drag(activity, 0, -40);
        assertEquals(0, activity.audioObject.trimStart);
        drag(activity, width, width + 40);
        assertEquals(width * perPixel, activity.audioObject.trimEnd);
        assertEquals(width - thumb, activity.thumbs[1].getX(), 0);

        drag(activity, 0, width / 2f);
        drag(activity, width, 0);
        // With the start at width / 2, the end dragged fully left stops a thumb width plus 2 px
        // right of it; width 800 and thumb 20 give pixel 422.
        assertEquals((width / 2 + thumb + 2) * perPixel, activity.audioObject.trimEnd);
        // The gap is already at its minimum, so pulling the start thumb right leaves it and
        // trimStart unchanged.
        drag(activity, width / 2f, width);
        assertEquals(width / 2f, activity.thumbs[0].getX(), 0);
        assertEquals(width / 2 * perPixel, activity.audioObject.trimStart);
    }

    @Test
    public void unreadableFileShowsTheDialogAndFinishes() throws Exception {
        // Sixteen bytes that no decoder reads as audio; the test expects an alert whose positive
        // button finishes the activity.
        File broken = new File(RuntimeEnvironment.getApplication().getFilesDir(), "broken.mp3");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
        }
        AudioTrimActivity activity = start(broken);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
