/*
 * On each touch release in an image cell, hands the holder's current item and the bitmap in its
 * thumbnail view to the adapter's selectionListener if one is set, and returns false so the view's
 * own touch and click handling still runs.
 */
package app.picker.adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;

public class ImageTouchListener implements View.OnTouchListener
{
    public final ImageListAdapter adapter;
    public final ImageListAdapter.ImageViewHolder holder;

    public ImageTouchListener(ImageListAdapter adapter, ImageListAdapter.ImageViewHolder holder)
    {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if(event.getAction() == MotionEvent.ACTION_UP)
        {

            if(adapter.selectionListener != null)
            {
                Bitmap bitmap = (((BitmapDrawable)holder.thumbnailView.getDrawable()).getBitmap());
                adapter.selectionListener.onImageSelected(holder.item, bitmap);
            }
        }

        return false;
    }
}
