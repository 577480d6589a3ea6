/*
 * Logs the start and end of an animation under the PreviewActivity tag and ignores cancel and
 * repeat; the constructor keeps no reference to the activity.
 */
package app.ui;

import android.animation.Animator;
import android.util.Log;

import com.dalrelio.raindrop.PreviewActivity;

public class LoggingAnimatorListener implements Animator.AnimatorListener {
    public LoggingAnimatorListener(PreviewActivity previewActivity) {

    }

    @Override
    public void onAnimationStart(Animator animator) {
        Log.d("PreviewActivity", "onAnimationStart: ");
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        Log.d("PreviewActivity", "onAnimationEnd: ");
    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }
}
