/*
 * On a long press, passes the holder's current item to the adapter's listener when one is set.
 */
package app.picker.adapters;

import android.view.View;

public class ItemLongClickListener implements View.OnLongClickListener {
	
		public final VideoListAdapter adapter;
		public final VideoListAdapter.VideoViewHolder viewHolder;
		
		public ItemLongClickListener(VideoListAdapter adapter, VideoListAdapter.VideoViewHolder viewHolder) {
				this.adapter = adapter;
				this.viewHolder = viewHolder;
		}
		
		@Override
		public boolean onLongClick(View view) {
			
			if (adapter.listener != null) {
				adapter.listener.onVideoLongClick(viewHolder.item);
			}
			// Returning true consumes the press, so no regular click follows.
			return true;
		}
}
