/*
 * A time readout view that inflates its layout, keeps text views for the current and total time,
 * and sends taps on the current-time text to TimeViewClickListener.
 */
package com.lorvalor.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.timeline.TimeViewClickListener;
import app.media.util.MediaUtils;

import com.dalrelio.raindrop.R;

public class ProjectTimeView extends RelativeLayout {
    public TextView timeText;
    public TextView totalTimeText;
    /**
     * Read only through getCurrentTime; this class never assigns it, so it stays 0 unless set
     * elsewhere.
     */
    public long currentTime;

    public ProjectTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(getContext(), R.layout.view_project_time, this);


        timeText = findViewById(R.id.projecttime_timetext);
        totalTimeText = findViewById(R.id.projecttimee_totaltimetext);

        timeText.setOnClickListener(new TimeViewClickListener(this));
    }

    public long getCurrentTime(){return currentTime;}
    public void setTotaltimeText(long duration) {
        // Only the total-time text is refreshed here; the current-time text is left as it is.
        String date = MediaUtils.formatTime(duration);
        totalTimeText.setText(date);
    }
}
