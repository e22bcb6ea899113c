/*
 * A grid layout manager that, on large screens, raises the span count so each column stays close
 * to the width the base count would give across the whole screen. setSpanCount stores the base
 * count. The RecyclerView is held weakly between attach and detach. Each recalculation starts from
 * the base count, and if the view has no width yet, a one-shot global layout listener repeats the
 * calculation after layout.
 */
package com.elratec.ldrnaziamarwiana;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Base span count as last given to setSpanCount; computed counts go only to the superclass, so
     * this value never drifts.
     */
    protected int spanCount;
    /**
     * Empty until attach and cleared again on detach, so calculateSpanCount returns the base count
     * while detached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Tries candidates from the base count up to base plus 8. Example: screen 1200, base 2 and
     * view 1800 give a target of 600; candidate 2 misses by 300, 3 by 0 and 4 by 150, so 3 is
     * returned.
     */
    protected final int calculateSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // The width is not known before the first layout pass.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return defaultSpanCount;
        }
        Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            int width = recyclerView.getWidth();
            int targetColumnWidth = ScreenUtils.getScreenWidth(context) / defaultSpanCount;
            int previousDiff = Integer.MAX_VALUE;
            int bestDiff = Integer.MAX_VALUE;
            int bestSpanCount = defaultSpanCount;
            int step = 0;
            // Pick the span count whose column width is closest to the target, stopping once it moves away.
            while (step < 9) {
                int candidate = step + defaultSpanCount;
                int diff = Math.abs((width / candidate) - targetColumnWidth);
                if (diff < bestDiff) {
                    bestSpanCount = candidate;
                    bestDiff = diff;
                } else if (diff > previousDiff) {
                    return bestSpanCount;
                }
                step++;
                previousDiff = diff;
            }
            return bestSpanCount;
        }
        return defaultSpanCount;
    }

    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // super keeps the given count in spanCount, so a later attach starts from it again.
        super.setSpanCount(calculateSpanCount(this.spanCount));
    }

    /**
     * Dropping the reference lets the view be collected and makes later calculations use the base
     * count.
     */
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Applies the count and also records it as the base for later recalculations.
     */
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Removes itself first so it fires only once; below Jelly Bean the older method name does
         * the same removal.
         */
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.calculateSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
