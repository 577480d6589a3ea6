/*
 * RelativeLayout for a timeline layer. It carries an integer layer id, set through setLayerid, and
 * layers sort by that id through compareTo; it reports a length of 0.
 */
package app.timeline;

import android.widget.RelativeLayout;

public class LayerView extends RelativeLayout implements Comparable<LayerView>
{
    public int layerId;

    @Override public int compareTo(final LayerView layerView) {
        // The result is negative when this id is lower, so sorting puts lower ids first.
        return getLayerId() - layerView.getLayerId();
    }

    public void setLayerid(final int layerId) {
        this.layerId = layerId;
    }

    public void setListener(final LayerListener listener) {

    }

    public long getLayerLength() {
        return 0;
    }

    public int getLayerId() {
        return layerId;
    }

    public TimelineItemView[] getLayerObjectViews() {
        throw new NullPointerException("LayerView.getLayerObjectView not implemented");
    }

    protected LayerView() {
        super(null);
    }

    public interface LayerListener {
    }
}
