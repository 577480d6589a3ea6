/*
 * RelativeLayout that logs its size when drawn and draws vertical lines across its full height,
 * spaced PIX_TO_SEC apart. The lines are offset by the view's x position so they stay on a shared
 * grid as the view moves. The children are drawn afterwards as usual.
 */
package app.timeline;

import android.graphics.Canvas;
import android.util.Log;
import android.widget.RelativeLayout;

public class KeyframeView extends RelativeLayout {

    private static final float PIX_TO_SEC = 0.0F;

    protected KeyframeView()
    {
        super(null);
    }

    @Override
    public void onDraw(final Canvas canvas) {
        Log.d("TLKeyframeView", "onDraw: width " + getWidth() + "h:" + getHeight());
        int first = (int)(getX() / PIX_TO_SEC);
        // startX is how far x runs past the last whole step, and it shifts each line back onto the
        // grid.
        float startX = getX() - (first * PIX_TO_SEC);
        int last = (int)(getWidth()/ PIX_TO_SEC);
        Log.d("TLKeyframeView", "onDraw: last:" + last);

        float value;
        // The loop runs past last so that an extra line covers the partial step at the right edge.
        for(int i = 1; i < last + 2; i++){
            value = i * PIX_TO_SEC - startX;
            canvas.drawLine(value, 0, value, getHeight(), null);
        }
        super.onDraw(canvas);
    }

    public void setInitialKeys(final int[] keyIds) {
    }
}
