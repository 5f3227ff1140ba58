package so.plotline.insights.Models;

import android.graphics.RectF;

/**
 * Position of a Compose element as reported by the host app: the fragment it belongs to, its
 * rect on screen and when it was reported (System.currentTimeMillis).
 */
public class ComposeCoordinate {
    public String fragmentId;
    public RectF rect;
    public long updatedAt;

    public ComposeCoordinate(String fragmentId, RectF rect, long updatedAt) {
        this.fragmentId = fragmentId;
        this.rect = rect;
        this.updatedAt = updatedAt;
    }
}
