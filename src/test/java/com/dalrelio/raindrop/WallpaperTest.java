/*
 * Drives the live-wallpaper flow end to end: MainActivity's make-wallpaper tap opens
 * SelectWallpaperActivity, a tapped saved video is copied into app-specific Movies storage, and
 * the live-wallpaper chooser is started. RDWallpaper's engine is then driven by hand through
 * surface and visibility callbacks to check what its player loads. Shared state links the steps:
 * the "rdwallpaper" preferences' firstfile entry and the copied files read back by the engine.
 * Other tests cover the list's new-entry cell, the share screen's make-wallpaper and a swap to a
 * running wallpaper.
 */
package com.dalrelio.raindrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.analytics.callback.BillingManager;
import app.picker.media.MediaRecord;
import app.ui.AdManager;

import com.google.android.exoplayer2.ExoPlayer;
import com.lorvalor.mediapickeraar.activities.MediaPickerActivity;
import com.lorvalor.tools.VideoToolsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import testutil.FakeMediaStore;
import testutil.Screen;

/** Live wallpaper: the saved list, choosing one, the share screen's make-wallpaper, and RDWallpaper's engine. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
    Application app;
    /**
     * Set by openList to the intent MainActivity started, so a test can hand the list's result
     * back to MainActivity with receiveResult.
     */
    Intent listRequest;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Resets the static fields in AdManager and BillingManager, which outlive a single test in
        // the same JVM, and installs FakeMediaStore before any activity queries the media store.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        FakeMediaStore.install();
        AdManager.adsInitialized = false;
        AdManager.interstitialPreview = AdManager.interstitialRender = AdManager.interstitialWallpaper = null;
        BillingManager.billingClient = null;
    }

    /** A rendered video in Movies/raindrop, as the render screen leaves it, with its first frame. */
    Uri savedVideo(String name) throws Exception {
        // The file's body is "video " plus its name, which the copy checks later compare byte for
        // byte; the duration of 65000 ms is what the list shows as 00:01:05.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "raindrop");
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), ("video " + name).getBytes());
        ContentValues row = new ContentValues();
        row.put("_data", file.getPath());
        row.put("title", name);
        row.put("mime_type", "video/mp4");
        row.put("duration", 65000);
        row.put("relative_path", "Movies/raindrop/");
        Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(40, 90, 160));
        // The frame is keyed by the file's path at time 0, so a thumbnail lookup on that path gets
        // this 64x36 bitmap.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(file.getPath()), 0, frame);
        return app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
    }

    MainActivity home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** MainActivity's make-wallpaper tap, then the list it opens (request 104). */
    SelectWallpaperActivity openList(MainActivity main) {
        main.findViewById(R.id.make_wallpeper).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Request code 104 must reach SelectWallpaperActivity, and the intent is kept for the
        // result round trip.
        assertEquals(104, started.requestCode);
        assertEquals(SelectWallpaperActivity.class.getName(), started.intent.getComponent().getClassName());
        listRequest = started.intent;
        SelectWallpaperActivity list = Robolectric.buildActivity(SelectWallpaperActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /**
     * Sends a down and an up 50 ms apart at (5, 5) inside the view, so the cell's touch handling
     * sees a full gesture rather than a performClick.
     */
    static void tap(View cell) {
        long now = SystemClock.uptimeMillis();
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /**
     * The chooser must be started with request code 105 and must name RDWallpaper in this package
     * as the live wallpaper component.
     */
    void assertChooser(ShadowActivity.IntentForResult chooser) {
        assertEquals(105, chooser.requestCode);
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", chooser.intent.getAction());
        assertEquals(new ComponentName(app.getPackageName(), RDWallpaper.class.getName()),
                chooser.intent.getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT"));
    }

    static String playing(ExoPlayer player) {
        // Requires a current media item; returns only the path of the URI the player was given.
        return player.getCurrentMediaItem().localConfiguration.uri.getPath();
    }

    @Test
    public void savedVideoBecomesTheLiveWallpaper() throws Exception {
        savedVideo("raindrop_1.mp4");
        SelectWallpaperActivity list = openList(home());
        RecyclerView grid = list.findViewById(R.id.recyclerview);
        // Two entries: the new-entry cell at position 0 and the one saved video at position 1.
        assertEquals(2, grid.getAdapter().getItemCount());
        View cell = grid.getChildAt(1);
        // The thumbnail arrives asynchronously, so this polls up to 100 times at 50 ms, about 5
        // seconds, idling the looper each time to deliver the result.
        for (int i = 0; i < 100 && cell.findViewById(R.id.thumbnail).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, cell.findViewById(R.id.thumbnail).getVisibility());
        // 65000 ms is 65 s, that is 1 minute 5 seconds, shown as 00:01:05.
        assertEquals("00:01:05", ((TextView) cell.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.plut_but).getVisibility());
        Screen.save(list, "wallpaper_list");

        // Tapping a saved video copies it under the same name into the app's Movies directory,
        // records it as wallpaperFile and firstfile, then starts the chooser.
        tap(cell);
        File copy = new File(list.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "raindrop_1.mp4");
        assertEquals("video raindrop_1.mp4", new String(Files.readAllBytes(copy.toPath())));
        assertEquals(copy, list.wallpaperFile);
        assertEquals("raindrop_1.mp4", app.getSharedPreferences("rdwallpaper", 0).getString("firstfile", null));
        assertChooser(shadowOf(list).getNextStartedActivityForResult());

        // The host (the wallpaper manager) creates the service and its engine, then shows it.
        RDWallpaper service = Robolectric.setupService(RDWallpaper.class);
        // The cast to PlayerEngine gives access to exoPlayer and currentFile.
        RDWallpaper.PlayerEngine engine = (RDWallpaper.PlayerEngine) service.onCreateEngine();
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        ExoPlayer player = engine.exoPlayer;
        // The engine plays the copy named by the firstfile preference, muted, looping all and set
        // to play.
        assertEquals(copy.getPath(), playing(player));
        assertEquals(0f, player.getVolume(), 0f);
        assertEquals(ExoPlayer.REPEAT_MODE_ALL, player.getRepeatMode());
        assertTrue(player.getPlayWhenReady());
        // Visibility only toggles playWhenReady; the player and its media item stay.
        engine.onVisibilityChanged(false);
        assertFalse(player.getPlayWhenReady());
        engine.onVisibilityChanged(true);
        assertTrue(player.getPlayWhenReady());
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        // Destroying the surface releases the player and clears the field, so a new one is built
        // on the next surface.
        assertNull(engine.exoPlayer);

        // A file set while the surface is gone plays once the next surface is created.
        service.onStartCommand(new Intent(app, RDWallpaper.class).putExtra("firstfile", "b.mp4").putExtra("swapfile", "b.mp4"), 0, 1);
        engine.onVisibilityChanged(true);
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        assertEquals(new File(copy.getParent(), "b.mp4").getPath(), playing(engine.exoPlayer));
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
    }

    @Test
    public void newEntryReturnsMinusOneAndHomeReopensThePickerWithTheDeviceRatio() throws Exception {
        MainActivity main = home();
        SelectWallpaperActivity list = openList(main);
        // Cell 0 is the new-entry cell: tapping it finishes the list with RESULT_OK and an id of
        // -1 instead of starting the chooser.
        tap(((RecyclerView) list.findViewById(R.id.recyclerview)).getChildAt(0));
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(-1L, shadowOf(list).getResultIntent().getLongExtra("id", 0));

        // Feeding that result to MainActivity makes it open MediaPickerActivity.
        shadowOf(main).receiveResult(listRequest, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaPickerActivity.class.getName(), picker.intent.getComponent().getClassName());

        Uri video = savedVideo("clip.mp4");
        // Duration, width, height and rotation are all registered as "0" for the picked URI, so
        // MainActivity's metadata reads on it get values.
        for (int key : new int[]{MediaMetadataRetriever.METADATA_KEY_DURATION, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION}) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(main, video), key, "0");
        }
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("item",
                new MediaRecord(Long.parseLong(video.getLastPathSegment()), 0, "/sdcard/Movies/raindrop/clip.mp4")));
        Intent tools = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(VideoToolsActivity.class.getName(), tools.getComponent().getClassName());
        // The video tools screen must get -1 as its crop ratio type.
        assertEquals(-1, tools.getIntExtra("cropRatioType", 0));
    }

    @Test
    public void shareScreenMakeWallpaperCopiesTheRenderAndFallsBackToTheDialog() throws Exception {
        Uri rendered = savedVideo("raindrop_2.mp4");
        // The activity starts with "complete" set and the rendered URI as output, so its share
        // fragment with the make-wallpaper button is shown.
        RenderActivity render = Robolectric.buildActivity(RenderActivity.class, new Intent(app, RenderActivity.class)
                .putExtra("complete", true).putExtra("output", rendered.toString())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View makeWallpaper = render.shareFragment.getView().findViewById(R.id.make_wallpeper);

        // The share screen does the same as the list: copy, firstfile preference and chooser with
        // request code 105.
        makeWallpaper.performClick();
        File copy = new File(render.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "raindrop_2.mp4");
        assertEquals("video raindrop_2.mp4", new String(Files.readAllBytes(copy.toPath())));
        assertEquals("raindrop_2.mp4", app.getSharedPreferences("rdwallpaper", 0).getString("firstfile", null));
        assertChooser(shadowOf(render).getNextStartedActivityForResult());

        // No live-wallpaper chooser on the device at all: the dialog says so.
        shadowOf(app).checkActivities(true);
        makeWallpaper.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Wallpaper Chooser couldn't be found!", shadowOf(dialog).getTitle().toString());
    }

    /** A wallpaper already running (a.mp4) gets the video picked next in the list once the chooser confirms it. */
    @Test
    public void secondVideoSetFromTheListReachesTheRunningWallpaper() throws Exception {
        File movies = app.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // a.mp4 is the running wallpaper and c.mp4 a stray file; both must be gone after the swap.
        for (String name : new String[]{"a.mp4", "c.mp4"}) {
            Files.write(new File(movies, name).toPath(), name.getBytes());
        }
        app.getSharedPreferences("rdwallpaper", 0).edit().putString("firstfile", "a.mp4").commit();
        RDWallpaper service = Robolectric.setupService(RDWallpaper.class);
        RDWallpaper.PlayerEngine engine = (RDWallpaper.PlayerEngine) service.onCreateEngine();
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        ExoPlayer player = engine.exoPlayer;
        assertEquals(new File(movies, "a.mp4").getPath(), playing(player));

        savedVideo("b.mp4");
        SelectWallpaperActivity list = openList(home());
        tap(((RecyclerView) list.findViewById(R.id.recyclerview)).getChildAt(1));
        ShadowActivity.IntentForResult chooser = shadowOf(list).getNextStartedActivityForResult();
        assertChooser(chooser);
        // Confirming the chooser makes the list send a command to RDWallpaper, recorded rather
        // than run.
        shadowOf(list).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals(RDWallpaper.class.getName(), command.getComponent().getClassName());
        // Robolectric does not deliver started services by itself, so the recorded command goes to
        // the running service here.
        service.onStartCommand(command, 0, 1);
        // The command alone does not swap; the new file is loaded on the next visibility change.
        assertEquals(new File(movies, "a.mp4").getPath(), playing(player));
        engine.onVisibilityChanged(true);
        assertEquals(new File(movies, "b.mp4").getPath(), playing(player));
        assertTrue(player.getPlayWhenReady());
        // After the swap only the new file remains in the app's Movies directory.
        assertTrue(new File(movies, "b.mp4").exists());
        assertFalse(new File(movies, "a.mp4").exists());
        assertFalse(new File(movies, "c.mp4").exists());

        // The swap is done once: the next change only pauses.
        engine.onVisibilityChanged(false);
        // currentFile now holds b.mp4, so a later visibility change does not swap again.
        assertEquals("b.mp4", engine.currentFile);
        assertFalse(player.getPlayWhenReady());
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
    }
}
