package app.render.fragment;

import android.view.View;

import com.dalrelio.raindrop.RenderActivity;

public final class LongPressCancelListener implements View.OnLongClickListener {
    public final ProgressFragment fragment;

    @Override
    public final boolean onLongClick(View view) {
        ((RenderActivity.ProgressHost) fragment.listener).activity.renderEngine.stopRecording();
        // Consumed, so the click listener's hint does not follow the cancel.
        return true;
    }

    public LongPressCancelListener(ProgressFragment fragment) {
        this.fragment = fragment;
    }
}
