/*
 * Makes the toolbar's navigation arrow behave exactly like the back key by calling the activity's
 * onBackPressed.
 */
package app.ui;

import android.view.View;

import com.dalrelio.raindrop.RenderActivity;

public class ToolbarBackClickListener implements View.OnClickListener {
    public final RenderActivity activity;

    public ToolbarBackClickListener(RenderActivity activity) {
        this.activity = activity;
    }

    /**
     * Routes the click through onBackPressed, the same path the back key takes.
     */
    @Override
    public void onClick(View view) {
        activity.onBackPressed();
    }
}
