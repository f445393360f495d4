/*
 * Static helpers that answer layout questions from the Context's current display metrics and
 * configuration.
 */
package com.belvevio;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * The display's shorter side in pixels: its width in portrait.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Both 1080x1920 and 1920x1080 give 1080, so the value stays the same across rotation.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Columns are adapted in landscape, where a list is wider than the screen width.
     */
    public static boolean shouldAdaptColumns(Context context) {
        // Reads the configuration on each call, so the answer follows the current rotation.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
