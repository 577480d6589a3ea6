package app.render.fragment;

import android.view.View;

import com.dalrelio.raindrop.RenderActivity;

public final class LongPressCancelListener implements View.OnLongClickListener {
    public final ProgressFragment fragment;

    @Override
    public final boolean onLongClick(View view) {
        ((RenderActivity.ProgressHost) fragment.listener).activity.renderEngine.stopRecording();
        // Returning false leaves the long press unconsumed, so the click listener may still fire
        // after the cancel.
        return false;
    }

    public LongPressCancelListener(ProgressFragment fragment) {
        this.fragment = fragment;
    }
}
