/*
 * Turns dp into pixels: dp times the screen dpi over the 160 dpi baseline, so 10 dp at 480 dpi
 * gives 30 px.
 */
package acr.browser.lightning.avd.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class Dimens {
    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }
}
