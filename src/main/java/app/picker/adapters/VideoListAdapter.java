/*
 * Fills grid cells a third of the screen width tall from AudioItem entries, loading each cell's
 * video thumbnail on a three-worker ThumbnailLoader whose results are shown through
 * ThumbnailBinder. Each bind sets every view of the cell for its kind, shows the duration as
 * hh:mm:ss when showDuration is true, and enqueues a load keyed by the holder's own number. Each
 * cell also gets an ItemLongClickListener and an ItemTouchListener built with the adapter and the
 * holder. listener holds the callbacks for a long click and for a selection with its thumbnail.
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
import media.picker.model.AudioItem;

/**
 * Grid of AudioItem entries with video thumbnails. An entry whose id is -1 is drawn as an
 * add button.
 */
public class VideoListAdapter extends RecyclerView.Adapter
{

    public ThumbnailLoader thumbnailLoader;
    public static int screenWidth;
    /**
     * Static and written by every constructor, so all instances share the last measured value.
     */
    public static int cellSize;

    public static interface VideoActionListener
    {
        public void onVideoLongClick(AudioItem video);
        public void onVideoSelected(AudioItem video, Bitmap thumbnail);
    }

    /**
     * Static, so holder numbers keep counting across every instance of this adapter in the
     * process.
     */
    public static int holderCount;

    public class VideoViewHolder extends RecyclerView.ViewHolder
    {
        public AudioItem item;
        public ImageView thumbnailView;
        public TextView titleView;
        public View titleLayout;
        public ImageView addButton;
        /**
         * Assigned once at construction and never changed by binding; it keys this holder's
         * thumbnail tasks.
         */
        public int position = holderCount++;

        public VideoViewHolder(View itemView)
        {
            super(itemView);

            this.titleView = itemView.findViewById(R.id.title);
            this.thumbnailView = itemView.findViewById(R.id.thumbnail);
            this.titleLayout = itemView.findViewById(R.id.title_layout);
            this.addButton = itemView.findViewById(R.id.plut_but);

        }

    }

    public VideoListAdapter(List<AudioItem> items, Context context)
    {
        this.items = items;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        screenWidth = displayMetrics.widthPixels;

        //Get the column width
        VideoListAdapter.cellSize = VideoListAdapter.screenWidth / 3;

        // Three worker threads; loaded bitmaps are shown on the looper of the thread running this
        // constructor.
        thumbnailLoader = new ThumbnailLoader(context, new ThumbnailLoader.ThumbnailListener()
        {
            @Override
            public void onThumbnailLoaded(ImageView imageView, Bitmap thumbnail)
            {
                ThumbnailBinder.showThumbnail(imageView, thumbnail);
            }
        }, 3);
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    public VideoActionListener listener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_video_item, parent, false);

        ViewGroup.LayoutParams params = view.getLayoutParams();
        if(params != null)
        {
            // Only the height is forced to cellSize; the width comes from the layout and the grid.
            params.height = cellSize;
        }

        VideoViewHolder vi = new VideoViewHolder(view);
        // Both listeners hold the holder, not an item, so they see whatever item is bound at the
        // time of the event.
        view.setOnLongClickListener(new ItemLongClickListener(this, vi));
        view.setOnTouchListener(new ItemTouchListener(this, vi));
        return vi;
    }

    /**
     * Read only during binding, so a change shows after the affected cells are bound again.
     */
    public boolean showDuration = true;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        VideoViewHolder h = (VideoViewHolder)holder;

        AudioItem item = items.get(position);
        h.item = item;

        // id -1 marks the add-button entry, which gets no thumbnail, no duration and no
        // load task.
        if(item.id == -1)
        {
            // Each branch sets all three views, since a recycled holder may last have shown the
            // other kind of entry.
            h.thumbnailView.setVisibility(View.GONE);
            h.titleLayout.setVisibility(View.GONE);
            h.addButton.setVisibility(View.VISIBLE);
        }
        else
        {
            h.thumbnailView.setVisibility(View.VISIBLE);
            h.titleLayout.setVisibility(showDuration ? View.VISIBLE : View.GONE);
            h.addButton.setVisibility(View.GONE);
            h.thumbnailView.setImageDrawable(null);
            // The cell stays hidden until ThumbnailBinder shows the loaded bitmap.
            h.thumbnailView.setVisibility(View.INVISIBLE);

            // duration is in milliseconds; 59,999 gives 00:00:59 because the division
            // truncates.
            int durationSecs = item.duration / 1000;

            int hours = durationSecs / (60 * 60);
            int minutes = (durationSecs / 60) % 60;
            int seconds = durationSecs % 60;

            // %02d pads each part to two digits; 100 hours or more print in full.
            String durationText = String.format("%02d:%02d:%02d", hours, minutes, seconds);
            h.titleView.setText(durationText);

            ThumbnailLoader.ThumbnailTask thumbTask = new ThumbnailLoader.ThumbnailTask();
            // A newer bind of this holder replaces its pending task under this key.
            thumbTask.key = h.position;
            // id is the MediaStore video id; kind 0 selects a video thumbnail.
            thumbTask.mediaId = item.id;
            thumbTask.view = h.thumbnailView;
            thumbTask.kind = 0;

            thumbnailLoader.enqueue(thumbTask);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder)
    {
        VideoViewHolder vh = (VideoViewHolder)holder;
    }

    public List<AudioItem> items;
}
