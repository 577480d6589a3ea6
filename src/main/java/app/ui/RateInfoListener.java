package app.ui;

import android.util.Log;

import com.google.android.play.core.review.ReviewInfo;
import com.dalrelio.raindrop.RenderActivity;

public final class RateInfoListener implements c.c.b.e.a.h.a_2 {
    public final RenderActivity activity;

    public RateInfoListener(final RenderActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void a(c.c.b.e.a.h.p info) {
        RenderActivity renderActivity = this.activity;
        if (info.e()) {
            renderActivity.reviewInfo=((ReviewInfo) info.d());
            Log.d("RenderActivity", "initRatePopup: info success");

        } else {
            Log.d("RenderActivity", "initRatePopup: info error");
        }
    }
}
