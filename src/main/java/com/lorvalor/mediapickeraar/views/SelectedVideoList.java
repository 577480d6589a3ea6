/*
 * Shows the chosen media as a horizontal row of fixed-size item views that the user reorders by
 * long-press dragging. Each view's tag under R.id.videopicker_selectedlist holds its index in
 * items. A long press lifts that item out of items, locks the scroll view and starts a background
 * DragScrollTask. While the finger moves, the item follows it, the other views shift to open a gap
 * at insertIndex, and the task scrolls the row near the edges. On release, insertVideo drops the
 * item into the gap and lays out the row again, and getList exports the resulting order.
 */
package com.lorvalor.mediapickeraar.views;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.picker.media.MediaRecord;
import app.picker.media.ThumbnailLoader;

import media.picker.model.AudioItem;
import media.picker.model.MediaItem;
import media.picker.selected.ScrollToEndListener;
import media.picker.selected.ThumbnailCallback;

import com.dalrelio.raindrop.R;

import java.util.ArrayList;
import java.util.List;

public class SelectedVideoList extends RelativeLayout
{
    public RelativeLayout container;
    public SelectedScrollView scrollView;

    public ThumbnailLoader thumbnailLoader;

    /**
     * Pairs a media entry with the view that shows it; items keeps these in display order, and
     * getList follows that order.
     */
    public class SelectedItem
    {
        public MediaItem media;
        public View itemView;
        public SelectedItem(MediaItem media, View itemView)
        {
            this.media = media;
            this.itemView = itemView;
        }
    }

    /**
     * Slot size in pixels: slot i starts at x = i * itemWidth, and the slot lookup, the layout and
     * the drag lift all derive from itemWidth.
     */
    public float itemWidth;
    public float itemHeight;

    public SelectedVideoList(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_selected_video, this, true);
        container = findViewById(R.id.selected_video_container);
        scrollView = findViewById(R.id.selected_video_scrollview);

        // The int cast drops the fraction so slots fall on whole pixels; for example, 100 dp at
        // 420 dpi is 262.5 px, stored as 262.
        itemWidth = (int) dpToPx(120, getContext());
        itemHeight = (int) dpToPx(100, getContext());

        container.getViewTreeObserver().addOnGlobalLayoutListener(new ScrollToEndListener(SelectedVideoList.this));

