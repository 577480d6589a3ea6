/*
 * Click handler for the remove-audio button: it clears audioPath in the shared settings and swaps
 * the panel back, showing the add-audio container and hiding the row that displays the chosen
 * path.
 */
package app.preview;

import android.view.View;

import com.dalrelio.raindrop.R;

public final class RemoveAudioClickListener implements View.OnClickListener {
    public final SettingsController panel;
    @Override
    public final void onClick(View view) {
        SettingsController settingsController = this.panel;
        settingsController.activity.findViewById(R.id.audio_button_cont).setVisibility(View.VISIBLE);
        settingsController.settings.audioPath = "";
        settingsController.activity.findViewById(R.id.audio_path_cont).setVisibility(View.GONE);
    }

    public RemoveAudioClickListener(SettingsController settingsController) {
        this.panel = settingsController;
    }
}
