/*
 * Runnable that swaps the audio trim play button's image for an animated vector drawable and
 * starts its animation; it touches views, so it has to run on the UI thread.
 */
package app.crop;

import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.dalrelio.raindrop.R;
import com.lorvalor.tools.AudioTrimActivity;

public class AudioIconAnimTask implements Runnable
{
    public final AudioTrimActivity activity;

    public AudioIconAnimTask(final AudioTrimActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Drawable animVector = activity.getDrawable(R.drawable.playbut_anim04);
        activity.playButton.setImageDrawable(animVector);
        // The drawable is already on the button at this point; if the cast fails, the exception is
        // logged and the button keeps a static frame.
        try
        {
            ((AnimatedVectorDrawable) animVector).start();
        }
        catch (Exception ex)
        {
            Log.e("AudioTrimAct", ex.getMessage());
        }
    }
}
