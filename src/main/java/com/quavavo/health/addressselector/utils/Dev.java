/*
 * Converts dp to whole pixels by scaling with the display density.
 */
package com.quavavo.health.addressselector.utils;

import android.content.Context;

public class Dev {
    public static int dp2px(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Ceil rounds up, so 1.2dp at density 2.0 gives 2.4 and then 3.
        return (int)Math.ceil(dp * scale);
    }
}
