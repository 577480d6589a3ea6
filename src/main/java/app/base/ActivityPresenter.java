/*
 * Declares an empty abstract base with type parameters for an Activity and a TimelineBase.
 */
package app.base;

import android.app.Activity;

import app.timeline.TimelineBase;

public abstract class ActivityPresenter <T extends Activity, K extends TimelineBase> {


}
