/*
 * Lottie view that, after setReferenceView, ignores its animation's own size when measuring.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.widget.FrameLayout;

import com.airbnb.lottie.LottieAnimationView;

/**
 * Background animation of a container, sized against the reference container the same way as
 * ReferenceImageView.
 */
public class ReferenceLottieView extends LottieAnimationView {
    /**
     * Until setReferenceView is called this stays null and the view measures like a plain
     * LottieAnimationView.
     */
    public FrameLayout referenceView;

    public ReferenceLottieView(Context context) {
        super(context);
    }

    public void setReferenceView(FrameLayout referenceView) {
        this.referenceView = referenceView;
        // Posts requestLayout on this view whenever the reference's width or height changes.
        ReferenceImageView.followReference(this, referenceView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (referenceView == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // The reference's inner size is its size minus padding. A 300 px wide reference with 16 px
        // side padding gives 268, kept under AT_MOST 400 and replaced by EXACTLY 200.
        setMeasuredDimension(
                ReferenceImageView.referenceSize(widthMeasureSpec, referenceView.getWidth() - referenceView.getPaddingLeft() - referenceView.getPaddingRight()),
                ReferenceImageView.referenceSize(heightMeasureSpec, referenceView.getHeight() - referenceView.getPaddingTop() - referenceView.getPaddingBottom()));
    }
}
