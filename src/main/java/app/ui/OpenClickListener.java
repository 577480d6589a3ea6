/*
 * Click listener that hands each click to a new VideoViewClickListener for the same ShareFragment,
 * so both buttons open the video the same way.
 */
package app.ui;

import android.view.View;

public final class OpenClickListener implements View.OnClickListener {
    public final ShareFragment fragment;

    public OpenClickListener(final ShareFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Opens the rendered video the same way a tap on the thumbnail does.
     */
    @Override
    public final void onClick(View v) {
        new VideoViewClickListener(fragment).onClick(v);
    }
}
