/*
 * Runnable that sets the video play button to the play-to-pause animated vector and starts the
 * animation, reaching the activity through the playback callback's activity field. It must run on
 * the UI thread, and it throws if the drawable is not an AnimatedVectorDrawable.
 */
package app.crop;

import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;

import com.dalrelio.raindrop.R;
import com.lorvalor.tools.VideoToolsActivity;

public final class PlayIconAnimTask implements Runnable {

    public final VideoToolsActivity.PlaybackCallback activityBinding;

    public PlayIconAnimTask(final VideoToolsActivity.PlaybackCallback playbackCallback) {
        activityBinding = playbackCallback;
    }

    @Override
    public void run() {
        Drawable drawable = activityBinding.activity.getDrawable(R.drawable.ic_anim_playtopause);
        activityBinding.activity.playButton.setImageDrawable(drawable);
        ((AnimatedVectorDrawable) drawable).start();
    }
}
