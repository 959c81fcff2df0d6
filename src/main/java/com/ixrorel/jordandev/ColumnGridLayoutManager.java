package com.ixrorel.jordandev;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that tries to give each span as close as possible to the desired column width
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * One-shot listener. It removes itself on the first layout pass, then recomputes the span
     * count once the view has a width.
     */
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Listen only once
            // removeGlobalOnLayoutListener was deprecated in API 16 in favour of
            // removeOnGlobalLayoutListener, which does not exist below 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Set updated span count to layout manager
            GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
            // Starts from the latest stored spanCount and assumes the view still uses a
            // GridLayoutManager.
            layoutManager.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    protected int spanCount;
    /**
     * Weak so the layout manager does not keep the view alive. An empty reference means not
     * attached, and the default is returned.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int span) {
        super(context, span);
    }

    protected final int calculateSpanCount(int defaultSpanCount) {

        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
            return defaultSpanCount;

        int spanCount;
        // A width of 0 means not laid out yet, so the listener repeats the calculation after
        // layout.
        if (recyclerView.getWidth() == 0) {
            // Not laid out yet, recalculate after layout
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            spanCount = defaultSpanCount;
        } else {
            Context cx = recyclerView.getContext();
            if (ScreenUtils.isLargeScreen(cx)) {
                spanCount = defaultSpanCount;
                int recyclerViewWidth = recyclerView.getWidth();
                // defaultSpanCount must be positive, or this divides by zero. For example, a
                // screen width of 1200 with a default of 3 targets 400 px columns. On a 1000 px
                // view, 3 spans give 333 (diff 67) and 4 give 250 (diff 150), so the loop stops
                // and 3 is kept.
                int bestColumnWidth = ScreenUtils.getScreenWidth(cx)/spanCount;
                int columnWidthDiffMin = Integer.MAX_VALUE;
                int columnWidthDiff;
                int columnWidthDiffPrev = Integer.MAX_VALUE;
                // Try up to 8 more spans, stop once the difference grows again
                for (int i = 0; i < 9; i++) {
                    int spanCountTmp = defaultSpanCount + i;
                    int columnWidth = recyclerViewWidth / spanCountTmp;
                    columnWidthDiff = Math.abs(columnWidth-bestColumnWidth);
                    if (columnWidthDiff < columnWidthDiffMin) {
                        columnWidthDiffMin = columnWidthDiff;
                        spanCount = spanCountTmp;
                    } else if (columnWidthDiff > columnWidthDiffPrev) {
                        break;
                    }
                    columnWidthDiffPrev = columnWidthDiff;
                }
            } else {
                spanCount = defaultSpanCount;
            }
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Set ref on attach
        this.recyclerViewRef = new WeakReference<>(view);
        // Update span count on attach
        setSpanCount(calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Clear ref on detach
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        // Remember current span count value
        this.spanCount = spanCount;
    }
}
