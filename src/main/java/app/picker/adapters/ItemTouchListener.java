/*
 * When a finger lifts off an item, reports the holder's item and its thumbnail bitmap to the
 * adapter's listener, if one is set.
 */
package app.picker.adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class ItemTouchListener implements View.OnTouchListener{
	public final VideoListAdapter adapter;
	public final VideoListAdapter.VideoViewHolder viewHolder;
	
	public ItemTouchListener(VideoListAdapter adapter, VideoListAdapter.VideoViewHolder viewHolder){
		this.adapter = adapter;
		this.viewHolder = viewHolder;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_UP) {
			if (adapter.listener != null) {
				Bitmap b = null;
				Drawable d = viewHolder.thumbnailView.getDrawable();
				if (d != null) {
					// The cast requires a BitmapDrawable; with no drawable, a null bitmap is
					// passed.
					b = ((BitmapDrawable) d).getBitmap();
				}
				Log.d("VideoListAdapter", "onTouchEventListener: " + viewHolder.item);
				adapter.listener.onVideoSelected(viewHolder.item, b);
			}
		}
		// Returning false leaves the event to the view's own handling, such as clicks and long
		// presses.
		return false;
	}
}
