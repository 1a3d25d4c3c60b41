/*
 * Stand-in for the barcode scanner library's DisplayUtils (me.dm7.barcodescanner, not served by
 * any registry here): only the orientation query that ViewFinderView calls.
 */
package me.dm7.barcodescanner.core;

import android.content.Context;
import android.content.res.Configuration;

public final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * Configuration.ORIENTATION_PORTRAIT (1) when the screen is taller than wide, else
     * ORIENTATION_LANDSCAPE (2).
     */
    public static int getScreenOrientation(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.screenHeightDp >= configuration.screenWidthDp
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
    }
}