        thumbnailLoader = new ThumbnailLoader(getContext(), new ThumbnailCallback(this), 1);
        thumbnailLoader.running = false;
    }

    /**
     * Scales by densityDpi over the 160-dpi baseline; for example, 120 dp at 480 dpi gives 120 * 3
     * = 360 px.
     */
    public static float dpToPx(float dp, Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int densityDpi = metrics.densityDpi;
        return dp * ((float)densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    //// Dragging Support

    public float grabOffsetX;
    /**
     * Grab offsets are the finger's distance from the item's corner at pickup, kept for the whole
     * drag so the item does not jump under the finger.
     */
    public float grabOffsetY;
    /**
     * Updated on every touch, with x shifted by the scroll offset and y by this view's Y.
     * onLongClick reads them, so the touch listener must see the press first.
     */
    public float rawTouchX;
    public float rawTouchY;

    /**
     * Holds the item being dragged, which stays out of items from pickItem until insertVideo adds
     * it back.
     */
    public SelectedItem dragItem;
    public DragScrollTask dragTask = new DragScrollTask();

    /**
     * Written on the UI thread and read by DragScrollTask. It is null after each pickup until the
     * finger first moves.
     */
    public MotionEvent lastTouchEvent;

    public boolean pendingScrollToEnd = false;

    /**
     * While running, it checks the last touch every 32 ms and scrolls when the touch is in an
     * outer third of the width, faster the deeper it goes. For example, width 900 gives limits 300
     * and 600, so raw x 800 scrolls by (800 - 600) / 10 = 20 px and raw x 100 by -20 px.
     */
    public class DragScrollTask implements Runnable
    {
        public volatile boolean running = false;
        @Override
        public void run()
        {
            // The limits are fixed when the run starts, from this view's width at that moment.
            int leftLimit = getWidth() / 3;
            int rightLimit = leftLimit * 2;

            while (running)
            {
                try
                {
                    Thread.sleep(32);
                    if (lastTouchEvent != null)
                    {
                        if (lastTouchEvent.getRawX() > rightLimit)
                        {
                            int delta = (int) ((lastTouchEvent.getRawX() - rightLimit) / 10);
                            // The scroll is posted because this loop runs off the UI thread.
                            scrollView.post(() -> scrollView.scrollBy(delta, 0));
                        } else if (lastTouchEvent.getRawX() < leftLimit)
                        {
                            int delta = (int) ((lastTouchEvent.getRawX() - leftLimit) / 10);
                            scrollView.post(() -> scrollView.scrollBy(delta, 0));
                        }
                    }

                } catch (InterruptedException e)
                {
                    // An interrupt is only logged; the loop keeps going until running is cleared.
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * True from pickItem until the drop; moves and releases are ignored for dragging while it is
     * false.
     */
    public boolean dragging = false;
    public int insertIndex = -1;
    /**
     * Maps the finger's content x to a slot, and only when the slot changes does it shift the
     * views from that slot onward one width right. For example, width 360 and x 800 give slot 2,
     * so items 0 and 1 stay at 0 and 360, items 2 and later start at 1080, and 720 is left free.
     */
    public final void updateInsertIndex(float x)
    {
        int newIndex = (int) (x / itemWidth);

        if (insertIndex != newIndex)
        {
            insertIndex = newIndex;

            for (int i = 0; i < items.size(); i++)
            {
                if (i >= insertIndex)
                {
                    items.get(i).itemView.setX((i + 1) * itemWidth);
                } else
                {
                    items.get(i).itemView.setX(i * itemWidth);
                }
            }
        }
    }

    /**
     * Needs the view's tag to hold its index and rawTouchX/Y to be fresh. It picks the item,
     * vibrates for 50 ms, starts a scroll thread and records the grab offsets.
     */
    public OnLongClickListener longClickListener = new OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View v)
        {
            int position = (int) v.getTag(R.id.videopicker_selectedlist);
            pickItem(position);

            Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

            // VibrationEffect exists only from API 26; older devices use the millisecond overload.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(50);
            }

            // Set here, not in the thread, so a drop handled before the thread runs still stops it;
            // the last drag's touch is dropped so the new drag scrolls only once the finger moves.
            lastTouchEvent = null;
            dragTask.running = true;
            (new Thread(dragTask, "DragTimer")).start();

            grabOffsetX = rawTouchX - v.getX();
            grabOffsetY = rawTouchY - (v.getY() - getY());
            // Draws the lifted item above its neighbours while it passes over them.
            v.bringToFront();
            return true;
        }
    };

    /**
     * Returning false lets the press also reach the view's own long-click handling; this listener
     * acts only on moves and releases during a drag.
     */
    public OnTouchListener touchListener = new OnTouchListener()
    {

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            rawTouchX = event.getRawX() + scrollView.getScrollX();
            rawTouchY = event.getRawY() - getY();
            switch (event.getAction())
            {
                case MotionEvent.ACTION_MOVE:
                    if (dragging)
                    {
                        // Keeps the grab point under the finger in content x by adding scrollX,
                        // and lifts y by a fifth of itemWidth to match the raise in pickItem.
                        v.setX(event.getRawX() - grabOffsetX + scrollView.getScrollX());
                        v.setY(event.getRawY() - grabOffsetY - itemWidth / 5);
                        updateInsertIndex(event.getRawX() + scrollView.getScrollX());

                        // A copy, since the framework recycles the event after dispatch.
                        lastTouchEvent = MotionEvent.obtain(event);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragging)
                    {
                        dragging = false;
                        scrollView.setLockSlide(false);
                        insertVideo();

                        // No slot until the next pickup sets the picked item's own.
                        insertIndex = -1;
                        // The scroll thread notices this within its next 32 ms tick and exits.
                        dragTask.running = false;
                    }
                    break;
            }
            return false;
        }
    };

    /**
     * The row's items in display order, minus the dragged one during a drag; view positions and
     * tags follow this order.
     */
    public List<SelectedItem> items = new ArrayList<>();
    /**
     * index must be a valid position in items. The other views keep their x until
     * updateInsertIndex moves them, and the lifted view shrinks to 60% over 150 ms.
     */
    private void pickItem(int index)
    {
        Log.d("SelectedVideoList", "pickItem: ");

        dragging = true;
        scrollView.setLockSlide(true);
        dragItem = items.get(index);
        items.remove(index);
        // The gap opens where the item was, so a drop before any move puts it back in place.
        insertIndex = index;
        ImageView del = dragItem.itemView.findViewById(R.id.item_delete);
        del.setVisibility(GONE);

        DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
        dragItem.itemView.animate().scaleX(0.6f).scaleY(0.6f).setDuration(150).setInterpolator(decelerateInterpolator)
                .translationY(-itemWidth / 5).start();
    }

    /**
     * Puts dragItem back at the gap, rebuilds every view's x, y and tag from its new position,
     * then restores its delete button and full size.
     */
    private void insertVideo()
    {
        Log.d("SelectedVideoList", "insertVideo: ");
        // keep the drop position within the list bounds
        int index = Math.max(0, Math.min(insertIndex, items.size()));
        // For example, a drop at slot 7 among 4 remaining items becomes index 4, the end of the
        // row.
        items.add(index, dragItem);

        for (int i = 0; i < items.size(); i++)
        {
            items.get(i).itemView.setX(i * itemWidth);
            // Y 0 undoes the raise the drag applied.
            items.get(i).itemView.setY(0);
            // Each tag must equal the view's new index, because the next long press looks the item
            // up by it.
            items.get(i).itemView.setTag(R.id.videopicker_selectedlist, i);
        }

        ImageView delBtn = dragItem.itemView.findViewById(R.id.item_delete);
        delBtn.setVisibility(VISIBLE);

        DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
        dragItem.itemView.animate().scaleX(1f).scaleY(1f).setDuration(200).setInterpolator(decelerateInterpolator)
                .start();
    }

    /**
     * Builds a new list on each call, one record per item holding its id, type and path. During a
     * drag the lifted item is absent, since it is out of items.
     */
    public List<MediaRecord> getList()
    {
        List<MediaRecord> videos = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
        {
            // AudioItem entries (videos) map to type 0, everything else to 1, in display order.
            int mediatype = (items.get(i).media instanceof AudioItem) ? 0 : 1;
            videos.add(new MediaRecord(items.get(i).media.id, mediatype, items.get(i).media.path));
        }
        return videos;
    }
}
