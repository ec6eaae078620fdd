/*
 * Converts dp to pixels using the system display density, rounded: 15 dp at density 1.5 gives 23.
 */
package de.blinkt.openvpn;

import android.content.res.Resources;

public class Utils {
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
