/*
 * Converts dp to whole pixels using the context's display metrics.
 */
package biz.lanverel.openimagegallery;

import android.content.Context;
import android.util.TypedValue;

/**
 * Unit conversions for layout code.
 */
public class DisplayUtils {
    public static int dpToPixels(Context context, int dp) {
        // The cast truncates, so 3 dp at density 1.5 gives 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
