/*
 * Robolectric tests of MainActivity. setUp installs FakeMediaStore and launches the activity with
 * a launcher intent, then drains the main looper. video() inserts a MediaStore row and registers
 * the metadata the retriever reports for its Uri. openPicker and pick drive select-video through
 * the picker result and return the activity that was started next. The tests cover rotation
 * handling, an empty crop result, the permission request codes, and the banner's fallback from the
 * store link to the web page.
 */
package com.dalrelio.raindrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import app.picker.media.MediaRecord;

import com.google.gson.Gson;
import com.lorvalor.media.objects.VideoObject;
import com.lorvalor.mediapickeraar.activities.MediaPickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import testutil.FakeMediaStore;

/** The home screen's flows: select video, the tools' results, make-wallpaper, the banner. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    Application app;
    MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FakeMediaStore.install();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A video row in the host's MediaStore with what the retriever reads from it (a value of -1: no such key). */
    MediaRecord video(String path, int ms, int width, int height, int rotation) {
        ContentValues row = new ContentValues();
        row.put("_data", path);
        row.put("mime_type", "video/mp4");
        Uri uri = app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        int[][] meta = {{MediaMetadataRetriever.METADATA_KEY_DURATION, ms},
                {MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width}, {MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height},
                {MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, rotation}};
        for (int[] kv : meta) {
            // Metadata is registered against the row's content Uri, the same data source the app
            // opens.
            if (kv[1] >= 0) ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uri), kv[0], "" + kv[1]);
        }
        // The row id is the last segment of the returned Uri; for example, a Uri ending in /5
        // gives 5.
        return new MediaRecord(Long.parseLong(uri.getLastPathSegment()), 0, path);
    }

    /** Taps select-video with the read permission granted and returns the picker's request. */
    Intent openPicker() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main.findViewById(R.id.select_video).performClick();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaPickerActivity.class.getName(), picker.getComponent().getClassName());
        // The picker must be single-select; the default of true makes a missing extra fail the
        // check.
        assertFalse(picker.getBooleanExtra("multiple", true));
        return picker;
    }

    ShadowActivity.IntentForResult pick(Intent picker, MediaRecord item) {
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("item", item));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Clears the started activities, so the next openPicker call sees only its own request.
        shadowOf(main).clearNextStartedActivities();
        return started;
    }

    @Test
    public void rotatedVideoSwapsItsSizeAndAnEmptyCropResultOpensNothing() {
        // With a 90-degree rotation, a 1920x1080 stream becomes a VideoObject 1080 wide and 1920
        // high.
        VideoObject video = new Gson().fromJson(pick(openPicker(), video("/sdcard/DCIM/tall.mp4", 3000, 1920, 1080, 90))
                .intent.getStringExtra("VideoObject"), VideoObject.class);
        assertEquals(90, video.rotation);
        assertEquals(1080, video.width);
        assertEquals(1920, video.height);
        // A recorded WebM without a duration in its header still goes to the video tool.
        video = new Gson().fromJson(pick(openPicker(), video("/sdcard/DCIM/recorded.webm", -1, 640, 360, 0))
                .intent.getStringExtra("VideoObject"), VideoObject.class);
        assertEquals(640, video.width);

        // An empty ImageObject extra is ignored, and no activity starts.
        main.onActivityResult(103, Activity.RESULT_OK, new Intent().putExtra("ImageObject", ""));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void withoutPermissionTheButtonsAskForReadAndADenialChangesNothing() {
        // Without the permission, select-video requests READ_EXTERNAL_STORAGE with code 200;
        // make-wallpaper below uses 201.
        main.findViewById(R.id.select_video).performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(200, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(main).clearNextStartedActivities();
        // A denial starts nothing.
        main.onRequestPermissionsResult(200, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(main).getNextStartedActivity());

        main.findViewById(R.id.make_wallpeper).performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(201, shadowOf(main).getLastRequestedPermission().requestCode);
        // The permission is granted before the 201 result arrives, so the callback goes on to
        // SelectWallpaperActivity with request 104.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(201, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult list = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(104, list.requestCode);
        assertEquals(SelectWallpaperActivity.class.getName(), list.intent.getComponent().getClassName());
    }

    @Test
    public void bannerOpensTheStoreLinkElseTheWebPage() {
        // The first tap starts the market: link directly.
        main.findViewById(R.id.lsbanner_ad).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.videoeditor", store.getDataString());

        // No store app: only a browser answers.
        String page = "https://play.google.com/store/apps/details?id=com.example.videoeditor";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        // checkActivities(true) makes starts fail when no activity matches, so the market link
        // fails and the https page registered above is started instead.
        shadowOf(app).checkActivities(true);
        main.findViewById(R.id.lsbanner_ad).performClick();
        assertEquals(page, shadowOf(main).getNextStartedActivity().getDataString());
    }
}
