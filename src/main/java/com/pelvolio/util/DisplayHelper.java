/*
 * Converts dp to pixels and reads the screen width, both from the system-wide display metrics.
 */
package com.pelvolio.util;

import android.content.res.Resources;

public class DisplayHelper {

    public static int dp2px(float dp) {
        // Adding 0.5 before the cast rounds to nearest: 3 dp at density 1.5 is 4.5, plus 0.5 is
        // 5.0, cast to 5.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Screen width in pixels.
     */
    public static int width() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
}
