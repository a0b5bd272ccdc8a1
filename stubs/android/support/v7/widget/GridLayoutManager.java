package android.support.v7.widget;

import android.content.Context;

/**
 * Stand-in for the support library's GridLayoutManager, which no reachable registry serves: the
 * number of columns its RecyclerView lays its items out in.
 */
public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    /**
     * Takes counts below 1, which the support library rejects; layout then uses one column.
     */
    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }

    public int getSpanCount() {
        return spanCount;
    }
}
