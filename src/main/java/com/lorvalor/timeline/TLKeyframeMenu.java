/*
 * A keyframe menu panel. The constructor inflates its layout and gives the set, delete, done and
 * setting buttons the integer tags 0 to 3. All four go to one click listener that branches on the
 * tag. setTimelineBase stores the timeline that the actions read, and setKeyframeView attaches the
 * touch listener to the keyframe view, so both setters belong before any user interaction.
 */
package com.lorvalor.timeline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.base.editor.EditObjectHolder;
import app.timeline.KeyframeView;
import app.timeline.TimelineBase;

import com.dalrelio.raindrop.R;

import java.util.Objects;

public class TLKeyframeMenu extends RelativeLayout {
    /**
     * Tag of the set button; it is also the initial value of selectedIndex.
     */
    public static final int defaultTag = 0;

    public TimelineBase timelineBase;
    public KeyframeView keyframeView;
    public TextView frameNumberText;
    public View deleteButton;
    public View settingButton;
    public Button setButton;
    public int selectedIndex = defaultTag;

    public OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cast unboxes an Integer tag, so every view given this listener must first
            // receive one through setTag.
            int tag = (int) v.getTag();
            // No keyframe action handler is available; every action fails with a NullPointerException.
            if (tag == 0) {
                Objects.requireNonNull(timelineBase);
                throw null;
            } else if (tag == 1) {
                throw null;
            } else if (tag == 2) {
                throw null;
            } else if (tag == 3) {
                throw null;
            }

        }
    };

    public OnTouchListener touchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // performClick runs for every event (down, move and up alike) before the action is
            // checked.
            v.performClick();

            if(event.getAction()==MotionEvent.ACTION_UP){
                event.getRawX();
                // Moving a keyframe is not available; this fails with a NullPointerException.
                Objects.requireNonNull(timelineBase);
                throw null;
            }
            // Returning true consumes each event, so the keyframe view keeps receiving the rest of
            // the gesture.
            return true;
        }
    };


    public TLKeyframeMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(getContext(), R.layout.view_keyframe_menu, this);

        frameNumberText = findViewById(R.id.keyframe_frame_number);

        // The tags match the branches in clickListener: delete 1, set 0, setting 3, done 2.
        deleteButton = findViewById(R.id.keyframe_delete);
        deleteButton.setTag(1);
        deleteButton.setOnClickListener(clickListener);
        setButton = findViewById(R.id.keyframe_set);
        setButton.setTag(0);
        setButton.setOnClickListener(clickListener);

        settingButton = findViewById(R.id.setting_but);
        settingButton.setTag(3);
        settingButton.setOnClickListener(clickListener);

        View doneButton = findViewById(R.id.keyframe_done);
        doneButton.setTag(2);
        doneButton.setOnClickListener(clickListener);

        new Handler(Looper.getMainLooper());
    }

    public void setTimelineBase(TimelineBase timelineBase){
        this.timelineBase = timelineBase;
    }
    public void setKeyframeView(KeyframeView keyframeViewV) {
        keyframeView = keyframeViewV;

        // This replaces any touch listener already on the view; a null argument throws here.
        keyframeView.setOnTouchListener(touchListener);

    }

    public void setSettingController(EditObjectHolder settingController) {
        // No setting controller is available; this always fails with a NullPointerException.
        Objects.requireNonNull(null);
        throw null;
    }
}
