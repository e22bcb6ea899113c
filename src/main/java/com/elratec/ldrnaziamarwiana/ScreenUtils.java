/*
 * Reads screen facts from a context's current resources: whether the layout size class is large or
 * above, and the display width in pixels.
 */
package com.elratec.ldrnaziamarwiana;

import android.content.Context;
import android.content.res.Configuration;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** Whether the screen size class is large or bigger. */
    public static boolean isLargeScreen(Context context) {
        // screenLayout packs other flags beside the size, so the size bits are masked out first;
        // the size constants rise from small to xlarge, so the comparison also accepts xlarge.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The display's width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
