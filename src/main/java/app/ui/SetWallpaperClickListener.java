/*
 * Set-wallpaper button of the share screen. It finds the rendered video's file path, copies the
 * file into the app's external movies folder, stores its name under "firstfile" in the
 * "rdwallpaper" preferences, and opens the system live-wallpaper preview for RDWallpaper. When
 * that screen is missing it tries the generic live-wallpaper chooser, then a vendor wallpaper
 * action, and finally shows a dialog.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import app.analytics.AnalyticsTracker;
import app.media.util.MediaUtils;

import com.dalrelio.raindrop.RDWallpaper;
import com.dalrelio.raindrop.RenderActivity;

import java.io.File;
import java.io.IOException;

public final class SetWallpaperClickListener implements View.OnClickListener {
    public final ShareFragment fragment;

    public SetWallpaperClickListener(final ShareFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        String resPath;
        Cursor cursor = null;
        // The host must be a RenderActivity.ShareFragmentHost; after onDetach it is null, so the
        // first host.activity read throws.
        RenderActivity.ShareFragmentHost host = (RenderActivity.ShareFragmentHost) this.fragment.host;
        // From Android 10 on, the path comes from the MediaStore DATA column of resultUri; earlier
        // versions use resultPath directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RenderActivity activity = host.activity;
            try {
                String[] proj = new String[]{MediaStore.Images.Media.DATA};
                cursor = activity.getContentResolver().query(activity.resultUri, proj, null, null, null);
                // A null cursor from query throws here and is caught like any other failure,
                // leaving resPath empty.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // Only the first row is read; on an empty cursor getString throws into the catch.
                cursor.moveToFirst();
                resPath = cursor.getString(column_index);
            } catch (Exception e) {
                Log.e("RenderActivity", "getRealPathFromURI Exception : " + e.toString());
                resPath = "";
            } finally {
                // Closing in finally frees the cursor on success and on failure.
                if (cursor != null) {
                    cursor.close();
                }
            }

        } else {
            resPath = host.activity.resultPath;
        }
        RenderActivity renderActivity = host.activity;

        AnalyticsTracker.logEvent(renderActivity, "SF_SET_WP");


        // An empty resPath makes the copy fail, which is logged and ends the tap before a name is
        // stored or the chooser opens.
        File rendFile = new File(resPath);
        // The copy keeps the source name: /renders/clip.mp4 becomes clip.mp4 in the movies folder.
        // The field is set before copying, so it holds the target even if the copy fails.
        renderActivity.wallpaperFile = new File(renderActivity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), rendFile.getName());
        Log.d("RenderActivity", "getExternalFilesDir MovieS:" + renderActivity.wallpaperFile.getAbsolutePath());
            try {
                MediaUtils.copyFile(rendFile, renderActivity.wallpaperFile);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        Log.d("RenderActivity", "copyVideo: Exists?"+ renderActivity.wallpaperFile.exists());

        String firstFile = rendFile.getName();


        SharedPreferences preferences = renderActivity.getSharedPreferences("rdwallpaper", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("firstfile", firstFile);
        // commit writes synchronously, so the name is stored before any wallpaper screen opens.
        editor.commit();

        try {
            Intent intent = new Intent();
            intent.setAction("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
            String canonicalName = RDWallpaper.class.getCanonicalName();
            String packageName = RDWallpaper.class.getPackage().getName();
            Log.d("RenderActivity", "onSetWP: package:"+ packageName+" canonical:"+ canonicalName);
            // ComponentName takes the application package, so this relies on RDWallpaper's Java
            // package matching it.
            intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", new ComponentName(packageName, canonicalName));
            // Request code 105 marks this launch when its result returns to RenderActivity.
            renderActivity.startActivityForResult(intent, 105);
        } catch (ActivityNotFoundException e) {
            try {
                // The generic chooser lists all live wallpapers without preselecting this one.
                renderActivity.startActivityForResult(new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER"), 105);
            } catch (ActivityNotFoundException m) {
                try {
                    Intent intent = new Intent();
                    intent.setAction("com.bn.nook.CHANGE_WALLPAPER");
                    // This last fallback starts without a result callback.
                    renderActivity.startActivity(intent);
                } catch (ActivityNotFoundException e2) {
                    (new AlertDialog.Builder(renderActivity)).setTitle("Wallpaper Chooser couldn't be found!").setPositiveButton(android.R.string.ok, null).show();
                }
            }
        }
    }
}
