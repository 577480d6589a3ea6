/*
 * Dialog button listener that closes the audio trim activity whichever button is pressed, because
 * it ignores the button index and calls finish() directly.
 */
package app.crop;

import android.content.DialogInterface;

import com.lorvalor.tools.AudioTrimActivity;

public class AudioFinishClickListener implements android.content.DialogInterface.OnClickListener
{
    public final AudioTrimActivity activity;

    public AudioFinishClickListener(AudioTrimActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int i) {
        activity.finish();
    }
}
