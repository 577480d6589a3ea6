/*
 * Drives the media pickers under Robolectric with native graphics against a fake store of two
 * videos and two images split between a Camera and a Download folder. makeMedia seeds the files,
 * the rows and the shadow retriever data. The helpers then open or recreate activities, wait in
 * real time for thumbnails loaded on worker threads, and send touches through the window while
 * advancing the looper clock by fixed steps, so taps, long presses and drags are told apart. The
 * tests cover single picks handed on by MainActivity, per-tab folder filtering, long-press
 * preview, multiple mode with its reorderable strip and the strip's drag thread, cancelling, and
 * the single-purpose video and image pickers.
 */
package com.lorvalor.mediapickeraar.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrelio.raindrop.MainActivity;
import com.dalrelio.raindrop.R;
import com.google.gson.Gson;
import com.lorvalor.media.objects.ImageObject;
import com.lorvalor.media.objects.VideoObject;
import com.lorvalor.mediapickeraar.views.SelectedVideoList;
import com.lorvalor.tools.PhotoCropTool;
import com.lorvalor.tools.VideoToolsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import app.picker.media.MediaRecord;
import testutil.FakeMediaStore;
import testutil.Screen;

/** Picks a video or a photo: MediaPickerActivity from MainActivity, and the single-purpose pickers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaPickerActivityTest {

    // Newest first (date_modified): videoB (Download), videoA (Camera); imageB (Download), imageA (Camera).
    long videoA, videoB, imageA, imageB;
    /**
     * Folders under the external files directory; tests rebuild expected paths from them.
     */
    File camera, download;

    @Before
    public void makeMedia() throws IOException {
        FakeMediaStore.install();
        // Granted up front so the pickers load straight away instead of asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File root = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        camera = new File(root, "Camera");
        download = new File(root, "Download");
        // The date_modified values order each grid newest first: videoB (20) before videoA (10),
        // and imageB (40) before imageA (30), so in an unfiltered grid cell 0 is the Download item
        // and cell 1 the Camera one.
        videoA = addVideo(new File(camera, "a.mp4"), Color.RED, 4000, 10);
        videoB = addVideo(new File(download, "b.mp4"), Color.GREEN, 65000, 20);
        imageA = addImage(new File(camera, "p.png"), Color.BLUE, 64, 48, 30);
        imageB = addImage(new File(download, "q.png"), Color.YELLOW, 48, 64, 40);
        // Robolectric's native graphics fill their JNI class table on first use of a file descriptor: fill
        // it here, before the loader threads decode at once (their race can abort the JVM, "Class not found").
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(new File(camera, "p.png")));
    }

    static Bitmap solid(int color, int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /**
     * Mutates the given values by adding the path, the file name as title, the mime type and
     * date_modified, and returns the row id parsed from the inserted URI's last segment.
     */
    static long insert(Uri table, File file, String mime, long modified, ContentValues values) {
        values.put("_data", file.getPath());
        values.put("title", file.getName());
        values.put("mime_type", mime);
        values.put("date_modified", modified);
        return Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(table, values).getLastPathSegment());
    }

    long addVideo(File file, int color, int durationMs, long modified) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file only needs to exist; the frames and metadata the pickers read come from the
            // shadow retriever below.
            out.write(new byte[64]);
        }
        ContentValues v = new ContentValues();
        v.put("resolution", "160x120");
        v.put("duration", durationMs);
        long id = insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file, "video/mp4", modified, v);
        // The preview frame is registered by file path at time 0, while the metadata below is
        // keyed by the row's content URI.
        ShadowMediaMetadataRetriever.addFrame(file.getPath(), 0, solid(color, 160, 120));
        DataSource uri = DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/" + id));
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
        // A rotation of 90 swaps the reported 160x120 size, which is why the VideoObject handed to
        // the tools screen has width 120.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        return id;
    }

    long addImage(File file, int color, int w, int h, long modified) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The PNG really has the given size, matching the width and height columns, so the
            // strip label for imageA reads 64x48.
            solid(color, w, h).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues v = new ContentValues();
        v.put("width", w);
        v.put("height", h);
        return insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file, "image/png", modified, v);
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // visible() attaches and lays out the window, which the touch helpers need for real sizes
        // and window coordinates.
        T activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Opens the activity and recreates it once, as turning the device does. */
    static <T extends Activity> T turned(Class<T> type, Intent intent) {
        // recreate() destroys and rebuilds the activity before it is shown, so the test meets the
        // instance restored from saved state.
        T activity = Robolectric.buildActivity(type, intent).setup().recreate().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Idles until every cell of the grid shows its loaded thumbnail (loaded on worker threads). */
    static RecyclerView thumbnailsLoaded(RecyclerView grid, int count) throws InterruptedException {
        // A real-time deadline, because the thumbnails load on worker threads that the looper
        // clock does not drive; idle only runs what they post back.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            int shown = 0;
            for (int i = 0; i < grid.getChildCount(); i++) {
                ImageView thumb = grid.getChildAt(i).findViewById(
                        grid.getChildAt(i).findViewById(R.id.thumbnail) != null ? R.id.thumbnail : R.id.mp_thumbnail);
                if (thumb.getDrawable() != null && thumb.getVisibility() == View.VISIBLE) shown++;
            }
            // Returns only when exactly count cells are laid out and every one shows a visible
            // drawable; otherwise it polls every 20 ms and fails after 10 s, reporting how many
            // were loaded.
            if (grid.getChildCount() == count && shown == count) return grid;
            assertTrue("thumbnails not loaded: " + shown + "/" + grid.getChildCount(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** A finger put down on the view's centre, through the window: {x, y, downTime}. */
    static float[] down(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The down time is kept in the third slot so every later event of the same gesture reports
        // the same down time, as a real gesture does.
        float[] finger = {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, SystemClock.uptimeMillis()};
        finger(view, finger, MotionEvent.ACTION_DOWN);
        return finger;
    }

    static void finger(View view, float[] finger, int action) {
        // Dispatched at the root view so the event goes through normal hit testing and parent
        // interception, as a real touch would.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain((long) finger[2], SystemClock.uptimeMillis(), action,
                finger[0], finger[1], 0));
        // Advancing the looper clock 20 ms after every event gives the gesture a timeline: a tap
        // ends 20 ms after its down, long before a long press would fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Moves the finger by dx in four steps, then lifts it. */
    static void dragAndLift(View view, float[] finger, float dx) {
        for (int i = 0; i < 4; i++) {
            // With dx of -200, each of the four moves shifts the finger by -50, giving the pager
            // or strip intermediate moves to follow.
            finger[0] += dx / 4;
            finger(view, finger, MotionEvent.ACTION_MOVE);
        }
        finger(view, finger, MotionEvent.ACTION_UP);
    }

    static void tap(View view) {
        finger(view, down(view), MotionEvent.ACTION_UP);
    }

    static void hold() {
        // One second of looper time lets the view's long-press callback run while the finger stays
        // down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /** The host's frames for 1.5 s: what scrolls by animation (the pager) gets there. */
    static void frames(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Each 500 ms step is followed by a draw, because animated scrolling advances its position
        // during draw passes; three steps make 1.5 s.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            root.draw(new Canvas(screen));
        }
    }

    static RecyclerView grid(MediaPickerActivity picker, int tab) {
        // Tab 0 is the video panel; any other value gives the image panel.
        return (tab == 0 ? picker.videoPanel : picker.imagePanel).recyclerView;
    }

    static Spinner spinner(Activity activity) {
        // The folder spinner is the action view of a toolbar menu item, so it is found through the
        // options menu rather than the view tree.
        return (Spinner) shadowOf(activity).getOptionsMenu().findItem(R.id.mp_toolbar_folderspinner).getActionView();
    }

    static int thumbnailColor(ImageView thumbnail) {
        // Any pixel serves, because every frame and PNG here is filled with one solid colour.
        return ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(0, 0);
    }

    static MediaRecord returnedItem(Activity picker) {
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // A single pick comes back as one MediaRecord under "item"; multiple mode uses "result"
        // instead.
        return (MediaRecord) shadowOf(picker).getResultIntent().getSerializableExtra("item");
    }

    @Test
    public void selectVideoPicksAVideoThenAPhoto() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.select_video).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // With a default of true, this check passes only if MainActivity sets the extra to false
        // itself.
        assertFalse(pick.getBooleanExtra("multiple", true));
        MediaPickerActivity picker = open(MediaPickerActivity.class, pick);

        // Cell 1 is the older videoA, whose frame is red.
        View cell = thumbnailsLoaded(grid(picker, 0), 2).getChildAt(1);
        assertEquals(Color.RED, thumbnailColor(cell.findViewById(R.id.thumbnail)));
        tap(cell);
        MediaRecord video = returnedItem(picker);
        assertEquals(videoA, video.id);
        assertEquals(0, video.kind);
        assertEquals(new File(camera, "a.mp4").getPath(), video.path);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Intent tools = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(VideoToolsActivity.class.getName(), tools.getComponent().getClassName());
        VideoObject vo = new Gson().fromJson(tools.getStringExtra("VideoObject"), VideoObject.class);
        assertEquals(video.path, vo.path);
        // The 4000 ms duration shows up as 4000000, a thousand times the millisecond value, in the
        // trim end.
        assertEquals(4000000L, vo.trimEnd);
        assertEquals(120, vo.width);

        main.findViewById(R.id.select_video).performClick();
        pick = shadowOf(main).getNextStartedActivityForResult().intent;
        picker = open(MediaPickerActivity.class, pick);
        // Tapping the tab only starts the pager's scroll; frames lets the animation finish before
        // the page is checked.
        picker.tabLayout.getTabAt(1).view.performClick();
        frames(picker);
        assertEquals(1, picker.viewPager.getCurrentItem());
        // Cell 0 of the image grid is the newer imageB, yellow and from Download.
        cell = thumbnailsLoaded(grid(picker, 1), 2).getChildAt(0);
        assertEquals(Color.YELLOW, thumbnailColor(cell.findViewById(R.id.mp_thumbnail)));
        tap(cell);
        MediaRecord photo = returnedItem(picker);
        assertEquals(imageB, photo.id);
        assertEquals(1, photo.kind);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PhotoCropTool.class.getName(), crop.getComponent().getClassName());
        ImageObject io = new Gson().fromJson(crop.getStringExtra("ImageObject"), ImageObject.class);
        assertEquals(photo.path, io.path);
        // The crop screen gets the image's row id as dataId alongside the path.
        assertEquals(imageB, io.dataId);
    }

    static List<String> entries(Spinner spinner) {
        List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) names.add((String) spinner.getItemAtPosition(i));
        return names;
    }

    @Test
    public void folderSpinnerNarrowsEachTabAndKeepsItsChoice() throws Exception {
        MediaPickerActivity picker = open(MediaPickerActivity.class, new Intent().putExtra("multiple", false));
        thumbnailsLoaded(grid(picker, 0), 2);
        Spinner spinner = spinner(picker);
        String all = picker.getString(R.string.all);
        assertEquals(3, spinner.getCount());
        // Checked with containsAll, so only the count and the presence of "all", Camera and
        // Download are fixed, not their order.
        assertTrue(entries(spinner).containsAll(List.of(all, "Camera", "Download")));
        spinner.setSelection(entries(spinner).indexOf("Camera"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, grid(picker, 0).getAdapter().getItemCount());
        // Camera holds only a.mp4, so the filtered video list is videoA alone.
        assertEquals(videoA, picker.videoAdapter.items.get(0).id);

        float[] finger = down(picker.viewPager);
        // A leftward swipe of 200 px on the pager moves to the image page, which also selects the
        // matching tab.
        dragAndLift(picker.viewPager, finger, -200);
        frames(picker);
        assertEquals(1, picker.viewPager.getCurrentItem());
        assertEquals(1, picker.tabLayout.getSelectedTabPosition());
        // Each tab keeps its own folder choice: the image tab shows "all" even though the video
        // tab chose Camera.
        assertEquals(all, spinner.getSelectedItem());
        assertEquals(2, thumbnailsLoaded(grid(picker, 1), 2).getAdapter().getItemCount());
        spinner.setSelection(entries(spinner).indexOf("Download"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, grid(picker, 1).getAdapter().getItemCount());
        assertEquals(imageB, picker.imageAdapter.items.get(0).id);

        picker.tabLayout.getTabAt(0).view.performClick();
        frames(picker);
        assertEquals(0, picker.viewPager.getCurrentItem());
        // Going back to the video tab restores Camera in the spinner along with the narrowed
        // one-item list.
        assertEquals("Camera", spinner.getSelectedItem());
        assertEquals(1, grid(picker, 0).getAdapter().getItemCount());
    }

    @Test
    public void holdOnAVideoPreviewsItUntilTheFingerLifts() throws Exception {
        // Turned once: the panels the pager gets back show their videos.
        MediaPickerActivity picker = turned(MediaPickerActivity.class, new Intent().putExtra("multiple", false));
        // Cell 0 is videoB, so the preview shows b.mp4 with the resolution and mime type from its
        // row.
        View cell = thumbnailsLoaded(grid(picker, 0), 2).getChildAt(0);
        float[] finger = down(cell);
        hold();
        assertTrue(picker.previewDialog.isShowing());
        assertEquals(new File(download, "b.mp4").getPath(),
                ((TextView) picker.previewDialog.findViewById(R.id.mp_videopv_text)).getText().toString());
        assertEquals("160x120", ((TextView) picker.previewDialog.findViewById(R.id.mp_videopv_resolution)).getText().toString());
        assertEquals("video/mp4", ((TextView) picker.previewDialog.findViewById(R.id.mp_videopv_mime)).getText().toString());
        Screen.save(picker.previewDialog.getWindow().getDecorView(), "picker-preview");
        // Lifting the finger after the long press closes the preview without picking, so the
        // picker stays open.
        finger(cell, finger, MotionEvent.ACTION_UP);
        assertFalse(picker.previewDialog.isShowing());
        assertFalse(picker.isFinishing());

        // A short tap on the same cell then picks it.
        tap(cell);
        assertEquals(videoB, returnedItem(picker).id);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void multipleModeReturnsTheStripInItsOrderAfterDeleteAndDrag() throws Exception {
        MediaPickerActivity picker = open(MediaPickerActivity.class, new Intent().putExtra("multiple", true));
        RecyclerView videos = thumbnailsLoaded(grid(picker, 0), 2);
        // Selection order here is videoB, videoA, then imageA (cell 1 of the image grid), giving a
        // three-item strip.
        tap(videos.getChildAt(0));
        tap(videos.getChildAt(1));
        picker.tabLayout.getTabAt(1).view.performClick();
        frames(picker);
        tap(thumbnailsLoaded(grid(picker, 1), 2).getChildAt(1));
        SelectedVideoList strip = picker.selectedList;
        assertFalse(picker.isFinishing());
        assertEquals(3, strip.container.getChildCount());
        // videoB's 65000 ms is 65 s, shown as 00:01:05; the image item shows its size instead.
        assertEquals("00:01:05", ((TextView) strip.items.get(0).itemView.findViewById(R.id.title)).getText().toString());
        assertEquals("64x48", ((TextView) strip.items.get(2).itemView.findViewById(R.id.title)).getText().toString());
        frames(picker);
        Screen.save(picker, "picker");

        // Deleting the middle item, videoA, leaves videoB followed by imageA.
        strip.items.get(1).itemView.findViewById(R.id.item_delete).performClick();
        frames(picker);
        assertEquals(2, strip.container.getChildCount());
        View last = strip.items.get(1).itemView;
        float[] finger = down(last);
        hold();
        // After a long press picks up imageA, dragging it left by 0.6 of an item width carries it
        // past videoB, so the order becomes imageA, videoB.
        dragAndLift(last, finger, -strip.itemWidth * 0.6f);
        frames(picker);

        picker.findViewById(R.id.videopicker_completeButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        List<MediaRecord> result = (List<MediaRecord>) shadowOf(picker).getResultIntent().getSerializableExtra("result");
        assertEquals(2, result.size());
        assertEquals(imageA, result.get(0).id);
        assertEquals(1, result.get(0).kind);
        assertEquals(videoB, result.get(1).id);
        assertEquals(0, result.get(1).kind);
    }

    /** Idles the host while the strip's drag thread runs for the given real time. */
    static void dragFor(long ms) throws InterruptedException {
        // Sleeps in real time between idles, so the strip's drag thread can run and whatever it
        // posts to the main thread gets executed.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void stripDragEndsOnCancelAndScrollsOnTheUiThread() throws Exception {
        MediaPickerActivity picker = open(MediaPickerActivity.class, new Intent().putExtra("multiple", true));
        RecyclerView videos = thumbnailsLoaded(grid(picker, 0), 2);
        tap(videos.getChildAt(0));
        tap(videos.getChildAt(1));
        // Tapping videoB a second time adds another entry, so the strip holds three items.
        tap(videos.getChildAt(0));
        frames(picker);
        SelectedVideoList strip = picker.selectedList;
        SelectedVideoList.SelectedItem middle = strip.items.get(1);
        float[] finger = down(middle.itemView);
        hold();
        // The held item is taken out of items while it is being dragged.
        assertEquals(2, strip.items.size());
        finger(middle.itemView, finger, MotionEvent.ACTION_CANCEL);
        // A cancel puts the picked-up item back at its old index, unlocks sliding, and lets the
        // drag thread stop within the next 200 ms.
        assertEquals(3, strip.items.size());
        assertEquals(middle, strip.items.get(1));
        assertFalse(strip.scrollView.lockSlide);
        dragFor(200);
        assertFalse(strip.dragTask.running);

        strip.scrollView.scrollTo(0, 0);
        Thread[] scrolledOn = new Thread[1];
        strip.scrollView.setOnScrollChangeListener((v, x, y, oldX, oldY) -> scrolledOn[0] = Thread.currentThread());
        View first = strip.items.get(0).itemView;
        finger = down(first);
        hold();
        // Putting the finger 5 px inside the strip's right edge is what makes the drag thread
        // scroll the strip.
        finger[0] = strip.getWidth() - 5;
        finger(first, finger, MotionEvent.ACTION_MOVE);
        dragFor(300);
        assertTrue(strip.scrollView.getScrollX() > 0);
        // The listener records the thread each scroll ran on, and that must be the main thread
        // even though the drag loop runs elsewhere.
        assertEquals(Looper.getMainLooper().getThread(), scrolledOn[0]);
        finger(first, finger, MotionEvent.ACTION_UP);
        dragFor(200);
        // A new pickup that has not moved yet doesn't scroll by the last drag's finger.
        strip.scrollView.scrollTo(0, 0);
        finger = down(strip.items.get(0).itemView);
        hold();
        dragFor(300);
        // No move has been sent for this pickup, so the edge position from the earlier drag must
        // not carry over into a scroll.
        assertEquals(0, strip.scrollView.getScrollX());
        finger(strip.items.get(0).itemView, finger, MotionEvent.ACTION_UP);
    }

    @Test
    public void emptyStripAndUpCancel() {
        MediaPickerActivity empty = open(MediaPickerActivity.class, new Intent().putExtra("multiple", true));
        // Completing with nothing selected cancels instead of returning an empty list.
        empty.findViewById(R.id.videopicker_completeButton).performClick();
        assertTrue(empty.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
        for (Class<? extends Activity> type : List.of(MediaPickerActivity.class, VideoPickerActivity.class,
                ImagePickerActivity.class)) {
            Activity picker = open(type, new Intent());
            // The toolbar's up button cancels every picker type, even one opened without extras.
            shadowOf(picker).clickMenuItem(android.R.id.home);
            assertTrue(picker.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        }
    }

    @Test
    public void videoAndImagePickersReturnTheirExtras() throws Exception {
        VideoPickerActivity videoPicker = open(VideoPickerActivity.class, new Intent().putExtra("multiple", false));
        thumbnailsLoaded(videoPicker.recyclerView, 2);
        frames(videoPicker);
        Screen.save(videoPicker, "video-picker");
        // Cell 1 of the video picker is the older videoA.
        tap(videoPicker.recyclerView.getChildAt(1));
        MediaRecord video = returnedItem(videoPicker);
        assertEquals(videoA, video.id);
        assertEquals(0, video.kind);

        // Turned once: the recreated picker keeps one grid, fed by its adapter.
        ImagePickerActivity imagePicker = turned(ImagePickerActivity.class, new Intent());
        // After the recreate exactly one fragment must exist, so the restored grid has not been
        // added a second time.
        assertEquals(1, imagePicker.getSupportFragmentManager().getFragments().size());
        thumbnailsLoaded(imagePicker.gridFragment.recyclerView, 2);
        frames(imagePicker);
        Screen.save(imagePicker, "image-picker");
        tap(imagePicker.gridFragment.recyclerView.getChildAt(1));
        assertEquals(Activity.RESULT_OK, shadowOf(imagePicker).getResultCode());
        Intent data = shadowOf(imagePicker).getResultIntent();
        assertEquals(new File(camera, "p.png").getPath(), data.getStringExtra("path"));
        // The image picker returns plain extras rather than a MediaRecord; cell 1 is imageA, with
        // its 64x48 size.
        assertEquals(imageA, data.getLongExtra("id", -1));
        assertEquals(64, data.getIntExtra("width", 0));
        assertEquals(48, data.getIntExtra("height", 0));
    }
}
