package app.picker.tabs;

import android.util.Log;

import com.google.android.material.tabs.TabLayout;
import com.lorvalor.mediapickeraar.activities.MediaPickerActivity;

public class TabSelectedListener implements TabLayout.d_2
{
    public final MediaPickerActivity activity;

    public TabSelectedListener(MediaPickerActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void a(TabLayout.Tab tab) {

    }

    @Override
    public void b(TabLayout.Tab tab) {

    }

    @Override
    public void c(TabLayout.Tab tab) {
        // Keeps the spinner and the view pager in step with the selected tab, using tab.d for
        // both.
        Log.d("MediaPickerActivity", "onTabSelected: " + tab.d);
        activity.updateSpinner(tab.d);
        activity.viewPager.setCurrentItem(tab.d);
    }
}
