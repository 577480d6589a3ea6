/*
 * Share-screen back button: through the fragment's host, which must be a
 * RenderActivity.ShareFragmentHost, it sets RenderActivity's result to OK with an empty Intent and
 * then goes back, so the caller receives that result.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dalrelio.raindrop.RenderActivity;

public final class BackClickListener implements View.OnClickListener {
    public final ShareFragment fragment;

    public BackClickListener(final ShareFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        RenderActivity activity = ((RenderActivity.ShareFragmentHost) fragment.host).activity;
        activity.setResult(Activity.RESULT_OK, new Intent());
        activity.onBackPressed();

    }
}
