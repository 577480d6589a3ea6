/*
 * Dialog click listener that runs the PreviewActivity's confirmHandler.onConfirm for any button,
 * since which is not checked.
 */
package app.ui;

import android.content.DialogInterface;

import com.dalrelio.raindrop.PreviewActivity;

public final class PreviewClickListener implements DialogInterface.OnClickListener {
    public final PreviewActivity activity;

    public PreviewClickListener(final PreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which){
        this.activity.confirmHandler.onConfirm();
    }
}
