/*
 * Shows one flow step as a full-screen Activity. The step and listener come from static fields
 * that setFlowStepAndActionListener must fill before the Activity starts. onCreate finishes any
 * earlier instance, records itself in a weak static reference and builds the UI: setupView creates
 * the content and optional sticky views, setupBaseLayout wraps the content in a ScrollView inside
 * a FrameLayout, and the sticky view and a video close button are layered on top before the whole
 * tree is added to the window. dismissActivity and isShowing let other code finish or check the
 * current screen without holding a strong reference.
 */
package so.plotline.insights.FlowViews.FullPageDialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;
import java.util.Objects;

import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.FlowViews.FlowViewUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.FlowController.ActionListener;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.PlayerSettings;
import so.plotline.insights.R;

public class FlowActivity extends Activity {
    /**
     * Weak so the static field does not keep a finished Activity alive; it is set in onCreate and
     * cleared in onDestroy.
     */
    public static WeakReference<FlowActivity> instance;

    /**
     * Static because the Activity takes no arguments at launch; setupView and the close button
     * read it, so it must be set before starting.
     */
    public static FlowStep flowStep;
    public static ActionListener actionListener;

    public View stickyView, contentView;
    public Layout primaryElement, stickyElement;
    public FrameLayout rootLayout;

    public static boolean isShowing() {
        // Checks only that the reference is set, not that the Activity it points to is still
        // alive; it turns false once onDestroy clears it.
        return (instance != null);
    }

