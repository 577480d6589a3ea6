/*
 * Receives the result of the review-info request for RenderActivity: on success the ReviewInfo is
 * stored in the activity's reviewInfo field; on failure only a log line is written and the field
 * is left unchanged.
 */
package app.ui;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.dalrelio.raindrop.RenderActivity;

public final class RateInfoListener implements OnCompleteListener<ReviewInfo> {
    public final RenderActivity activity;

    public RateInfoListener(final RenderActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onComplete(Task<ReviewInfo> info) {
        RenderActivity renderActivity = this.activity;
        if (info.isSuccessful()) {
            // getResult is read only after isSuccessful, since it throws on a failed task.
            renderActivity.reviewInfo=info.getResult();
            Log.d("RenderActivity", "initRatePopup: info success");

        } else {
            Log.d("RenderActivity", "initRatePopup: info error");
        }
    }
}
