package so.plotline.insights.Models;

import android.graphics.RectF;

import so.plotline.insights.FlowViews.FlowViewUtils;

/**
 * Where an element was found: its rect on screen and its rect within its own window. Flow
 * views are attached to the element's window, so the anchor is placed by the window rect.
 */
public class ViewPosition {
    public RectF screenRect;
    public RectF windowRect;

    public ViewPosition(RectF screenRect, RectF windowRect) {
        this.screenRect = screenRect;
        this.windowRect = windowRect;
    }

    /**
     * A new rect: the window rect moved by the layout offsets, which are in dp.
     */
    public RectF getAnchorRect(int offsetX, int offsetY) {
        RectF anchorRect = new RectF(windowRect);
        anchorRect.offset(FlowViewUtils.dpToPx(offsetX), FlowViewUtils.dpToPx(offsetY));
        return anchorRect;
    }
}
