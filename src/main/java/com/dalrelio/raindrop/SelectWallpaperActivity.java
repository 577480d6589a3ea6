/*
 * Builds the wallpaper grid from MediaSearcher's results and runs a purchase check whose answer
 * goes to WallpaperBillingListener. The static onChooserResult is the single handler for the
 * live-wallpaper chooser's result and is called both from here and from RenderActivity. It reads
 * the file name kept in the rdwallpaper preferences and starts RDWallpaper with that name.
 */
package com.dalrelio.raindrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.callback.BillingManager;
import app.media.MediaSearcher;
import app.picker.adapters.VideoListAdapter;
import app.picker.media.DividerItemDecoration;
import app.ui.WallpaperBillingListener;
import app.ui.WallpaperChooserListener;
import media.picker.model.AudioItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the rendered videos (Movies/raindrop) as wallpapers; the first cell (id -1) asks
 * MainActivity for a new one, any other sets that video through WallpaperChooserListener.
 */
public class SelectWallpaperActivity extends AppCompatActivity {

    public File wallpaperFile;
    public VideoListAdapter videoAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_wallpaper);

        List<AudioItem> videoList = new ArrayList<>();
        AudioItem newItem = new AudioItem();
        // The placeholder goes first, so the found videos start at position 1 of the grid.
        newItem.id = -1;
        videoList.add(newItem);
        // This path is relative to external storage, Movies/raindrop/, the same folder startRender
        // writes to below API 29.
        videoList.addAll(MediaSearcher.searchVideos(this, Environment.DIRECTORY_MOVIES + "/raindrop/"));

        videoAdapter = new VideoListAdapter(videoList, this);
        videoAdapter.listener = new WallpaperChooserListener(this);

        RecyclerView recyclerView = findViewById(R.id.recyclerview);
        // Three cells per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.addItemDecoration(new DividerItemDecoration(this));
        recyclerView.setAdapter(videoAdapter);

        BillingManager.checkPurchasedItem(this, "remove_ads_watermark", new WallpaperBillingListener(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onChooserResult(this, requestCode, resultCode);
    }

    /**
     * Once the live-wallpaper chooser (request 105) has set RDWallpaper, the stored file goes to the
     * service too, so an engine that is already running swaps to it when it is next shown.
     */
    public static void onChooserResult(Activity activity, int requestCode, int resultCode) {
        // Any other request code, or a cancelled chooser, is ignored.
        if (requestCode == 105 && resultCode == RESULT_OK) {
            String name = activity.getSharedPreferences("rdwallpaper", Context.MODE_PRIVATE).getString("firstfile", "");
            // Both extras carry the same stored name.
            activity.startService(new Intent(activity, RDWallpaper.class).putExtra("firstfile", name).putExtra("swapfile", name));
        }
    }
}
