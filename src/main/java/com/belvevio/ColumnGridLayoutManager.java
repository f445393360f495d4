/*
 * Lays out a grid whose column count may grow so that each cell on the RecyclerView stays close to
 * the width a cell would have if the screen were split into the requested number of columns.
 * onAttachedToWindow keeps a weak reference to the view and applies calculateSpanCount. If the
 * view has no width yet, a SpanUpdater reruns the calculation once, after the next layout pass.
 * The requested count stays in the spanCount field, while computed counts go straight to the
 * superclass.
 */
package com.belvevio;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);

    }

    /**
     * Returns the requested count unchanged when the view is detached, not yet measured, or
     * ScreenUtils.shouldAdaptColumns is false.
     */
    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }

        int recyclerViewWidth = recyclerView.getWidth();

        if (recyclerViewWidth == 0) {
            // The view has not been measured yet. A temporary OnGlobalLayoutListener
            // recomputes the span once the layout is finished; until then the
            // original span count is kept.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanUpdater(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.shouldAdaptColumns(context)) {
            int referenceWidth = ScreenUtils.getScreenWidth(context) / spanCount;
            int bestSpanCount = spanCount;
            int previousWidthDiff = Integer.MAX_VALUE;
            int bestWidthDiff = Integer.MAX_VALUE;
            // Tries at most nine counts, from spanCount to spanCount + 8, and never goes below
            // spanCount. Example: screen 1080 and spanCount 3 give a reference width of 360; for a
            // 1600-wide view, 3 gives a difference of 173, 4 gives 40, 5 ties at 40 and 6 gives
            // 94, which stops the loop, so 4 is chosen.
            for (int iSpanCount = bestSpanCount; iSpanCount < spanCount + 9; ++iSpanCount) {
                int viewWidth = recyclerViewWidth / iSpanCount;
                int widthDiff = Math.abs(viewWidth - referenceWidth);
                if (widthDiff < bestWidthDiff) {
                    bestSpanCount = iSpanCount;
                    bestWidthDiff = widthDiff;
                } else if (widthDiff > previousWidthDiff) {
                    // Optimum found
                    break;
                }
                previousWidthDiff = widthDiff;
            }

            return bestSpanCount;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);

        // Calls super directly so that the spanCount field keeps the requested value.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Later calculations then return the requested count unchanged.
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps the requested count, the input for every calculation. Computed counts go to the
        // super class directly, so they never replace it.
        this.spanCount = spanCount;
    }

    /**
     * Holds its view strongly until it fires, then removes itself before recalculating, so it runs
     * only once; removeOnGlobalLayoutListener exists only from Jelly Bean on, so older versions
     * use the deprecated name.
     */
    protected final class SpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // If the width is still 0 this registers another updater, and if the view has detached
            // meanwhile the requested count is applied.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
