/*
 * Touch handler for the two-thumb trim bar. On press it picks the thumb nearer the touch, and on
 * each move and on release it drags that thumb to the touch x through moveThumb. The held index
 * lives in the activity's shared heldThumb field, which is 0 or 1 from a down until the following
 * up.
 */
package app.crop;

import android.view.MotionEvent;
import android.view.View;

import com.lorvalor.tools.AudioTrimActivity;

public class AudioTrimTouchListener implements View.OnTouchListener
{
    public final AudioTrimActivity activity;

    public AudioTrimTouchListener(final AudioTrimActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        int eventAction = motionEvent.getAction();
        switch (eventAction)
        {
            case MotionEvent.ACTION_MOVE:
                activity.moveThumb(activity.heldThumb,motionEvent.getX());
                break;
            case MotionEvent.ACTION_UP:
                activity.moveThumb(activity.heldThumb,motionEvent.getX());
                // heldThumb -1 means no thumb is held until the next down.
                activity.heldThumb = -1;
                break;
            case MotionEvent.ACTION_DOWN:
                // Grab whichever thumb is closer to the touch
                float x = motionEvent.getX();
                // The left thumb is measured from its left edge and the right thumb from its right
                // edge (x plus thumbWidth). For example, a touch at 300 with the left thumb at 100
                // and the right at 250, width 40, gives distances 200 and 10, so the right thumb
                // is held.
                float dxLeft = Math.abs(x - activity.thumbs[0].getX());
                float dxRight = Math.abs(x - (activity.thumbs[1].getX() + activity.thumbWidth));
                // Equal distances pick the right thumb.
                if (dxLeft < dxRight)
                {
                    activity.heldThumb = 0;
                }
                else
                {
                    activity.heldThumb = 1;
                }
                activity.moveThumb(activity.heldThumb,x);
                break;
        }
        // Consuming every event, including the down, is what keeps the following MOVE and UP
        // events coming to this listener.
        return true;
    }
}
