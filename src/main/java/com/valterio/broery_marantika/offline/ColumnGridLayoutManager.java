/*
 * Chooses a grid column count so that each column on the actual RecyclerView is about as wide as
 * one column would be if the requested count filled the whole display. The requested count is kept
 * in spanCount and used as the fallback. The computed count goes straight to super.setSpanCount,
 * so the request is never overwritten. If the view has no width yet, a one-shot global layout
 * listener recomputes the count after layout.
 */
package com.valterio.broery_marantika.offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference, so the manager never keeps a view alive. It is set on attach and cleared
     * on detach, and computeSpanCount falls back to spanCount while it is empty.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * The span count the caller asked for, as opposed to the adjusted count handed to the
     * superclass.
     */
    protected int spanCount;

    protected final class GlobalLayoutSpanUpdater implements
            ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutSpanUpdater(RecyclerView rv) {
            recyclerView = rv;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(
                    computeSpanCount(spanCount)
            );
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler r) {
        super.onDetachedFromWindow(view, r);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Tries fallback, fallback+1 and so on, up to fallback+8 columns, and keeps the count whose
     * column width is nearest to displayWidth/fallback. For example, with display 1080, fallback 3
     * (target 360) and view width 1800: 3 gives 600 (slack 240), 4 gives 450 (slack 90), 5 gives
     * 360 (slack 0), and 6 gives 300 (slack 60), which is larger than the previous slack, so the
     * loop stops and the result is 5. The count never drops below fallback.
     */
    protected final int computeSpanCount(int fallback) {
        RecyclerView rv = recyclerViewRef.get();
        if (rv == null) {
            return fallback;
        }
        // A width of 0 means the view has not been measured yet, so the fallback is used until the
        // listener runs after layout.
        if (rv.getWidth() == 0) {
            ViewTreeObserver.OnGlobalLayoutListener listener = new GlobalLayoutSpanUpdater(rv);
            rv.getViewTreeObserver().addOnGlobalLayoutListener(listener);
            return fallback;
        }
        Context ctx = rv.getContext();
        if (!DisplayUtils.allowsColumnAdjustment(ctx)) {
            return fallback;
        }
        int rvWidth = rv.getWidth();
        int displayWidth = DisplayUtils.getDisplayWidth(ctx);
        int spcCount = fallback;
        int spcWidth = displayWidth / spcCount;
        int adjustedSpcCount = spcCount;
        int minSpcSlack = Integer.MAX_VALUE;
        int lastSpcSlack = Integer.MAX_VALUE;
        // try up to nine extra columns and keep the count whose column width is closest to spcWidth
        for (int i = 0; i < 9; i++) {
            adjustedSpcCount = fallback + i;
            int adjustedSpcWidth = rvWidth / adjustedSpcCount;
            int adjustedSpcSlack = Math.abs(adjustedSpcWidth - spcWidth);
            // The loop ends once the slack is no better than the best so far and has grown since
            // the last step, because adding columns only shrinks the width further.
            if (adjustedSpcSlack >= minSpcSlack) {
                if (adjustedSpcSlack > lastSpcSlack) {
                    break;
                }
            }
            else {
                minSpcSlack = adjustedSpcSlack;
                spcCount = adjustedSpcCount;
            }
            lastSpcSlack = adjustedSpcSlack;
        }
        return spcCount;
    }
}
