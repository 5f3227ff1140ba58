/*
 * Draws a coachmark over the window's decor view from what a CoachmarkBuilder holds: an optional
 * dim overlay, a large circle in the background colour around the anchor, a see-through target
 * circle of targetRadius dp over the anchor with a ring in the border colour, and the title and
 * description next to the target, on the side of the content view with more room. A touch ends
 * the coachmark through the dismiss listener: anywhere when dismissOnTouch is set, otherwise only
 * on the target.
 */
package so.plotline.insights.FlowViews.CoachmarkViews;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.ColorUtils;

import so.plotline.insights.CoachmarkDismissListener;
import so.plotline.insights.FlowViews.FlowViewUtils;
import so.plotline.insights.R;

public class CoachmarkView extends View {

    public final ViewGroup rootView;
    public final ViewGroup contentView;
    public final CoachmarkBuilder builder;
    public final CoachmarkDismissListener dismissListener;

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float margin = FlowViewUtils.dpToPx(24);
    public final float gap = FlowViewUtils.dpToPx(8);

    /**
     * Target centre and radii, and the top-left corner of the text block, in this view's
     * coordinates; set in onLayout.
     */
    public float centerX, centerY, targetRadius, outerRadius, textLeft, textTop;
    public StaticLayout titleLayout, descriptionLayout;

    public CoachmarkView(Activity activity, ViewGroup rootView, ViewGroup contentView, CoachmarkBuilder builder, CoachmarkDismissListener dismissListener) {
        super(activity);
        this.rootView = rootView;
        this.contentView = contentView;
        this.builder = builder;
        this.dismissListener = dismissListener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The builder's bounds are window coordinates (ViewPosition.getAnchorRect); this view fills
        // the root view, so they are shifted by the root's position in the window.
        int[] rootLocation = new int[2];
        int[] contentLocation = new int[2];
        rootView.getLocationInWindow(rootLocation);
        contentView.getLocationInWindow(contentLocation);
        Rect bounds = builder.getBounds();
        centerX = bounds.exactCenterX() - rootLocation[0];
        centerY = bounds.exactCenterY() - rootLocation[1];
        targetRadius = FlowViewUtils.dpToPx(builder.targetRadius);

        // The text stays inside the content view, margin away from its sides.
        float areaLeft = contentLocation[0] - rootLocation[0];
        float areaTop = contentLocation[1] - rootLocation[1];
        float areaWidth = contentView.getWidth() > 0 ? contentView.getWidth() : getWidth();
        float areaHeight = contentView.getHeight() > 0 ? contentView.getHeight() : getHeight();
        int textWidth = (int) Math.max(0, areaWidth - 2 * margin);
        if (builder.maxWidth > 0) {
            textWidth = Math.min(textWidth, builder.maxWidth);
        }

        titleLayout = makeLayout(builder.titleText, builder.getTitleTextSize(getContext()), builder.getTitleColor(getContext()),
                builder.titleAlpha, builder.titleTypeface, textWidth);
        descriptionLayout = makeLayout(builder.descriptionText, builder.getDescriptionTextSize(getContext()),
                builder.getDescriptionColor(getContext()), builder.descriptionAlpha, builder.descriptionTypeface, textWidth);
        float textHeight = titleLayout.getHeight() + gap + descriptionLayout.getHeight();

        textLeft = Math.max(areaLeft + margin, Math.min(centerX - textWidth / 2f, areaLeft + areaWidth - margin - textWidth));
        // Below the target when it sits in the upper half of the content, above it otherwise.
        if (centerY < areaTop + areaHeight / 2f) {
            textTop = centerY + targetRadius + margin;
        } else {
            textTop = centerY - targetRadius - margin - textHeight;
        }

        // The outer circle reaches the farthest corner of the text block, plus a margin.
        float dx = Math.max(Math.abs(textLeft - centerX), Math.abs(textLeft + textWidth - centerX));
        float dy = Math.max(Math.abs(textTop - centerY), Math.abs(textTop + textHeight - centerY));
        outerRadius = Math.max((float) Math.hypot(dx, dy), targetRadius) + margin;
    }

    public final StaticLayout makeLayout(CharSequence text, int textSize, Integer color, float alpha, Typeface typeface, int width) {
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setColor(ColorUtils.setAlphaComponent(color != null ? color
                : FlowViewUtils.getColorCompat(getContext(), R.color.plotline_title), (int) (alpha * 255)));
        if (typeface != null) {
            textPaint.setTypeface(typeface);
        }
        return new StaticLayout(text != null ? text : "", textPaint, width, Layout.Alignment.ALIGN_NORMAL,
                builder.lineSpacing, 0, false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (titleLayout == null) {
            return;
        }
        Path target = new Path();
        target.addCircle(centerX, centerY, targetRadius, Path.Direction.CW);

        if (builder.showOverlay) {
            Path overlay = new Path(target);
            overlay.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            overlay.setFillType(Path.FillType.EVEN_ODD);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x99000000);
            canvas.drawPath(overlay, paint);
        }

        Integer backgroundColor = builder.getBackgroundColor(getContext());
        Path outer = new Path(target);
        outer.addCircle(centerX, centerY, outerRadius, Path.Direction.CW);
        outer.setFillType(Path.FillType.EVEN_ODD);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor != null ? backgroundColor
                : FlowViewUtils.getColorCompat(getContext(), R.color.plotline_flows_background));
        canvas.drawPath(outer, paint);

        Integer borderColor = builder.getBorderColor(getContext());
        if (borderColor != null) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(FlowViewUtils.dpToPx(2));
            paint.setColor(borderColor);
            canvas.drawCircle(centerX, centerY, targetRadius, paint);
        }

        canvas.save();
        canvas.translate(textLeft, textTop);
        titleLayout.draw(canvas);
        canvas.translate(0, titleLayout.getHeight() + gap);
        descriptionLayout.draw(canvas);
        canvas.restore();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is consumed, so the app below does not react while the coachmark shows.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            boolean onTarget = Math.hypot(event.getX() - centerX, event.getY() - centerY) <= targetRadius;
            if (builder.dismissOnTouch || onTarget) {
                dismissListener.onDismiss();
            }
        }
        return true;
    }
}
