/*
 * Grid layout manager that, when DisplayUtils enables adaptive columns, widens the span count to
 * fit its RecyclerView. setSpanCount records the requested count in columnCount; on attach, or
 * after the first layout if the view has no width yet, computeSpanCount turns that count into a
 * width-fitted one. The fitted count is applied through super.setSpanCount so columnCount keeps
 * the requested base for the next recomputation.
 */
package com.FenraRix;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    protected int columnCount;
    /**
     * Empty until attached and again after detach; while empty, computeSpanCount returns the
     * requested count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }

    /**
     * Registered when the view has no width yet; it removes itself on the first layout callback so
     * it fires once, using the removal method the running platform version provides.
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout()
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Calls the superclass directly so columnCount keeps the requested count rather than
            // the fitted one.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
        }
    }

    /**
     * Tries from spanCount up to spanCount + 8 columns, never fewer, and stops early once the
     * difference starts rising again; ties keep the smaller count.
     */
    protected final int computeSpanCount(int spanCount)
    {
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return spanCount;
        }

        int viewWidth = recyclerView.getWidth();

        // Not laid out yet: recompute once the width is known
        if (viewWidth == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();

        if (DisplayUtils.useAdaptiveColumns(context)) {
            int screenWidth = DisplayUtils.getScreenWidth(context);
            // Example: screen 1080, spanCount 3 gives a target of 360; in a view 1600 wide, 3
            // columns give 533 (off by 173), 4 give 400 (40), 5 give 320 (40, no better), 6 give
            // 266 (94, rising), so 4 is chosen.
            int targetColumnWidth = screenWidth / spanCount;
            int minDifference = Integer.MAX_VALUE;
            int bestSpanCount = spanCount;
            int previousDifference = Integer.MAX_VALUE;

            // Pick the span count whose column width is closest to the target width
            for (int spanCountStep = 0; spanCountStep < 9; ++spanCountStep) {
                int newSpanCount = spanCount + spanCountStep;
                int newColumnWidth = viewWidth / newSpanCount;
                int newDifference = Math.abs(newColumnWidth - targetColumnWidth);

                if (newDifference < minDifference) {
                    minDifference = newDifference;
                    bestSpanCount = newSpanCount;

                } else if (newDifference > previousDifference) {
                    break;
                }

                previousDifference = newDifference;
            }

            return bestSpanCount;

        } else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);
        // Recorded before computing, since computeSpanCount reads the view from this reference.
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        // The span count asked for, which is the base for each recomputation. The computed count
        // bypasses this through super.setSpanCount.
        columnCount = spanCount;
    }
}
