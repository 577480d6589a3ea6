/*
 * Clicking the close control only asks the preview activity to show its exit dialog.
 */
package app.ui;

import android.view.View;

import com.dalrelio.raindrop.PreviewActivity;

public class PreviewCloseClickListener implements View.OnClickListener {
    public final PreviewActivity activity;

    public PreviewCloseClickListener(PreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.showExitDialog();
    }
}
