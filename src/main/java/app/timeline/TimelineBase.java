/*
 * RelativeLayout base for timeline views. It holds a handler set through setHandler and a length
 * limit together with that limit converted to pixels through PIXEL_TO_US.
 */
package app.timeline;

import android.util.Log;
import android.widget.RelativeLayout;

import app.base.ActivityPresenter;

import com.lorvalor.editor.EditObject;

public class TimelineBase extends RelativeLayout
{

    private static final long PIXEL_TO_US = 0L;

    public TimelineHandler handler;
    /**
     * Length limit exactly as passed to setLimit, which logs it as microseconds.
     */
    public long limit;
    /**
     * The limit divided by PIXEL_TO_US, truncated to int.
     */
    public int pixelLimit;

    protected TimelineBase() {
        super(null);
    }

    public interface InitListener
    {
    }

    public int getScroll()
    {
        throw new NullPointerException();
    }

    public void setAddMenu(int menuDrawable)
    {
    }

    public void setTotaltimeText(long totalTime)
    {
        throw new NullPointerException();
    }

    public void setHandler(final TimelineHandler handler) {
        this.handler = handler;
    }

    public void setMovingView(EditObject object) {
        Log.d("TimelineBase", "setMovingView: LAer ID:" + object.getLayer() + " objId:" + object.getId());
        throw new NullPointerException();
    }


    public void setOnInitListener(final InitListener listener) {

    }

    public void setLimit(final long lengthUS) {
        Log.d("TimelineBase", "setLimit: " + lengthUS);
        limit = lengthUS;
        // Long division truncates before the cast to int.
        pixelLimit = (int)(lengthUS / PIXEL_TO_US);
        throw new NullPointerException();
    }

    public void setEditor(final ActivityPresenter presenter) {
    }
}
