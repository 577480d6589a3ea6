/*
 * Click listener that keeps the ProjectTimeView it is given in a final field.
 */
package app.timeline;

import android.view.View;

import com.lorvalor.timeline.ProjectTimeView;

public class TimeViewClickListener implements View.OnClickListener {

    public final ProjectTimeView timeView;

    public TimeViewClickListener(final ProjectTimeView view) {
        timeView = view;
    }

    @Override
    public void onClick(final View view) {
        throw new NullPointerException();
    }
}
