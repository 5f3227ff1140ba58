/*
 * Full-screen backdrop behind a tooltip: fills the view with the backdrop colour and leaves a hole
 * around the anchor, grown by the padding on every side. Shape 1 makes the hole an oval, any other
 * shape a rectangle with the given corner radius (2 is what a backdrop step uses).
 */
package so.plotline.insights.FlowViews.TooltipViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public class OverlayView extends View {

    public final RectF anchorRect;
    public final int overlayShape;
    public final float padding;
    public final float cornerRadius;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public OverlayView(Context context, RectF anchorRect, int overlayShape, float padding, int color, float cornerRadius) {
        super(context);
        this.anchorRect = anchorRect;
        this.overlayShape = overlayShape;
        this.padding = padding;
        this.cornerRadius = cornerRadius;
        paint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Path path = new Path();
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (anchorRect != null) {
            // The anchor is in window coordinates; this view's own window position is taken off.
            int[] location = new int[2];
            getLocationInWindow(location);
            RectF hole = new RectF(anchorRect);
            hole.offset(-location[0], -location[1]);
            hole.inset(-padding, -padding);
            if (overlayShape == 1) {
                path.addOval(hole, Path.Direction.CW);
            } else {
                path.addRoundRect(hole, cornerRadius, cornerRadius, Path.Direction.CW);
            }
            path.setFillType(Path.FillType.EVEN_ODD);
        }
        canvas.drawPath(path, paint);
    }
}
