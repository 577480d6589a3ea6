/*
 * Opens the ratio chooser popup for the video tools screen, wired to the activity's ratio
 * listener. The popup uses a transparent background and a top-left animation style.
 */
package app.crop;

import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;

import app.ui.output.ratio.RatioSelectorPopup;
import com.dalrelio.raindrop.R;
import com.lorvalor.tools.VideoToolsActivity;

public final class VideoRatioClickListener implements View.OnClickListener {

    public final VideoToolsActivity activity;

    public VideoRatioClickListener(final VideoToolsActivity videoToolsActivity) {
        activity = videoToolsActivity;
    }

    @Override
    public void onClick(final View view) {
        Log.d("VideoToolsActivity", "showRatioPopup: ");
        PopupWindow popup = new RatioSelectorPopup(activity, activity.ratioListener);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, android.R.color.transparent)));
        popup.setAnimationStyle(R.style.AppTheme_PopupWindowAnimTopLeft);
        // showAsDropDown puts the popup's top-left corner at the anchor's bottom-left corner; here
        // it is shifted 100 px to the right with no vertical offset.
        popup.showAsDropDown(activity.cropRatioButton, 100, 0);
    }
}
