/*
 * Click handler for the add-audio button that opens the audio picker once storage write permission
 * is held, or asks for that permission first.
 */
package app.preview;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorvalor.mediapickeraar.activities.AudioPickerActivity;

public final class AddAudioClickListener implements View.OnClickListener {
    public final SettingsController panel;
    @Override
    public final void onClick(View view) {
        ComponentActivity activity = this.panel.activity;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            // No picker starts in this branch, so after granting access the user has to tap again;
            // the permission result arrives under request code 200.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
        } else {
            Log.d("AudioPickerActivity", "Read Storage permission granted");
            // The picked audio comes back to the activity's result callback with request code 101.
            activity.startActivityForResult(new Intent(activity, AudioPickerActivity.class), 101);
        }
    }

    public AddAudioClickListener(SettingsController settingsController) {
        this.panel = settingsController;
    }
}
