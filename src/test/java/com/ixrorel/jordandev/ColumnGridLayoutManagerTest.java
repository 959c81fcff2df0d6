/*
 * Robolectric tests that check which span count ColumnGridLayoutManager settles on for a
 * RecyclerView laid out at a fixed 2560 px width under different device configurations. The helper
 * builds the whole view tree inside a real activity and runs the main looper so that layout
 * happens before the span count is read.
 */
package com.ixrorel.jordandev;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private static final int RECYCLER_VIEW_WIDTH = 2560;

    /**
     * Returns the span count only after a full measure and layout pass, starting from a requested
     * count of 3.
     */
    private static int spanCountAfterLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        FrameLayout frame = new FrameLayout(activity);
        // Fixed width, wider than the screen
        frame.addView(recyclerView, new FrameLayout.LayoutParams(RECYCLER_VIEW_WIDTH,
                FrameLayout.LayoutParams.MATCH_PARENT));
        activity.setContentView(frame);
        // Layout is posted to the main looper, so without idling it the view would still have zero
        // width and the span count would be unchanged.
        shadowOf(Looper.getMainLooper()).idle();
        // Guards the arithmetic in the tests: the expected counts assume the view really is 2560
        // px wide.
        assertEquals(RECYCLER_VIEW_WIDTH, recyclerView.getWidth());
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-large-land-mdpi")
    public void largeScreenPicksSpanCountClosestToDefaultColumnWidth() {
        // Target column 1280 / 3 = 426 px; 2560 / 6 = 426 px
        assertEquals(6, spanCountAfterLayout());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-normal-port-mdpi")
    public void normalScreenKeepsDefaultSpanCount() {
        // Even at 2560 px, a normal-size portrait configuration leaves the requested 3 columns
        // untouched.
        assertEquals(3, spanCountAfterLayout());
    }
}
