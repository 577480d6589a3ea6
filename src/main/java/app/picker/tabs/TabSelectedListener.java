package app.picker.tabs;

import android.util.Log;

import com.google.android.material.tabs.TabLayout;
import com.lorvalor.mediapickeraar.activities.MediaPickerActivity;

public class TabSelectedListener implements TabLayout.OnTabSelectedListener
{
    public final MediaPickerActivity activity;

    public TabSelectedListener(MediaPickerActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Keeps the spinner and the view pager in step with the selected tab, using its position
        // for both.
        Log.d("MediaPickerActivity", "onTabSelected: " + tab.getPosition());
        activity.updateSpinner(tab.getPosition());
        activity.viewPager.setCurrentItem(tab.getPosition());
    }
}
