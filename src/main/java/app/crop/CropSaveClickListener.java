/*
 * Save action for the photo crop screen. It copies the overlay's current corners into the image
 * object, serialises that object to JSON with Gson, returns it as the "ImageObject" extra with
 * RESULT_OK, and closes the screen.
 */
package app.crop;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.gson.Gson;
import com.lorvalor.tools.PhotoCropTool;

public final class CropSaveClickListener implements View.OnClickListener {

    public final PhotoCropTool cropTool;

    public CropSaveClickListener(final PhotoCropTool photoCropTool) {
        cropTool = photoCropTool;
    }

    @Override
    public void onClick(final View v) {
        // This has to come before serialising, or the JSON would carry the previous corners.
        cropTool.imageObject.uvs = cropTool.cropController.getRelativeCorners();
        String jsonResult = new Gson().toJson(cropTool.imageObject);
        Intent intent = new Intent();
        intent.putExtra("ImageObject", jsonResult);
        cropTool.setResult(Activity.RESULT_OK, intent);
        cropTool.finish();
    }
}
