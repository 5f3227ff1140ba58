/*
 * Shows one of two child step views, built from the first two nested layouts, inside a frame sized
 * from the layout's dp width and height. The first child shows while the reward settings are not
 * yet revealed, and the second shows once they are. The constructor builds both children, posts a
 * first render to the main thread, then hands the reveal image URL and this view to the image
 * loader. The loader's callback writes the result into the shared RevealLayer and renders again,
 * which swaps the child.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import so.plotline.insights.FlowController;
import so.plotline.insights.Helpers.ImageLoader;
import so.plotline.insights.Helpers.JsonUtils;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.RevealLayer;

/**
 * Shows the first of two layouts until the reveal completes, then the second one
 */
public class RevealView extends FrameLayout {
    public RevealLayer reveal;
    public View hiddenView;
    public View revealedView;
    public double heightDp;
    public double widthDp;

    public FlowStep flowStep;
    public FlowController.ActionListener actionListener;

    public RevealView(Context context, Layout layout, FlowStep flowStep, FlowController.ActionListener actionListener) {
        super(context);

        this.reveal = layout.rewardSettings;
        this.heightDp = layout.height;
        this.widthDp = layout.width;
        this.flowStep = flowStep;
        this.actionListener = actionListener;

        // If the constructor is called directly with fewer than two nested layouts, both views
        // stay null and renderViews adds no child.
        if (layout.layouts.size() > 1) {
            this.revealedView = FlowViewBuilder.createStepView(context, layout.layouts.get(1), flowStep, actionListener, false, false);
            this.hiddenView = FlowViewBuilder.createStepView(context, layout.layouts.get(0), flowStep, actionListener, false, false);
        }

        renderViews();

        startReveal();
    }

    /**
     * Returns null unless the layout has at least two nested layouts, so callers must check the
     * result before adding it.
     */
    @Nullable
    public static RevealView create(Context context, Layout layout, FlowStep flowStep, FlowController.ActionListener actionListener) {
        if (layout.layouts.size() < 2) {
            return null;
        }

        return new RevealView(context, layout, flowStep, actionListener);
    }

    public final void renderViews() {
        // Posted to the main looper so the view tree is only changed on the UI thread, whichever
        // thread calls this, including the image loader callback.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (reveal != null) {
                // Clears the previous child so that switching from the hidden to the revealed view
                // leaves exactly one child.
                this.removeAllViews();

                // Sizes are converted from dp to pixels only when positive; otherwise the size
                // already in the layout params is kept.
                if (widthDp > 0) {
                    this.getLayoutParams().width = JsonUtils.toPixelSize(widthDp);
                }

                if (heightDp > 0) {
                    this.getLayoutParams().height = JsonUtils.toPixelSize(heightDp);
                }

                if (reveal.revealed) {
                    if (revealedView != null)
                        this.addView(revealedView, new LayoutParams(JsonUtils.toPixelSize(widthDp), JsonUtils.toPixelSize(heightDp)));
                } else {
                    if (hiddenView != null)
                        this.addView(hiddenView, new LayoutParams(JsonUtils.toPixelSize(widthDp), JsonUtils.toPixelSize(heightDp)));
                }
            }
        });
    }

    public final void startReveal() {
        // Nothing is loaded when there are no reward settings or the reveal already happened; an
        // already revealed layer shows the second layout on the first render.
        if (reveal != null && !reveal.revealed) {
            ImageLoader.getInstance()
                    .load(reveal.imageUrl, this, revealed -> {
                        // Writes into the same RevealLayer object that the layout's rewardSettings
                        // holds, so the flag persists on that model.
                        reveal.revealed = revealed;
                        renderViews();
                    });
        }
    }
}
