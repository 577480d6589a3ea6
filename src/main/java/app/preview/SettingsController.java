/*
 * Binds the preview screen's controls to a SettingObj and flags the GL preview to pick up changes.
 * Effect seek bars are read once when bound and again whenever the user releases one; the value is
 * mapped into settings, settingsDirty is set and a render is requested, which PreviewSurfaceView
 * answers by pushing settings to the native renderer and hiding the progress bar shown here. Video
 * mode adds a speed slider written straight into the video object; image mode adds a duration
 * slider and a loop switch that fixes the duration at 20 seconds.
 */
package app.preview;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.dalrelio.raindrop.PreviewActivity;
import com.dalrelio.raindrop.R;
import com.lorvalor.gl.SettingObj;

import java.text.DecimalFormat;

public class SettingsController {
    public PreviewActivity activity;
    /**
     * Starts true so the first drawn frame pushes the initial settings.
     */
    public boolean settingsDirty = true;
    public SettingObj settings;
    public TextView speedText;
    public TextView durationText;
    public Switch loopSwitch;
    public Button addAudioButton;
    public PreviewSurfaceView previewView;


    public SettingsController(PreviewActivity activity, PreviewSurfaceView previewView) {
        this.activity = activity;
        this.previewView = previewView;
        settings = new SettingObj();


        bindSeekBar(R.id.bluramount_sb);
        bindSeekBar(R.id.dropletsize_sb);
        bindSeekBar(R.id.dropletbrightness_sb);
        bindSeekBar(R.id.staticdroplets_sb);
        bindSeekBar(R.id.texture_sb);

        if (activity.isVideo) {
            bindSeekBar(R.id.video_speed_seekbar);
            speedText = activity.findViewById(R.id.soeed_text);
            activity.findViewById(R.id.image_loop_cont).setVisibility(View.GONE);
            activity.findViewById(R.id.image_duration_cont).setVisibility(View.GONE);

        } else {
            activity.findViewById(R.id.video_speed_cont).setVisibility(View.GONE);
            durationText = activity.findViewById(R.id.duration_text);
            loopSwitch = activity.findViewById(R.id.loop_switch);
            loopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SeekBar durationBar = activity.findViewById(R.id.image_duration_seekbar);
                    // The slider is disabled while looping, since the fixed length overrides it.
                    durationBar.setEnabled(!isChecked);
                    if (!isChecked) {
                        // Looping off: the slider's duration applies again.
                        seekListener.onStopTrackingTouch(durationBar);
                        return;
                    }
                    // 20,000,000 in the slider's units of 1,000,000 per second, matching the
                    // label.
                    settings.duration = 5_000_000*4;
                    durationText.setText("20 sec");
                }
            });

            // applySetting has no case for this id, so binding only attaches the listener;
            // settings.duration changes when the slider is released or looping is turned off.
            bindSeekBar(R.id.image_duration_seekbar);
        }
        addAudioButton = activity.findViewById(R.id.add_audio_button);
        addAudioButton.setOnClickListener(new AddAudioClickListener(this));
        activity.findViewById(R.id.remove_audio_button).setOnClickListener(new RemoveAudioClickListener(this));
    }

    /**
     * Only touch release is acted on, so dragging doesn't push settings on every step.
     */
    public SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (seekBar.getId() == R.id.video_speed_seekbar) {
                // With progress p, p up to 50 gives p/100 + 0.5 and above 50 gives p/50, e.g. 20
                // gives 0.7 and 75 gives 1.5.
                float value = seekBar.getProgress() / 100f;
                float speed;
                if (value > 0.5f) {
                    speed = value / 0.5f;
                } else {
                    speed = value + 0.5f;
                }
                // The pattern drops the leading zero, so 0.7 shows as ".7".
                String speedLabel = new DecimalFormat("#.0").format(speed);
                speedText.setText(speedLabel);
                // Speed goes only into the video object and does not mark settings dirty.
                activity.videoObject.speed = speed;
            } else if (seekBar.getId() == R.id.image_duration_seekbar) {
                // E.g. progress 10 gives 15 seconds, stored as 15,000,000.
                settings.duration = (seekBar.getProgress() + 5) * 1_000_000;
                durationText.setText((seekBar.getProgress() + 5 + " sec"));
            } else {
                applySetting(seekBar.getId(), seekBar.getProgress());
                // The flag is set before requestRender so the frame that is drawn pushes the
                // change.
                settingsDirty = true;
                previewView.requestRender();
                activity.progressBar.setVisibility(View.VISIBLE);
            }
        }
    };


    public final void bindSeekBar(int id) {
        // Reads the bar's current position into settings before listening, so settings start from
        // the layout's initial values.
        SeekBar seekBar = activity.findViewById(id);
        applySetting(id, seekBar.getProgress());
        seekBar.setOnSeekBarChangeListener(seekListener);
    }

    public final void applySetting(int id, int progress) {
        // Ids without a case here, such as the speed and duration bars, leave settings unchanged.
        if (id == R.id.bluramount_sb) {
            Log.d("SettingManager", "bluramount:" + progress);
            settings.blur = progress;
        } else if (id == R.id.dropletsize_sb) {
            // Inverted: progress 0 gives 1.0, 10 gives 0.4 and 5 gives 0.7.
            settings.dropletSize = 0.4f + 0.6f * (1f - (progress / 10f));
        } else if (id == R.id.dropletbrightness_sb) {
            // E.g. progress 50 gives 0.2.
            settings.dropletBrightness = (progress / 100f) * 0.4f;
        } else if (id == R.id.staticdroplets_sb) {
            // Inverted: progress 0 gives 0.6, 10 gives 0.4 and 5 gives 0.5.
            settings.staticDrops = 0.4f + 0.2f * (1f - (progress / 10f));
        } else if (id == R.id.texture_sb) {
            settings.textureIntensity = progress/10f;
        }
    }
}
