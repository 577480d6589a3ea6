/*
 * Opens the aspect-ratio chooser popup for the photo crop screen, wired to the screen's ratio
 * listener. It places the popup directly above the ratio button, with a transparent background and
 * a slide-from-bottom animation style.
 */
package app.crop;

import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;

import app.ui.output.ratio.RatioSelectorPopup;
import com.dalrelio.raindrop.R;
import com.lorvalor.tools.PhotoCropTool;

public final class CropRatioClickListener implements View.OnClickListener
{
    public final PhotoCropTool cropTool;

    public CropRatioClickListener(final PhotoCropTool activity) {
        cropTool = activity;
    }

    @Override
    public void onClick(final View view) {
        Log.d("PhotoCropTool", "showRatioPopup: ");
        PopupWindow popup = new RatioSelectorPopup(cropTool, cropTool.ratioListener);
        // Focusable lets the popup take key input such as back while it is open.
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(cropTool, android.R.color.transparent)));
        popup.setAnimationStyle(R.style.AppTheme_PopupAnimBottom);
        // Measure the content so the popup can be placed right above the anchor
        popup.getContentView().measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int popupHeight = popup.getContentView().getMeasuredHeight();
        int[] location = new int[2];
        cropTool.ratioButton.getLocationOnScreen(location);
        Log.d("PhotoCropTool", "showRatioPopup() called x:" + location[0] + " y:" + location[1] + " h:" + popupHeight);
        // With Gravity.TOP, the y offset counts from the top of the window, so the button's screen
        // y minus the popup height puts the popup's bottom edge at the button's top. For example,
        // a button at y 1500 with a 400 px popup gives y 1100.
        popup.showAtLocation(cropTool.ratioButton, Gravity.TOP, 0, location[1] - popupHeight);
    }
}
