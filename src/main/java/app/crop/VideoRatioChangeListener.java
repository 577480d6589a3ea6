/*
 * Applies a ratio chosen in the ratio popup to the video crop overlay and updates the ratio label.
 * A positive x is a width:height pair. Zero or negative x works as a code: below -2.99 means
 * "None", below -1.99 means "Original" and below -0.99 means the device's real screen ratio.
 */
package app.crop;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.WindowManager;

import app.ui.output.ratio.RatioSelectorPopup;
import com.lorvalor.tools.VideoToolsActivity;

public final class VideoRatioChangeListener implements RatioSelectorPopup.RatioListener
{
    public final VideoToolsActivity activity;

    public VideoRatioChangeListener(final VideoToolsActivity videoToolsActivity) {
        activity = videoToolsActivity;
    }

    @Override
    public void onRatioSelected(final float x, final float y) {
        // Used only by the positive and "None" branches; for "None" it is just x over y, for
        // example -3 / 1 = -3.
        float ratio = x / y;
        if (x > 0) {
            // Floats are concatenated, so 16 and 9 show as "16.0:9.0", and the overlay gets
            // 1.777….
            activity.cropRatioText.setText(x + ":" + y);
            activity.uvsTracker.setAspectRatio(ratio);
        }
        else
        {
            // The thresholds sit just above whole numbers, so -3, -2 and -1 each reach their own
            // branch even with float error. An x in (-0.99, 0] matches no branch and leaves both
            // the label and the overlay unchanged.
            if (x < -2.99)
            {
                activity.cropRatioText.setText("None");
                activity.uvsTracker.setAspectRatio(ratio);
            }
            else if (x < -1.99)
            {
                activity.cropRatioText.setText("Original");
                // The overlay receives -2 itself rather than a computed width/height ratio.
                activity.uvsTracker.setAspectRatio(-2f);
            }
            else if (x < -0.99)
            {
                activity.cropRatioText.setText("Device");
                Point realSize = new Point();
                ((WindowManager)activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay().getRealSize(realSize);
                // getRealSize includes the system bars, so a 1080 by 2400 display gives a ratio of
                // 0.45.
                float devW = realSize.x;
                float devH = realSize.y;
                Log.d("VideoToolsActivity", "devW: " + devW + " devH" + devH);
                activity.uvsTracker.setAspectRatio(devW / devH);
            }
        }
    }
}
