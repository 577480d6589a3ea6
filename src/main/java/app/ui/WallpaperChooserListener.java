/*
 * Handles a video picked in the wallpaper picker list. A pick with id -1 is returned to the
 * calling activity. Any other pick is copied into the app's external movies folder, its name is
 * stored under "firstfile" in the "rdwallpaper" preferences, and the system live-wallpaper preview
 * for RDWallpaper opens, falling back to the generic chooser, then a vendor action, then a dialog.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import app.analytics.DebugLog;
import app.media.util.MediaUtils;
import app.picker.adapters.VideoListAdapter;
import media.picker.model.AudioItem;

import com.dalrelio.raindrop.RDWallpaper;
import com.dalrelio.raindrop.SelectWallpaperActivity;

import java.io.File;
import java.io.IOException;

public class WallpaperChooserListener implements VideoListAdapter.VideoActionListener {
    public final SelectWallpaperActivity activity;
    public WallpaperChooserListener(final SelectWallpaperActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onVideoSelected(AudioItem item, Bitmap thumbnail) {
        // An id of -1 returns it to the caller and finishes, instead of setting a
        // wallpaper.
        if(item.id==-1) {
            Intent intent = new Intent();
            // The extra always holds -1 in this branch.
            intent.putExtra("id", item.id);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
        else{
            DebugLog.log("SelectWallpaperActivity", "SetWP");
            // item.path must be non-null, since the File constructor throws on null.
            File file = new File(item.path);
            // Copies the picked video into the app's movies folder. A failed copy is logged, and
            // the steps below are skipped.
            activity.wallpaperFile = new File(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), file.getName());
            try {
                MediaUtils.copyFile(file, activity.wallpaperFile);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            // Logs whether the target exists after copying.
            DebugLog.log("SelectWallpaperActivity", "VideoExists:" + activity.wallpaperFile.exists());
            SharedPreferences.Editor editor = activity.getSharedPreferences("rdwallpaper", Context.MODE_PRIVATE).edit();
            editor.putString("firstfile", file.getName());
            // commit writes synchronously, so the stored name is in place before the preview or
            // chooser opens.
            editor.commit();
            try {
                Intent intent = new Intent();
                intent.setAction("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
                String packageName = RDWallpaper.class.getPackage().getName();
                String canonicalName = RDWallpaper.class.getCanonicalName();
                Log.d("SelectWallpaperActivity", "onSetWP: package:" + packageName + " canonical:" + canonicalName);
                // ComponentName takes the application package, so this relies on RDWallpaper's
                // Java package matching it.
                intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT",
                        new ComponentName(packageName, canonicalName));
                // Request code 105 tags the result returned to SelectWallpaperActivity; the
                // generic chooser below reuses it.
                activity.startActivityForResult(intent, 105);
            } catch (ActivityNotFoundException e) {
                try {
                    // This chooser lists all live wallpapers without preselecting RDWallpaper.
                    activity.startActivityForResult(new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER"), 105);
                } catch (ActivityNotFoundException e1) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction("com.bn.nook.CHANGE_WALLPAPER");
                        // The vendor action starts without a result callback.
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e2) {
                        new AlertDialog.Builder(activity).setTitle("Wallpaper Chooser couldn't be found!")
                                .setPositiveButton(android.R.string.ok, null).show();
                    }
                }
            }
        }

    }

    @Override
    public void onVideoLongClick(AudioItem item) {

    }
}
