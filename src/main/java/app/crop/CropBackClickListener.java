/*
 * Click listener that hands a view click on the photo crop screen to its back handling, the same
 * as the system back key.
 */
package app.crop;

import android.view.View;

import com.lorvalor.tools.PhotoCropTool;

public final class CropBackClickListener implements View.OnClickListener
{
    public final PhotoCropTool cropTool;

    public CropBackClickListener(final PhotoCropTool activity) {
        cropTool = activity;
    }

    @Override
    public void onClick(final View view) {
        cropTool.onBackPressed();
    }
}
