/*
 * Deferred GL step for an image: RenderManager queues it in loadImage and runs it from
 * onDrawerStarted, once the native renderer exists. It uploads the cropped bitmap, applies the
 * image's filter material, then recycles the bitmap.
 */
package app.preview;

import android.graphics.Bitmap;

import com.lorvalor.gl.RainDropJava;
import com.lorvalor.media.objects.ImageObject;

public final class ImageAddTask implements Runnable {
    public final RenderManager renderer;
    public final ImageObject imageObject;
    @Override
    public final void run() {
        RenderManager renderManager = this.renderer;
        ImageObject imageObject = this.imageObject;
        // One-element array handed to the native call as an in/out value, starting at zero.
        float[] flushFactor = new float[1];
        flushFactor[0] = 0.0f;
        RainDropJava.AddImage(renderManager.rainDrop.nativeHandle, imageObject.layer, imageObject.id, 0.0f, flushFactor, renderManager.bitmap);
        RainDropJava.ChangeMaterial(renderManager.rainDrop.nativeHandle, imageObject.filterObject.path);
        // After this the manager's bitmap can't be read, which is why computeOutputSize runs in
        // loadImage before the task is queued.
        renderManager.bitmap.recycle();
    }

    public ImageAddTask(RenderManager renderManager, ImageObject imageObject) {
        this.renderer = renderManager;
        this.imageObject = imageObject;
    }
}
