/*
 * Runnable that sets up the crop overlay once the image view has been measured. It fits the
 * image's pixel size into that view, resizes the crop view to the fitted size, gives the overlay
 * the same size and then applies the screen's current crop ratio.
 */
package app.crop;

import android.widget.ImageView;

import com.dalrelio.raindrop.R;
import com.lorvalor.tools.PhotoCropTool;

import app.media.util.MediaUtils;

public final class CropViewInitTask implements Runnable {
    public final PhotoCropTool cropTool;

    public CropViewInitTask(final PhotoCropTool activity) {
        cropTool = activity;
    }

    @Override
    public void run() {
        ImageView imageView = cropTool.findViewById(R.id.crop_view);
        cropTool.cropController = new CropOverlay(imageView);
        // The container's width and height are zero until layout has run, so this task only gives
        // a usable size after the first layout pass.
        int[] size = MediaUtils.fitSize(
                cropTool.imageObject.width,
                cropTool.imageObject.height,
                cropTool.imageView.getWidth(),
                cropTool.imageView.getHeight()
        );
        int imageW = size[0];
        int imageH = size[1];
        imageView.getLayoutParams().width = imageW;
        imageView.getLayoutParams().height = imageH;
        imageView.requestLayout();
        cropTool.cropController.setImageSize(imageW, imageH);
        // Passing 1 as the second value makes the ratio listener receive the ratio type divided by
        // 1.
        cropTool.ratioListener.onRatioSelected(cropTool.cropRatioType, 1f);
    }
}