    /** Static method to dismiss the activity if it's active. */
    public static void dismissActivity() {
        try {
            // The referent may already have been collected, in which case get() returns null and
            // nothing is finished.
            FlowActivity activity = (instance != null) ? instance.get() : null;
            if (activity != null) {
                activity.finish();
            }
        } catch(Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static void setFlowStepAndActionListener(FlowStep flowStep, ActionListener actionListener) {
        FlowActivity.flowStep = flowStep;
        FlowActivity.actionListener = actionListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags and features are requested before setupView adds any content, since
        // features cannot be requested once content exists.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        // Runs before instance is replaced, so it finishes the previously shown FlowActivity, if
        // any, and only this one stays on screen.
        dismissActivity();
        instance = new WeakReference<>(this);
        setupView();
    }

    @Override
    public void onDestroy() {
        if (instance != null && instance.get() == this) instance = null;
        super.onDestroy();
    }

    public void setupStickyLayout() {
        try {
            if (stickyView != null) {
                // add the sticky view to the root Layout
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // The horizontal and vertical alignments are OR-ed into one gravity; END with
                // BOTTOM, for example, places the view in the bottom-right corner.
                params.gravity = FlowViewBuilder.toGravity(stickyElement.alignX) | FlowViewBuilder.toGravity(stickyElement.alignY);
                // The margin array is stored as top, right, bottom, left, so indices 3, 0, 1, 2
                // map onto setMargins(left, top, right, bottom).
                params.setMargins((int)FlowViewUtils.dpToPx(stickyElement.margin[3]), (int)FlowViewUtils.dpToPx(stickyElement.margin[0]), (int)FlowViewUtils.dpToPx(stickyElement.margin[1]), (int)FlowViewUtils.dpToPx(stickyElement.margin[2]));
                // Added after the ScrollView, so the FrameLayout draws it above the scrolling
                // content.
                rootLayout.addView(stickyView, params);
            }
        } catch(Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void setupActionButtons() {
        try {
            PlayerSettings videoSettings = flowStep.layout.videoSettings;
            // add the close buttons for video
            int iconWidth = (int)FlowViewUtils.dpToPx(videoSettings.minPipIconSize);
            // Any position other than END, including an unexpected value, aligns the button to the
            // start edge.
            int alignX = videoSettings.position.equals("END") ? Gravity.END : Gravity.START;
            // Unlike the sticky margins, the video margins are taken in left, top, right, bottom
            // order straight from indices 0 to 3.
            int lMargin = (int)FlowViewUtils.dpToPx(videoSettings.margin[0]);
            int tMargin = (int)FlowViewUtils.dpToPx(videoSettings.margin[1]);
            int rMargin = (int)FlowViewUtils.dpToPx(videoSettings.margin[2]);
            int bMargin = (int)FlowViewUtils.dpToPx(videoSettings.margin[3]);
            ImageView closeButton = FlowViewUtils.createImageView(FlowActivity.this, videoSettings.closeButtonUrl, iconWidth, Gravity.TOP | alignX, lMargin, tMargin, rMargin, bMargin);
            // createImageView may return null, and then no close button is added.
            if (closeButton != null) {
                rootLayout.addView(closeButton);
                closeButton.setOnClickListener(v -> {
                    // The listener is told about the close first; this Activity then finishes
                    // itself only for steps of type ACTIVITY, and other types leave closing to the
                    // listener.
                    actionListener.onAction(flowStep.stepId, null, null, null, null, true, true);
                    if(Objects.equals(flowStep.stepType, "ACTIVITY"))
                        dismissActivity();
                });
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public LinearLayout setupBaseLayout(){
        try {
            LinearLayout baseLayout = new LinearLayout(this);
            baseLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            // Without a step the Activity finishes itself and null is returned, which ends
            // setupView early.
            if(flowStep != null){
                if(StyleHelper.isValidHexColor(flowStep.layout.styles.bgColor))
                    baseLayout.setBackgroundColor(Color.parseColor(flowStep.layout.styles.bgColor));
                // set radius for background
                if(flowStep.layout.styles.borderRadius != 0 && StyleHelper.isValidHexColor(flowStep.layout.styles.bgColor)) {
                    // Only the first four radii are set, which are the x and y radii of the
                    // top-left and top-right corners, so the bottom corners stay square. This
                    // drawable replaces the plain color set just above.
                    float cornerRadius = FlowViewUtils.dpToPx(flowStep.layout.styles.borderRadius);
                    // Create corner radii: top-left, top-right, bottom-right, bottom-left

                    float[] radii = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0};

                    // Create a ShapeDrawable with a RoundRectShape
                    ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
                    drawable.getPaint().setColor(Color.parseColor(flowStep.layout.styles.bgColor)); // Set background color
                    baseLayout.setBackground(drawable);
                }
                // add the scrollview to make the content scrollable
                ScrollView scrollView = new ScrollView(this);
                // fillViewport stretches short content to the full height instead of leaving it at
                // its wrapped size.
                scrollView.setFillViewport(true);
                scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, // Width
                        ViewGroup.LayoutParams.MATCH_PARENT  // Height
                ));
                // contentView must already exist here; setupView creates it before calling this
                // method.
                scrollView.addView(this.contentView);
                // add a container for the stickyView and contentView
                this.rootLayout = new FrameLayout(this);
                this.rootLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // The background view is added before the ScrollView so it sits beneath the
                // content.
                if(!flowStep.layout.styles.getBgImage().isEmpty()) {
                    ImageView.ScaleType scaleType = FlowViewUtils.parseScaleType(flowStep.layout.styles);
                    FlowViewUtils.addBackgroundView(this, rootLayout, flowStep.layout.styles.bgImage, scaleType, flowStep.layout.styles.bgType, flowStep.layout.width, flowStep.layout.height);
                }
                this.rootLayout.addView(scrollView);
                // rootLayout is built here but attached by setupView only after the sticky view
                // and close button have been added to it.
                return baseLayout;
            } else {
                dismissActivity();
            }
        } catch(Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }

    public void setupView() {
        if (flowStep == null) {
            dismissActivity();
            return;
        }
        // Assumes at least one layout element; a second one, when present, becomes the sticky
        // element layered over the content.
        primaryElement = flowStep.layout.layouts.get(0);
        if(flowStep.layout.layouts.size() > 1) {
            stickyElement = flowStep.layout.layouts.get(1);
        }

        if(stickyElement != null)
            // generate the stickyView
            stickyView = FlowViewBuilder.createStepView(new ContextThemeWrapper(this, R.style.plotline_modal), stickyElement, flowStep, actionListener, false);

        // FULLPAGEMODAL steps render the whole flow view; any other type renders only the first
        // layout element.
        if(Objects.equals(flowStep.stepType, "FULLPAGEMODAL"))
            this.contentView = FlowViewBuilder.createFlowView(this, flowStep, actionListener);
        else
            this.contentView = FlowViewBuilder.createStepView(new ContextThemeWrapper(this, R.style.plotline_modal), primaryElement, flowStep, actionListener, false);
        if(this.contentView == null) {
            dismissActivity();
            return;
        }
        // Must run before setupStickyLayout and setupActionButtons, because both add to the
        // rootLayout created here.
        LinearLayout baseLayout = setupBaseLayout();

        if(baseLayout == null)
            return;
        // add the content
        setupStickyLayout();

        setupActionButtons();

        baseLayout.addView(rootLayout);

        // Both dimensions are MATCH_PARENT, so the base layout fills the fullscreen window.
        addContentView(baseLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }
}
