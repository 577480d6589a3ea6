/*
 * Home screen that turns a picked media item into an edit and preview flow. A video goes through
 * createVideoObject and VideoToolsActivity (request 102); an image goes through PhotoCropTool
 * (request 103). Each returns JSON that opens PreviewActivity. The wallpaper button opens
 * SelectWallpaperActivity (request 104). A returned id of -1 sets useFixedCropRatio, so the next
 * tool launch asks for crop ratio type -1. Storage permission requests use codes 200 and 201 and
 * re-run the matching picker once granted. onCreate sets up analytics, the promo banner and
 * one-time ad initialization; onResume and onPause attach and detach the static billing listener.
 */
package com.dalrelio.raindrop;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import app.analytics.AnalyticsTracker;
import app.analytics.DebugLog;
import app.analytics.callback.BillingManager;
import app.picker.media.MediaRecord;
import app.ui.AdInitListener;
import app.ui.AdManager;
import app.ui.BillingCallback;
import app.ui.BillingListener;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.gson.Gson;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorvalor.media.objects.ImageObject;
import com.lorvalor.media.objects.VideoObject;
import com.lorvalor.mediapickeraar.activities.MediaPickerActivity;
import com.lorvalor.tools.PhotoCropTool;
import com.lorvalor.tools.VideoToolsActivity;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    public View selectVideoButton;
    /**
     * Forwarded to PreviewActivity as the isPro extra.
     */
    public boolean isPro = false;

    public BillingListener billingListener;
    /**
     * Written into each selected video's id after createVideoObject has used the MediaStore id for
     * its metadata lookup.
     */
    public static final int defaultFlag = 0;
    /**
     * Set false by the select button and true only when the wallpaper picker returns id -1. While
     * true, startVideoTools and startPhotoCrop add cropRatioType -1 to their intents.
     */
    public boolean useFixedCropRatio;
    public ImageView bannerView;
    /**
     * Filled from the picker result just before startVideoTools serializes it.
     */
    public VideoObject selectedVideo;

    public ActivityResultLauncher<Intent> mediaPickerLauncher;

    /**
     * The launcher is registered in the constructor because the Activity Result API only accepts
     * registration before the activity reaches STARTED; registering later throws
     * IllegalStateException.
     */
    public MainActivity() {
        ActivityResultContracts.StartActivityForResult contract = new ActivityResultContracts.StartActivityForResult();
        ActivityResultCallback<ActivityResult> callback = new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // Any result other than RESULT_OK, such as the user backing out of the picker, is
                // ignored.
                if(result.getResultCode() == RESULT_OK) {
                    if(result.getData().hasExtra("item")) {
                        Serializable itemExtra = result.getData().
                                getSerializableExtra("item");
                        if(itemExtra != null ) {
                            MediaRecord item = (MediaRecord) itemExtra;
                            // Kind 0 takes the video path. Any other kind is treated as an image
                            // and goes to cropping.
                            if(item.kind == 0) {
                                selectedVideo = createVideoObject(item);
                                selectedVideo.id = defaultFlag;
                                startVideoTools();
                                Log.d("MainActivity", "onActivityResult: " + item.path);
                            } else {
                                ImageObject imageObject = new ImageObject(item.id, item.path);
                                startPhotoCrop(imageObject);

                            }
                        } else {
                            Log.d("MainActivity", "onActivityResult: OBJECT IS NULL");
                        }

                    } else {
                        Log.d("MainActivity", "onActivityResult: Has not ITem");
                    }

                }
            }
        };
        // register the picker callback with the activity's result registry
        mediaPickerLauncher = registerForActivityResult(contract, callback);
    }

    /**
     * Builds a VideoObject from MediaStore metadata, with its duration in microseconds and its
     * width and height in display orientation.
     */
    public VideoObject createVideoObject(MediaRecord item){
        VideoObject object = new VideoObject(item.id, item.path);
        File file = new File(item.path);
        DebugLog.logDebug("MainActivity", "File exists" + file.exists() + " p->" + file.getAbsolutePath());
        // The metadata is read through the content URI for item.id. The file path is only logged
        // and stored in the object.
        Uri uri = ContentUris.withAppendedId(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                item.id);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(this, uri);
        // A metadata key the container lacks reads as 0 (see readMetadata).
        object.duration = readMetadata(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION);
        //ms -> us
        long duration = 1000L * object.duration;
        object.duration = duration;
        // The trim range covers the whole clip: a 5,000 ms video gives 5,000,000 and is trimmed
        // from 0 to 5,000,000.
        object.setTrimStartEnd(0L, duration);
        int width = readMetadata(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        int height = readMetadata(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        int rotation = readMetadata(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        // The retriever is released once all four keys are read; a failure to release is only
        // printed.
        try { retriever.release(); } catch (IOException e) { e.printStackTrace(); }
        object.rotation = rotation;
        Log.d("MainActivity", "createVO:" + object.toString());
        // A quarter-turn rotation swaps the stored dimensions. A 1920x1080 clip tagged 90 becomes
        // width 1080 and height 1920, while 0 or 180 keeps 1920x1080.
        if (rotation == 90 || rotation == 270) {
            object.width = height;
            object.height = width;
        } else {
            object.width = width;
            object.height = height;
        }
        return  object;
    }

    /** A numeric metadata value, or 0 when the container lacks the key (rotation 0: none). */
    static int readMetadata(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value == null ? 0 : Integer.parseInt(value);
    }

    /**
     * The crop tool gets the image as JSON from Gson.toJson, and its result returns through
     * onActivityResult with request 103.
     */
    public void startPhotoCrop(ImageObject object) {

        Intent intent = new Intent(MainActivity.this, PhotoCropTool.class);
        intent.putExtra("ImageObject", new Gson().toJson(object));
        if(useFixedCropRatio) {
            intent.putExtra("cropRatioType", -1);
        }
        startActivityForResult(intent, 103);
    }

    /**
     * Without read permission this only asks for it with code 200. onRequestPermissionsResult then
     * calls this method again, and the picker opens through mediaPickerLauncher.
     */
    public void openMediaPicker() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            Log.d("MediaPickerActivity", "Read Storage permission granted");
            Intent intent = new Intent(MainActivity.this, MediaPickerActivity.class);
            // Asks the picker for a single item, which the result callback reads as one
            // MediaRecord under "item".
            intent.putExtra("multiple", false);
            mediaPickerLauncher.launch(intent);
        } else {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
        }
    }


    /**
     * Type 0 sends the JSON as VideoObject. Any other type sends it as ImageObject.
     */
    public final void openPreviewActivity(int type, String jsonData) {
        Intent intent = new Intent(MainActivity.this, PreviewActivity.class);
        intent.putExtra("isPro", isPro);
        if(type == 0) {
            intent.putExtra("VideoObject", jsonData);
        } else {
            intent.putExtra("ImageObject", jsonData);
        }
        startActivity(intent);
    }

    /**
     * Serializes selectedVideo, so it must be set first. The edited video comes back in
     * onActivityResult under request 102.
     */
    public void startVideoTools() {
        Intent intent = new Intent(MainActivity.this, VideoToolsActivity.class);
        Gson gson = new Gson();
        intent.putExtra("VideoObject", gson.toJson(selectedVideo));
        if(useFixedCropRatio) {
            intent.putExtra("cropRatioType", -1);
        }
        startActivityForResult(intent, 102);

    }

    /**
     * Permission requests here use code 201 so the grant re-runs this method rather than the media
     * picker. The selection returns under request 104.
     */
    public final void openWallpaperPicker() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 201);

        } else {
            DebugLog.logDebug("MainActivity", "Read Storage permission granted");
            Intent intent = new Intent(MainActivity.this, SelectWallpaperActivity.class);
            startActivityForResult(intent, 104);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are dropped for every request code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Handles a code-100 result the same way as the mediaPickerLauncher callback.
                case 100:
                    Serializable itemExtra = data.getSerializableExtra("item");
                    if (itemExtra != null) {
                        MediaRecord item = (MediaRecord) itemExtra;
                        if (item.kind == 0) {
                            selectedVideo = createVideoObject(item);
                            selectedVideo.id = defaultFlag;
                            startVideoTools();
                            Log.d("MainActivity", "onActivityResult: " + item.path);
                        } else {
                            ImageObject imageObject = new ImageObject(item.id, item.path);
                            startPhotoCrop(imageObject);

                        }
                    } else {
                        Log.d("MainActivity", "onActivityResult: OBJECT IS NULL");
                    }
                    break;
                case 102:
                    String jsonStr = data.getStringExtra("VideoObject");
                    // A missing or empty JSON string means no preview is opened.
                    if(jsonStr != null && !jsonStr.isEmpty()) {
                        openPreviewActivity(0, jsonStr);
                    }
                    break;
                case 103:
                    String jsonData = data.getStringExtra("ImageObject");
                    if(jsonData != null && !jsonData.isEmpty()) {
                        openPreviewActivity(1, jsonData);
                    }
                    break;
                case 104:
                    // Only id -1 continues into the media picker with a fixed crop ratio. A
                    // missing extra reads as 0 and, like any other id, does nothing.
                    long id = data.getLongExtra("id", 0L);
                    if(id == -1L) {
                        useFixedCropRatio = true;
                        openMediaPicker();
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Created here because onResume reads billingListener and runs after onCreate.
        billingListener = new BillingListener(this);

        selectVideoButton = findViewById(R.id.select_video);

        // Analytics is enabled and its shared instance is set here; PurchaseErrorReporter reads
        // the same static fields.
        AnalyticsTracker.disabled = false;
        AnalyticsTracker.analytics = FirebaseAnalytics.getInstance(this);
        selectVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A plain selection clears any fixed-ratio flag left over from the wallpaper flow.
                useFixedCropRatio = false;
                openMediaPicker();
            }
        });

        Button wallpaperBtn = findViewById(R.id.make_wallpeper);
        wallpaperBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWallpaperPicker();

            }
        });

        //set banner
        bannerView = findViewById(R.id.lsbanner_ad);
        // The corner radius is 6% of the bitmap width: a 1000 px banner gets 60 px corners.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lseditor_banner_ad);
        Resources resources = getResources();
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(resources, bitmap);
        // rounded corners
        float cornerRadius = bitmap.getWidth() * 0.06f;
        drawable.setCornerRadius(cornerRadius);
        bannerView.setImageDrawable(drawable);
        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = MainActivity.this;
                // The store app link is tried first. If no app can handle it,
                // ActivityNotFoundException falls back to the store's web page.
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.example.videoeditor")));
                } catch (ActivityNotFoundException ex) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + "com.example.videoeditor")));
                }
            }
        });

        //set app version
        String versionName = "";
        // If the package lookup fails, the stack trace is printed and the version label gets no
        // version name.
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.versiontext)).setText(versionName);
        //initialize ads
        Log.d("AdManager", "init!");
        // Skipped when AdManager.adsInitialized is already true, so a new instance of this
        // activity does not repeat the setup.
        if (!AdManager.adsInitialized) {
            List<String> testDeviceIds = Arrays.asList("9100D062865D80D2479CA3D776703AB2",
                    "E1DB59E77A4C7AA0855539D36FFBF240",
                    "E19B23ADDD3176E2DCB33910937760C7",
                    "A13AA0B219FEB721EBFC7EC04C3E2CA9");
            ArrayList<String> deviceIds = new ArrayList<>();
            deviceIds.clear();
            if (testDeviceIds != null) {
                deviceIds.addAll(testDeviceIds);
            }
            // The test device list is applied before MobileAds.initialize, so it covers requests
            // made after initialization.
            MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setTestDeviceIds(deviceIds).build());
            AdInitListener initListener = new AdInitListener(this);
            MobileAds.initialize(this, initListener);
            // Keys 0, 1 and 2 of the shared last-shown map start at 0.
            AdManager.lastShownTimes.put(0, 0L);
            AdManager.lastShownTimes.put(1, 0L);
            AdManager.lastShownTimes.put(2, 0L);
        }
    }


    @Override
    public void onPause() {
        DebugLog.logTrace("MainActivity", "pause");
        super.onPause();
        // Clearing the static listener stops billing callbacks from reaching this activity while
        // it is paused; onResume sets it again.
        BillingManager.listener = null;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 200 reopens the media picker and 201 the wallpaper picker once the first result is
        // a grant. A denial under 201 does nothing.
        switch (requestCode) {
            case 200:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("MainActivity", "Read Storage permission granted");
                    openMediaPicker();
                } else {
                    Log.d("MainActivity", "Read Storage permission denied!");
                }
                break;
            case 201:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openWallpaperPicker();
                }

        }
    }

    @Override
    public void onResume() {
        DebugLog.logTrace("MainActivity", "resume");

        super.onResume();
        // Each resume re-registers the listener and checks ownership of remove_ads_watermark
        // again, with the result going to a BillingCallback.
        BillingListener listener = billingListener;
        BillingManager.listener = listener;
        Log.d("MainBillingListener", "checkPurchase: ");
        BillingManager.checkPurchasedItem(listener.activity, "remove_ads_watermark", new BillingCallback(listener));
    }

}
