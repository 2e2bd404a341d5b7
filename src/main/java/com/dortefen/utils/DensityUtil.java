/*
 * Converts density-independent pixels to screen pixels for sizes set in code.
 */
package com.dortefen.utils;

import android.content.Context;

public final class DensityUtil {

    private DensityUtil() {
    }

    /**
     * Converts dp to px with the display density, rounded to the nearest pixel.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds: 3dp at density 1.5 is 4.5, plus 0.5 is 5.0, which
        // gives 5.
        return (int) (dpValue * scale + 0.5f);
    }
}
