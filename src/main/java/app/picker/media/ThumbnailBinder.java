/*
 * Puts a loaded thumbnail into its view, makes the view visible and starts the mp_item_alphain
 * animation; it touches views, so it must run on the UI thread.
 */
package app.picker.media;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.dalrelio.raindrop.R;

public class ThumbnailBinder {
    public static void showThumbnail(ImageView view, Bitmap bimap)
    {
        view.setImageBitmap(bimap);
        view.setVisibility(View.VISIBLE);

        view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.mp_item_alphain));
    }
}
