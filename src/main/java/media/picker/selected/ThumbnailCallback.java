package media.picker.selected;

import android.graphics.Bitmap;
import android.widget.ImageView;

import app.picker.media.ThumbnailBinder;
import app.picker.media.ThumbnailLoader;

import com.lorvalor.mediapickeraar.views.SelectedVideoList;

/**
 * Implementation of the ThumbnailListener interface to handle thumbnail loading callbacks.
 */
public class ThumbnailCallback implements ThumbnailLoader.ThumbnailListener {

    /**
     * Constructs a new ThumbnailCallback for the specified SelectedVideoList.
     *
     * @param list The SelectedVideoList associated with this callback (not used).
     */
    public ThumbnailCallback(SelectedVideoList list) {
    }

    /**
     * Called when a thumbnail has been loaded.
     * This method delegates the responsibility of displaying the thumbnail to the ThumbnailBinder.
     *
     * @param imageView The ImageView to set the thumbnail on.
     * @param bitmap The loaded Bitmap to display.
     */
    @Override
    public void onThumbnailLoaded(ImageView imageView, Bitmap bitmap) {
        // Holds no state, so one instance can serve every image view; showing the bitmap is left
        // to ThumbnailBinder.
        ThumbnailBinder.showThumbnail(imageView, bitmap);
    }
}
