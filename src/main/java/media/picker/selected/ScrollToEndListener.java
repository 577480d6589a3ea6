/*
 * After each layout pass, scrolls the list fully right if that was requested, then clears the flag
 * so one request scrolls once.
 */
package media.picker.selected;

import android.view.View;
import android.view.ViewTreeObserver;

import com.lorvalor.mediapickeraar.views.SelectedVideoList;

public class ScrollToEndListener implements ViewTreeObserver.OnGlobalLayoutListener {
	
	public final SelectedVideoList list;
	
	public ScrollToEndListener(SelectedVideoList list) {
		this.list = list;
	}
	@Override
	public void onGlobalLayout() {
		if(list.pendingScrollToEnd) {
			list.scrollView.fullScroll(View.FOCUS_RIGHT);
			list.pendingScrollToEnd = false;
		}
	}
}
