package com.quavavo.health.util;

import android.content.Context;

public class PxUtils {

    /**
     * Rounds to the nearest pixel, e.g. 5 dp at density 2.75 gives 14.
     */
    public static int dpToPx(int dp, Context context) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
