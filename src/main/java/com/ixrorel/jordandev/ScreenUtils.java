/*
 * Static helpers that read the current resource configuration and display metrics; the private
 * constructor prevents instances.
 */
package com.ixrorel.jordandev;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen size helpers for layout decisions
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * @return true when the screen size is large or xlarge
     */
    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits of screenLayout, and the size constants rise from
        // small to xlarge, so >= LARGE covers both large and xlarge.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * @return the display width in pixels
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
