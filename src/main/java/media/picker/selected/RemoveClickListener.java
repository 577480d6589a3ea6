/*
 * Removes the tapped item from a SelectedVideoList, unless a drag is in progress. The index comes
 * from a tag on the button's parent.
 */
package media.picker.selected;

import android.view.View;

import com.dalrelio.raindrop.R;
import com.lorvalor.mediapickeraar.views.SelectedVideoList;

public class RemoveClickListener implements View.OnClickListener {
	
	public final SelectedVideoList list;
	public RemoveClickListener(SelectedVideoList list) {
		this.list = list;
	}
	
	@Override
	public void onClick(View v) {
		if(!this.list.dragging){
			int index = (int)((View)v.getParent()).getTag(R.id.videopicker_selectedlist);
			View view = this.list.items.get(index).itemView;
			list.container.removeView(view);
			list.items.remove(index);
			// Packs the remaining items from x = 0 and re-tags each one. Removing index 1 of 3
			// moves old index 2 to x = itemWidth with tag 1.
			for(int i = 0; i < this.list.items.size(); i++){
				list.items.get(i).itemView.setX(list.itemWidth * i);
				list.items.get(i).itemView.setY(0);
				list.items.get(i).itemView.setTag(R.id.videopicker_selectedlist, i);
			}
			int padding = (int) SelectedVideoList.dpToPx(10, list.getContext());
			// The container is resized to the remaining items' width plus 10dp of padding.
			list.container.getLayoutParams().width = (int) (list.itemWidth * list.items.size() + padding);
			list.container.requestLayout();
		}
	}
}
