/*
 * Click listener bound to a fragment, and a click only checks that the fragment's host is a
 * non-null RenderActivity.OutputHost, throwing otherwise.
 */
package app.ui.output;

import android.view.View;

import com.dalrelio.raindrop.RenderActivity;

import java.util.Objects;

public class WatchAdClickListener implements View.OnClickListener {

    public final OutputSettingsFragment host;

    public WatchAdClickListener(OutputSettingsFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        Objects.requireNonNull((RenderActivity.OutputHost) host.host);
    }
}
