/*
 * Click listener that hands a view click to the audio trim activity's back handling, so an
 * on-screen back button acts like the system back key.
 */
package app.crop;

import android.view.View;

import com.lorvalor.tools.AudioTrimActivity;

public class AudioBackClickListener implements View.OnClickListener
{
    public final AudioTrimActivity activity;

    public AudioBackClickListener(final AudioTrimActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        activity.onBackPressed();
    }
}
