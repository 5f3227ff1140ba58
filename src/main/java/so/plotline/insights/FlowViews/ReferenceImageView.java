package so.plotline.insights.FlowViews;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Background image of a container. Unless its parent gives it an exact size, it takes the size of
 * the reference container, so a large picture never makes the container bigger than its content.
 */
public class ReferenceImageView extends ImageView {
    public FrameLayout referenceView;

    public ReferenceImageView(Context context) {
        super(context);
    }

    public void setReferenceView(FrameLayout referenceView) {
        this.referenceView = referenceView;
        followReference(this, referenceView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (referenceView == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(
                referenceSize(widthMeasureSpec, referenceView.getWidth() - referenceView.getPaddingLeft() - referenceView.getPaddingRight()),
                referenceSize(heightMeasureSpec, referenceView.getHeight() - referenceView.getPaddingTop() - referenceView.getPaddingBottom()));
    }

    /**
     * An exact size from the parent is kept. Otherwise the reference's inner size is used, within
     * the parent's limit; before the reference's first layout that size is 0.
     */
    public static int referenceSize(int measureSpec, int referenceSize) {
        int size = MeasureSpec.getSize(measureSpec);
        int reference = Math.max(0, referenceSize);
        switch (MeasureSpec.getMode(measureSpec)) {
            case MeasureSpec.EXACTLY:
                return size;
            case MeasureSpec.AT_MOST:
                return Math.min(size, reference);
            default:
                return reference;
        }
    }

    /**
     * Measures the view again whenever the reference container changes size, so the background
     * follows the content laid out beside it.
     */
    public static void followReference(View view, FrameLayout reference) {
        if (reference == null) return;
        reference.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                view.post(view::requestLayout);
            }
        });
    }
}
