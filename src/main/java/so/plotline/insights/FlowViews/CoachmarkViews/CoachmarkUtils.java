/*
 * Unit conversion for coachmark sizes.
 */
package so.plotline.insights.FlowViews.CoachmarkViews;

import android.content.Context;
import android.util.TypedValue;

public class CoachmarkUtils {

    /**
     * Converts scaled pixels to whole pixels with the context's density and font scale.
     */
    public static int spToPx(Context context, float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }
}
