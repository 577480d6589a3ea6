/*
 * Shows ImageItem entries in a grid whose cells are a third of the screen width tall, with
 * thumbnails loaded off the UI thread. The constructor measures the display to size the cells and
 * starts a three-worker ThumbnailLoader whose results are shown through ThumbnailBinder. Each bind
 * blanks the cell, shows the image's width x height, and enqueues a thumbnail load keyed by the
 * holder's own number. A touch release is handed to ImageTouchListener, which passes the item and
 * its shown bitmap to selectionListener.
 */
package app.picker.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrelio.raindrop.R;

import java.util.List;

import app.picker.media.ThumbnailBinder;
import app.picker.media.ThumbnailLoader;
import media.picker.model.ImageItem;

public class ImageListAdapter extends RecyclerView.Adapter
{
    public ThumbnailLoader thumbnailLoader;
    public static int screenWidth;
    /**
     * Static, so every constructor overwrites the value for all instances; a 1080 px wide display
     * gives 360.
     */
    public static int cellSize;

    public static interface ImageSelectionListener
    {
        public void onImageSelected(ImageItem image, Bitmap bitmap);
    }

    /**
     * May be null; ImageTouchListener checks it before each call.
     */
    public ImageSelectionListener selectionListener;

    public class ImageViewHolder extends RecyclerView.ViewHolder
    {
        public ImageItem item;
        public ImageView thumbnailView;
        public TextView titleView;
        /**
         * A number unique to this holder, counted from 0 as holders are created; it is not the
         * adapter position, and it keys the holder's thumbnail tasks.
         */
        public int position = holderCount++;

        public ImageViewHolder(View itemView)
        {
            super(itemView);

            this.thumbnailView = itemView.findViewById(R.id.mp_thumbnail);
            this.titleView = itemView.findViewById(R.id.title);
        }

    }

    public ImageListAdapter(List<ImageItem> items, Context context)
    {
        this.items = items;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        screenWidth = displayMetrics.widthPixels;

        //Get the column width
        ImageListAdapter.cellSize = ImageListAdapter.screenWidth / 3;

        // The last argument is the number of worker threads.
        thumbnailLoader = new ThumbnailLoader(context, new ThumbnailLoader.ThumbnailListener()
        {
            @Override
            public void onThumbnailLoaded(ImageView imageView, Bitmap thumbnail)
            {
                // Runs on the looper of the thread that built the loader, through its
                // ResultHandler.
                ThumbnailBinder.showThumbnail(imageView, thumbnail);
            }
        }, 3);
    }

    public int holderCount = 0;

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_image_item, parent, false);

        ViewGroup.LayoutParams params = view.getLayoutParams();
        if(params != null)
        {
            // Only the height is forced; the width comes from the layout and the grid.
            params.height = cellSize;
        }

        ImageViewHolder vi = new ImageViewHolder(view);
        view.setOnClickListener(new ImageClickLogger(this));
        // ImageTouchListener returns false, so the click still reaches ImageClickLogger.
        view.setOnTouchListener(new ImageTouchListener(this, vi));
        return vi;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        ImageViewHolder h = (ImageViewHolder)holder;

        ImageItem item = items.get(position);

        //Stop any animations that may be being performed on the holder's view.
        h.thumbnailView.clearAnimation();

        h.item = item;
        h.titleView.setText(item.width + "x" + item.height);
        // Hiding and clearing the view keeps a recycled cell from showing the previous image;
        // ThumbnailBinder makes it visible again when the new bitmap arrives.
        h.thumbnailView.setVisibility(View.INVISIBLE);
        h.thumbnailView.setImageBitmap(null);

        ThumbnailLoader.ThumbnailTask thumbTask = new ThumbnailLoader.ThumbnailTask();
        // Keyed by holder, so a newer bind of the same holder replaces its task if it is still
        // pending.
        thumbTask.key = h.position;
        // id is the MediaStore image id; kind 1 selects an image thumbnail.
        thumbTask.mediaId = item.id;
        thumbTask.view = h.thumbnailView;
        thumbTask.kind = 1;

        thumbnailLoader.enqueue(thumbTask);
    }

    public List<ImageItem> items;
}
