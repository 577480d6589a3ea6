/*
 * RelativeLayout for one item on a timeline layer, typed by the EditObject it shows. It records
 * the LayerView it sits in, reports its length from its edit object and its horizontal midpoint,
 * and switches itself on or off as its own touch listener through setClickable.
 */
package app.timeline;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.lorvalor.editor.EditObject;

public class TimelineItemView<T extends EditObject> extends RelativeLayout implements Comparable<TimelineItemView>, View.OnTouchListener
{
    /**
     * The layer holding this item, set through setLayer.
     */
    public LayerView layer;

    protected TimelineItemView() {
        super(null);
    }

    public LayerView getLayer() {
        return layer;
    }

    public void setLayer(final LayerView layer) {
        this.layer = layer;
    }

    public void setBackgroundDrawble(final Drawable drawable) {
        throw new NullPointerException();
    }

    @Override
    public int compareTo(final TimelineItemView timelineItemView)
    {
        throw new NullPointerException();
    }

    public void setViewController(final ViewController controller) {
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        throw new NullPointerException();
    }

    public T getEditObject() {
        return null;
    }

    public long getLength() {
        // The length comes from the edit object, and getEditObject returns null unless a subclass
        // overrides it.
        return getEditObject().getLength();
    }

    public int getMidPoint() {
        // Center in parent coordinates, truncated: x plus half the width. For example, x 120 with
        // width 50 gives 145.
        return (int)(getX() + (getWidth() * 0.5f));
    }

    @Override
    public void setClickable(final boolean clickable) {
        // Clickable here means touch-driven: the view becomes its own touch listener and
        // long-clickable, and any long-click listener is cleared.
        if (clickable) {
            setOnTouchListener(this);
            setLongClickable(true);
            // Passing null still leaves the view long-clickable, in line with the call above.
            setOnLongClickListener(null);
        }
        else {
            setOnTouchListener(null);
            // After the listener: setOnLongClickListener turns long-clickable back on.
            setOnLongClickListener(null);
            setLongClickable(false);
        }
    }

    public int getEditId() {
        return 0;
    }
}
