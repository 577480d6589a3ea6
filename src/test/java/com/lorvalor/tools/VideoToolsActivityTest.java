/*
 * Exercises the video trim-and-crop flow end to end under Robolectric. setUp installs
 * FakeMediaStore and builds MainActivity; pick() creates a clip, registers its metadata and frames
 * with the retriever shadow and answers MainActivity's picker to capture the Intent it sends to
 * VideoToolsActivity; open() builds the tool from that Intent and fires the surface callbacks the
 * SurfaceView shadow leaves uncalled. Calls must go setUp, pick, then open; open may be repeated
 * on the same stored Intent, and extras added to it reach the next activity. drag() and touch()
 * synthesize gestures, and idle() mixes looper idling with real sleeps for the player's and
 * waveform's threads.
 */
package com.lorvalor.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;

import app.crop.CropOverlay;
import app.picker.media.MediaRecord;

import com.dalrelio.raindrop.MainActivity;
import com.dalrelio.raindrop.PreviewActivity;
import com.dalrelio.raindrop.R;
import com.google.gson.Gson;
import com.lorvalor.media.objects.VideoObject;
import com.lorvalor.media.players.NativeVideoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import testutil.FakeMediaStore;
import testutil.Screen;
import testutil.Wav;

/**
 * Trim and crop a video: MainActivity starts VideoToolsActivity (request 102) with the "VideoObject" of a
 * picked 3 s 640x360 clip. A WAV file stands for a video with sound, any other file for a silent one.
 * The screen is 340 dp wide at mdpi, so the timeline is 300 px: 10000 us a pixel, six 50 px thumbnails.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w340dp-h600dp-mdpi")
public class VideoToolsActivityTest {

    Application app;
    MainActivity main;
    File clip;
    /**
     * Set by pick() and read by every open(); tests add extras to it before reopening.
     */
    Intent toolsIntent;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Installed before pick() inserts rows into MediaStore, which every test relies on.
        FakeMediaStore.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Makes the clip, its MediaStore row and retriever data, and picks it on MainActivity's select button. */
    void pick(boolean sound) throws Exception {
        clip = new File(app.getFilesDir(), sound ? "clip.wav" : "clip.mp4");
        if (sound) {
            // A 3 s mono tone whose envelope |sin(i·π/44100)| repeats every second and keeps the
            // amplitude between 0.2 and 0.9 of 32000, so no waveform column is silent; the 28800
            // peak fits 16 bits.
            Wav.write(clip, 1, 3, i -> (0.2 + 0.7 * Math.abs(Math.sin(i * Math.PI / 44100))) * 32000 * Math.sin(i * 0.06));
        } else {
            Files.write(clip.toPath(), new byte[4096]);
        }
        ContentValues row = new ContentValues();
        row.put("_data", clip.getPath());
        row.put("mime_type", "video/mp4");
        // The row id, the Uri's last segment, becomes the MediaRecord id below, so the tool and
        // the retriever meet on the same Uri.
        Uri uri = app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        DataSource source = DataSource.toDataSource(app, uri);
        // Retriever metadata is keyed by this Uri's DataSource: 3000 ms, 640x360, unrotated.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        // Frames at 0, 0.5, ..., 2.5 s (times in microseconds), hues 50 degrees apart, so the six
        // timeline thumbnails differ from each other.
        for (int i = 0; i < 6; i++) {
            Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.HSVToColor(new float[]{i * 50, 0.6f, 0.8f}));
            ShadowMediaMetadataRetriever.addFrame(source, i * 500000L, frame);
        }
        // An already started picker is answered as it is; only when none is pending is the select
        // button clicked.
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        if (picker == null) {
            main.findViewById(R.id.select_video).performClick();
            picker = shadowOf(main).getNextStartedActivityForResult();
        }
        MediaRecord item = new MediaRecord(Long.parseLong(uri.getLastPathSegment()), 0, clip.getPath());
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("item", item));
        // Answering the picker makes MainActivity start the tool for a result; its Intent is kept
        // for open().
        ShadowActivity.IntentForResult tools = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(102, tools.requestCode);
        toolsIntent = tools.intent;
    }

    /** Starts the tool; the host's SurfaceHolder callbacks are called on the SurfaceView it made. */
    VideoToolsActivity open() throws Exception {
        VideoToolsActivity activity = Robolectric.buildActivity(VideoToolsActivity.class, toolsIntent).setup().get();
        idle();
        View surfaceView = activity.videoViewContainer.getChildAt(0);
        // The shadow holder does not call its callbacks by itself, so surfaceCreated and
        // surfaceChanged are sent by hand, the latter with the size the activity computed.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(0, activity.surfaceWidth, activity.surfaceHeight);
        idle();
        return activity;
    }

    void idle() throws InterruptedException {
        // About 600 ms of real time in 20 ms steps, idling the main looper each time so work
        // finished on background threads and posted back gets run; the last idle catches what the
        // final sleep let through.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger on the middle of the thumb moves it to timeline pixel toX. */
    void drag(VideoToolsActivity activity, int thumb, float toX) {
        View view = activity.thumbs[thumb];
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Starts at the thumb's centre in window coordinates; toX is shifted by the timeline's
        // window x, so callers give timeline pixels. Events go to the decor view so normal
        // dispatch decides which view handles them.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        activity.timeline.getLocationInWindow(at);
        toX += at[0];
        long t = SystemClock.uptimeMillis();
        View root = activity.getWindow().getDecorView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** Waits (real time) until the player stops by itself at the end of the range. */
    void playToEnd(VideoToolsActivity activity) throws Exception {
        // Up to 100 rounds of idle(), roughly a minute of real time.
        for (int i = 0; i < 100 && activity.playing; i++) idle();
        assertFalse(activity.playing);
    }

    @Test
    public void trimCropAndCompleteOpensPreview() throws Exception {
        pick(true);
        VideoToolsActivity activity = open();
        // laid out: video fitted to the container width, overlay over it, timeline, waveform, thumbs, labels
        assertEquals(340, activity.surfaceWidth);
        // 640x360 fitted to 340 px width: 360 * 340 / 640 = 191.25, kept as 191.
        assertEquals(191, activity.surfaceHeight);
        assertEquals(340f, activity.uvsTracker.width, 0f);
        // Thumbnails arrive asynchronously, so this waits for all six.
        for (int i = 0; i < 50 && activity.timeline.getChildCount() < 6; i++) idle();
        assertEquals(6, activity.timeline.getChildCount());
        assertEquals(0f, activity.thumbs[0].getX(), 0f);
        // The end thumb's x equals the end position, 300 px for the full 3 s.
        assertEquals(300f, activity.thumbs[1].getX(), 0f);
        assertEquals("00:03.00", activity.totalTimeText.getText().toString());
        assertEquals("00:00.00", activity.startTimeText.getText().toString());
        for (int i = 0; i < 100 && activity.waveformer.drawThread != null; i++) idle();
        Bitmap wave = activity.waveformer.bitmaps[0];
        // Every one of the 300 columns in row 15 of the first tile is drawn, which holds because
        // the envelope never drops below 0.2.
        for (int x = 0; x < 300; x++) assertNotEquals("waveform column " + x, 0, wave.getPixel(x, 15));

        activity.cropRatioButton.performClick();
        // Each ratio picked in the popup sets the label; after the second pick the popup is
        // closed.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.ratio_219port).performClick();
        assertEquals("9.0:21.0", activity.cropRatioText.getText().toString());
        activity.cropRatioButton.performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.ratio_1).performClick();
        assertFalse(popup.isShowing());
        assertEquals("1.0:1.0", activity.cropRatioText.getText().toString());

        // 200 px at 10000 us a pixel gives 2,000,000.
        drag(activity, 1, 200);
        assertEquals(2000000, activity.trimEnd);
        assertEquals("00:02.00", activity.endTimeText.getText().toString());
        assertEquals("00:02.00", activity.trimmedTimeText.getText().toString());
        // the shade covers the timeline past the end thumb
        assertEquals(150, Color.alpha(activity.shadowBitmap.getPixel(250, 25)));
        assertEquals(0, Color.alpha(activity.shadowBitmap.getPixel(150, 25)));

        // play runs to the new end: the player stops there and the sound ends there too
        idle();
        int[] bytes = new int[1];
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> bytes[0] += data.length);
        activity.playButton.performClick();
        playToEnd(activity);
        assertEquals(2000000, activity.videoPlayer.getCurrentPosition());
        // Exactly 2 s sent as 44100 frames a second of 4 bytes each (stereo 16-bit): 352,800
        // bytes, matching the stop at 2,000,000.
        assertEquals(2 * 44100 * 4, bytes[0]);
        // the bar follows the player every 100 ms (10 dp right of the timeline's x)
        assertTrue(activity.playBar.getX() > 110 && activity.playBar.getX() <= 210);
        assertTrue(activity.currentTimeText.getText().toString().matches("00:0[12]\\.\\d\\d"));
        // Advances the looper clock a second so delayed UI work runs before the screenshot.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Screen.save(activity, "videotools");

        shadowOf(activity).clickMenuItem(R.id.videotools_topbar_complete);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String json = shadowOf(activity).getResultIntent().getStringExtra("VideoObject");
        VideoObject result = new Gson().fromJson(json, VideoObject.class);
        assertEquals(0, result.trimStart);
        assertEquals(2000000, result.trimEnd);
        // A 1:1 crop on the 340 x 191 surface is 191 px square and centred: left (340 - 191) / 2 =
        // 74.5, right 74.5 + 191 = 265.5, as fractions of 340. Corners go top-left, bottom-left,
        // bottom-right, top-right.
        float l = 74.5f / 340, r = 265.5f / 340;
        assertArrayEquals(new float[]{l, 0, l, 1, r, 1, r, 0}, result.uvs, 1e-4f);
        // Finishing can follow the result only after more looper work, so this polls.
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) idle();
        assertTrue(activity.isFinishing());

        shadowOf(main).clearNextStartedActivities();
        // Fed the tool's result, MainActivity starts PreviewActivity with the same JSON unchanged.
        shadowOf(main).receiveResult(toolsIntent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        Intent preview = shadowOf(main).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(json, preview.getStringExtra("VideoObject"));
    }

    @Test
    public void silentVideoForTheWallpaperGetsDeviceRatioAndPlaysPauses() throws Exception {
        // the wallpaper list's "new" entry (id -1) makes MainActivity send cropRatioType -1
        main.findViewById(R.id.make_wallpeper).performClick();
        Intent list = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra("id", -1L));
        pick(false);
        assertEquals(-1, toolsIntent.getIntExtra("cropRatioType", 0));
        VideoToolsActivity activity = open();
        assertEquals("Device", activity.cropRatioText.getText().toString());
        CropOverlay overlay = activity.uvsTracker;
        // The device ratio is screen width over height, 340 / 600 at mdpi; on the 191 px tall
        // surface the full-height crop is about 108.2 px wide.
        assertEquals(340f / 600, overlay.fixedRatio, 1e-4f);
        assertEquals(340f / 600 * 191, overlay.cropPoints[3].x - overlay.cropPoints[0].x, 0.01f);
        // no sound: no waveform, no audio, a 50 dp timeline
        assertNull(activity.audioTrack);
        assertNull(activity.audioTrimmer);
        assertNull(activity.waveformer);
        // 50 dp is 50 px at mdpi.
        assertEquals(50, activity.timelineContainer.getHeight());

        activity.playButton.performClick();
        // The real-time sleep lets the player advance before idling.
        Thread.sleep(300);
        idle();
        assertTrue(activity.playing);
        activity.playButton.performClick();
        assertFalse(activity.playing);
        // Pausing freezes the position: nonzero now and unchanged after another 300 ms.
        long paused = activity.videoPlayer.getCurrentPosition();
        assertTrue(paused > 0);
        Thread.sleep(300);
        assertEquals(paused, activity.videoPlayer.getCurrentPosition());

        activity.playButton.performClick();
        playToEnd(activity);
        // With the range untrimmed, playback stops at the clip's 3,000,000 us end.
        assertEquals(3000000, activity.videoPlayer.getCurrentPosition());
        assertTrue(activity.playBar.getX() > 160 && activity.playBar.getX() <= 310);
        Screen.save(activity, "videotools-silent");

        // each prepare closes the descriptor it opens
        NativeVideoPlayer player = new NativeVideoPlayer(app, new NativeVideoPlayer.PlayerCallbacks());
        // Counts this process's open descriptors in /proc/self/fd, so it needs a Linux host; after
        // 20 prepares fewer than 10 extra may remain, leaving room for descriptors opened
        // elsewhere meanwhile.
        int fds = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) player.prepare(activity.videoObject);
        assertTrue(new File("/proc/self/fd").list().length < fds + 10);
        player.release();
    }

    @Test
    public void thumbsStayInOrderAndMaxTrimCapsTheLength() throws Exception {
        pick(false);
        VideoToolsActivity activity = open();
        // Dragged past the timeline, the end thumb clamps at 300 px.
        drag(activity, 1, 400);
        assertEquals(300f, activity.thumbs[1].getX(), 0f);
        drag(activity, 1, 200);
        // The start thumb stops on the end thumb at 200; here the two may coincide, with no
        // minimum gap.
        drag(activity, 0, 250);
        assertEquals(200f, activity.thumbs[0].getX(), 0f);
        assertEquals(2000000, activity.trimStart);
        // stacked thumbs: a press lands on the end thumb, and a move left takes the start thumb
        drag(activity, 1, 100);
        assertEquals(100f, activity.thumbs[0].getX(), 0f);
        assertEquals(200f, activity.thumbs[1].getX(), 0f);
        // The end thumb stops on the start thumb at 100.
        drag(activity, 1, 50);
        assertEquals(100f, activity.thumbs[1].getX(), 0f);
        drag(activity, 0, -50);
        assertEquals(0f, activity.thumbs[0].getX(), 0f);
        assertEquals(0, activity.trimStart);
        // 100 px is 1,000,000 us, so 1 s is kept, starting at 0.
        assertEquals(1000000, activity.trimEnd);
        assertEquals("00:00.00", activity.startTimeText.getText().toString());
        assertEquals("00:01.00", activity.trimmedTimeText.getText().toString());

        // maxTrim is in microseconds, capping the range at 1 s, 100 px; the next open() reads it
        // and starts the end thumb at the cap.
        toolsIntent.putExtra("maxTrim", 1000000L);
        activity = open();
        assertEquals("1 sec", activity.maxText.getText().toString());
        assertEquals(100f, activity.thumbs[1].getX(), 0f);
        drag(activity, 1, 250);
        assertEquals(100f, activity.thumbs[1].getX(), 0f);
        assertEquals(1000000, activity.trimEnd);
        drag(activity, 1, 70);
        // 70 px gives 700,000, which becomes the last length.
        assertEquals(700000, activity.trimEnd);
        // the start thumb carries the end thumb at the last length
        drag(activity, 0, 60);
        // The start moved to 60 carries the end to 60 + 70 = 130 px: trims 600,000 and 1,300,000.
        assertEquals(130f, activity.thumbs[1].getX(), 0f);
        assertEquals(600000, activity.trimStart);
        assertEquals(1300000, activity.trimEnd);
        assertEquals("00:01.30", activity.endTimeText.getText().toString());
        // and play stops at the carried end
        idle();
        activity.playButton.performClick();
        playToEnd(activity);
        assertEquals(1300000, activity.videoPlayer.getCurrentPosition());
        // turned (recreated): the cap and the last length stay
        Bundle state = new Bundle();
        // State saved from the live activity and passed to setup(state) checks that the cap and
        // currentTrim, the last 70 px length, are restored.
        activity.onSaveInstanceState(state);
        activity = Robolectric.buildActivity(VideoToolsActivity.class, toolsIntent).setup(state).get();
        assertEquals("1 sec", activity.maxText.getText().toString());
        assertEquals(700000, activity.currentTrim);
    }

    @Test
    public void missingFileBackAndArrowLeaveNoResult() throws Exception {
        pick(false);
        assertTrue(clip.delete());
        // The clip was deleted after pick(), so building the tool shows an error dialog; its
        // positive button finishes without a result.
        VideoToolsActivity activity = Robolectric.buildActivity(VideoToolsActivity.class, toolsIntent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Back closes the dialog, then Back again leaves the screen
        activity = Robolectric.buildActivity(VideoToolsActivity.class, toolsIntent).setup().get();
        ShadowDialog.getLatestDialog().cancel();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // pick() writes the clip again so the remaining opens find it.
        pick(false);
        activity = open();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Back releases the player and leaves RESULT_CANCELED.
        assertNull(activity.videoPlayer);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        activity = open();
        // The top bar's image buttons, the back arrow among them, are found by type rather than by
        // id.
        for (int i = 0; i < activity.topBar.getChildCount(); i++) {
            if (activity.topBar.getChildAt(i) instanceof ImageButton) activity.topBar.getChildAt(i).performClick();
        }
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());
        shadowOf(main).clearNextStartedActivities();
        // A cancelled result makes MainActivity start nothing.
        shadowOf(main).receiveResult(toolsIntent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void cropOverlayKeepsItsRatioAndTenPixelMinimum() {
        ImageView view = new ImageView(app);
        CropOverlay overlay = new CropOverlay(view);
        // A 400 x 300 image with ratio 2 gives a full-width 400 x 200 crop centred vertically: top
        // 50 / 300 ≈ 0.1667, bottom 250 / 300 ≈ 0.8333, corners in the same order as the video
        // uvs. A negative ratio gives the whole image.
        overlay.setImageSize(400, 300);
        overlay.setAspectRatio(2f);
        assertArrayEquals(new float[]{0, 0.1667f, 0, 0.8333f, 1, 0.8333f, 1, 0.1667f}, overlay.getRelativeCorners(), 1e-4f);
        overlay.setAspectRatio(-2f);
        assertArrayEquals(new float[]{0, 0, 0, 1, 1, 1, 1, 0}, overlay.getRelativeCorners(), 1e-4f);
        // a 1:1 crop is 300 x 300; its top-left corner dragged past the other corner stops at 10 x 10
        overlay.setAspectRatio(1f);
        // The 300 x 300 crop spans x 50 to 350, so (55, 5) is near its top-left corner and the
        // move goes beyond the bottom-right one at (350, 300).
        touch(view, MotionEvent.ACTION_DOWN, 55, 5);
        touch(view, MotionEvent.ACTION_MOVE, 390, 290);
        assertEquals(10f, overlay.cropPoints[3].x - overlay.cropPoints[0].x, 0.01f);
        assertEquals(10f, overlay.cropPoints[1].y - overlay.cropPoints[0].y, 0.01f);
        // free: the left side alone, dragged past the right side, keeps 10 px and the full height
        overlay.setAspectRatio(-3f);
        // After resizing, the crop covers the whole image (the height check expects 300), so (5,
        // 150) is the middle of its left side.
        overlay.setImageSize(400, 300);
        touch(view, MotionEvent.ACTION_DOWN, 5, 150);
        touch(view, MotionEvent.ACTION_MOVE, 399, 150);
        // The left edge stops 10 px short of the right edge at 400.
        assertEquals(390f, overlay.cropPoints[0].x, 0.01f);
        assertEquals(300f, overlay.cropPoints[1].y - overlay.cropPoints[0].y, 0.01f);
    }

    void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }
}
