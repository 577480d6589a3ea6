/*
 * Draws the theme's list divider between RecyclerView grid cells. The constructor reads
 * android:listDivider from the context theme. getItemOffsets reserves room for it to the right of
 * and below each item, dropping one side at the grid's edges. onDraw paints a strip below and a
 * strip to the right of every visible child. The edge tests depend on the layout manager and, for
 * a staggered grid, on its orientation; any other layout manager gives every item both gaps.
 */
package app.picker.media;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class DividerItemDecoration extends RecyclerView.ItemDecoration
{

    /**
     * A single attribute, so index 0 of the styled attributes is listDivider.
     */
    public static final int[] ATTRS = new int[]{android.R.attr.listDivider};
    public Drawable divider;

    /**
     * Default divider will be used
     */
    public DividerItemDecoration(Context context) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        // The theme must define a list divider, because every offset and draw call below uses
        // divider directly.
        divider = styledAttributes.getDrawable(0);
        // The TypedArray goes back to its pool only after the drawable has been read from it.
        styledAttributes.recycle();
    }


    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        // Stays -1 for other layout managers; the conditions below then evaluate to false before
        // any modulo runs.
        int spanCount = -1;
        if (parent.getLayoutManager() instanceof GridLayoutManager) {

            GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
            spanCount = layoutManager.getSpanCount();

        } else if (parent.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) parent.getLayoutManager();
            spanCount = layoutManager.getSpanCount();

        }

        // spanCount must not be zero in the grid checks, since the modulo would throw
        // ArithmeticException.
        int itemCount = parent.getAdapter().getItemCount();

        // Right offset only. For a grid this matches the last row; with 10 items and 3 that is 9
        // onward, with 9 items 6 onward. For a staggered grid the test depends on whether the
        // orientation is vertical.
        if(    parent.getLayoutManager() instanceof GridLayoutManager
                ?
                itemPosition >= (itemCount - (itemCount - 1) % spanCount - 1)
                :
                parent.getLayoutManager() instanceof StaggeredGridLayoutManager
                        ?
                        (
                                ((StaggeredGridLayoutManager)parent.getLayoutManager()).getOrientation() == StaggeredGridLayoutManager.VERTICAL
                                        ?
                                        itemPosition >= (itemCount - (itemCount - 1) % spanCount - 1)
                                        :
                                        (itemPosition+1) % spanCount == 0
                        )
                        : false
        )
        {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
        else if(    parent.getLayoutManager() instanceof GridLayoutManager
                ?
                (itemPosition + 1) % spanCount == 0
                :
                parent.getLayoutManager() instanceof StaggeredGridLayoutManager
                        ?
                        (
                                ((StaggeredGridLayoutManager)parent.getLayoutManager()).getOrientation() == StaggeredGridLayoutManager.VERTICAL
                                        ?
                                        (itemPosition + 1) % spanCount == 0
                                        :
                                        (itemPosition >= (itemCount - (itemCount - 1) % spanCount - 1))
                        )
                        : false
        )
        {
            // Bottom only: in a grid or vertical staggered grid this is the last item of each row,
            // e.g. 2, 5 and 8 with span 3; a horizontal staggered grid swaps the two tests. An
            // item in both the last row and last column already took the right-only branch.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        }
        else
        {
            // Both gaps: every inner item, and every item under any other layout manager.
            outRect.set(0, 0, divider.getIntrinsicWidth(), divider.getIntrinsicHeight());
        }

    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left, right, top, bottom;

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++){
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Horizontal strip under the child, widened by the divider width on the right so it
            // meets the vertical strip at the corner.
            left = child.getLeft() - params.leftMargin;
            right = child.getRight() + params.rightMargin + divider.getIntrinsicWidth();
            top = child.getBottom() + params.bottomMargin;
            bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }

        final int childCountH = parent.getChildCount();
        for (int i = 0; i < childCountH; i++) {
            final View child = parent.getChildAt(i);

            final RecyclerView.LayoutParams params =
                    (RecyclerView.LayoutParams) child.getLayoutParams();
            // Vertical strip along the child's right edge, covering its height including the
            // vertical margins.
            top = child.getTop() - params.topMargin;
            bottom = child.getBottom() + params.bottomMargin;
            left = child.getRight() + params.rightMargin;

            right = left + divider.getIntrinsicWidth();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }


}
