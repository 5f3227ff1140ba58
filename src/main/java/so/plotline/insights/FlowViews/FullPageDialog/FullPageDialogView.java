/*
 * Shows one flow step as a full-screen Dialog and builds the same layered layout as the Activity
 * version. A FrameLayout holds the optionally scrollable content, an optional sticky view and a
 * video close button, and it sits inside the LinearLayout from the inflated dialog layout. The
 * static show method is the entry point: it sets the step and listener, applies cancelability and
 * calls setupView. setupView relies on setupBaseLayout to create rootLayout before the sticky view
 * and button are added to it. Cancelling the dialog is reported to the listener, and an IMAGE
 * background is loaded with Glide and set on the window when it arrives.
 */
package so.plotline.insights.FlowViews.FullPageDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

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

public class FullPageDialogView  extends Dialog {
    public View stickyView, contentView;
    public Layout primaryElement, stickyElement;
    public FrameLayout rootLayout;

    public ActionListener actionListener;
    public FlowStep flowStep;

    public FullPageDialogView(@NonNull Context context) {
        super(context, R.style.plotline_dialog_fullpage);

        //-----Setting Fullscreen----
        try {
            // These flags let the content extend under the status and navigation bars while
            // keeping the insets stable; a failure is only logged, so the dialog is still built.
            if (getWindow() != null) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }

        // The dialog layout is set as content here so that setupBaseLayout can later find
        // ll_dialog_layout by id.
        setContentView(LayoutInflater.from(context).inflate(R.layout.plotline_full_page_dialog, null));
        // Reads flowStep when fired, so the step must be set through setFlowStep first. Cancel
        // reports false as its sixth argument, while the close button reports true.
        setOnCancelListener(dialog -> {
            if(actionListener != null)
                actionListener.onAction(flowStep.stepId, null, null, null, null, false, true);
        });
        getWindow().getAttributes().windowAnimations = R.style.plotline_dialog_animation;
    }

    /**
     * Builds and configures the dialog but never calls Dialog.show, so the caller must display the
     * returned dialog; a null return means no content view could be created.
     */
    public static FullPageDialogView show(Activity activity, FlowStep flowStep, ActionListener actionListener) {
        FullPageDialogView dialog = new FullPageDialogView(activity);
        dialog.setFlowStep(flowStep);
        dialog.setActionListener(actionListener);
        // steps that must not be dismissed can't be cancelled
        if (flowStep != null && flowStep.dismissAfter.equals(-1)) {
            dialog.setCancelable(false);
        }
        // Runs after the step and listener are set, because setupView and the click handlers read
        // both.
        dialog.setupView(activity);
        if (dialog.contentView == null) {
            return null;
        }
        return dialog;
    }

    public void setFlowStep(FlowStep flowStep){
        this.flowStep = flowStep;
    }

    public void setActionListener(ActionListener actionListener){
        this.actionListener = actionListener;
    }

    public void close() {
        try {
            // Any exception from dismiss is logged rather than thrown, so callers never see a
            // failure from closing.
            this.dismiss();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void setupStickyLayout() {
        try {
            if (stickyView != null && stickyElement != null) {
                // add the sticky view to the root Layout
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(stickyElement.width == -1f ? FrameLayout.LayoutParams.MATCH_PARENT : FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = FlowViewBuilder.toGravity(stickyElement.alignX) | FlowViewBuilder.toGravity(stickyElement.alignY);
                // Margins are stored as top, right, bottom, left, hence indices 3, 0, 1, 2 for
                // setMargins(left, top, right, bottom).
                params.setMargins((int)FlowViewUtils.dpToPx(stickyElement.margin[3]), (int)FlowViewUtils.dpToPx(stickyElement.margin[0]), (int)FlowViewUtils.dpToPx(stickyElement.margin[1]), (int)FlowViewUtils.dpToPx(stickyElement.margin[2]));
                rootLayout.addView(stickyView, params);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void setupActionButtons(Context context){
        try {
            PlayerSettings videoSettings = flowStep.layout.videoSettings;
            // add the close buttons for video
            int iconWidth = (int)FlowViewUtils.dpToPx(videoSettings.minPipIconSize);
            // Any position other than END aligns the button to the start edge.
            int alignX = videoSettings.position.equals("END") ? Gravity.END : Gravity.START;
            ImageView closeButton = FlowViewUtils.createImageView(context, videoSettings.closeButtonUrl, iconWidth,
                    Gravity.TOP | alignX, (int)FlowViewUtils.dpToPx(videoSettings.margin[0]),
                    (int)FlowViewUtils.dpToPx(videoSettings.margin[1]), (int)FlowViewUtils.dpToPx(videoSettings.margin[2]),
                    (int)FlowViewUtils.dpToPx(videoSettings.margin[3]));
            if (closeButton != null) {
                rootLayout.addView(closeButton);
                closeButton.setOnClickListener(v -> {
                    // This does not dismiss the dialog itself; closing is left to the listener.
                    actionListener.onAction(flowStep.stepId, null, null, null, null, true, true);
                });
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public LinearLayout setupBaseLayout(){
        try {
            // Reuses the LinearLayout from the inflated layout rather than creating one, so the
            // constructor's setContentView must already have run.
            LinearLayout baseLayout = findViewById(R.id.ll_dialog_layout);
            if(flowStep != null){
                if(StyleHelper.isValidHexColor(flowStep.layout.styles.bgColor))
                    baseLayout.setBackgroundColor(Color.parseColor(flowStep.layout.styles.bgColor));
                // set radius for background
                if(flowStep.layout.styles.borderRadius != 0 && StyleHelper.isValidHexColor(flowStep.layout.styles.bgColor)) {
                    // Only the top-left and top-right corners get the radius and the bottom
                    // corners stay square. This drawable replaces the plain color set above.
                    float cornerRadius = FlowViewUtils.dpToPx(flowStep.layout.styles.borderRadius);
                    // Create corner radii: top-left, top-right, bottom-right, bottom-left

                    float[] radii = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0};

                    // Create a ShapeDrawable with a RoundRectShape
                    ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
                    drawable.getPaint().setColor(Color.parseColor(flowStep.layout.styles.bgColor)); // Set background color
                    baseLayout.setBackground(drawable);
                }
                // add the scrollview to make the content scrollable
                ScrollView scrollView = new ScrollView(getContext());
                // When scrolling is off, the ScrollView is left empty and unused, and contentView
                // is added to rootLayout directly further down.
                if(flowStep.enablePagePopScroll) {
                    scrollView.setFillViewport(true);
                    scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, // Width
                            ViewGroup.LayoutParams.MATCH_PARENT  // Height
                    ));
                    scrollView.addView(contentView);
                }
                // add a container for the stickyView and contentView
                this.rootLayout = new FrameLayout(getContext());
                this.rootLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                if(!flowStep.layout.styles.getBgImage().isEmpty()) {
                    // An IMAGE background goes on the dialog window, and the base layout turns
                    // transparent so the window background shows through. Other types get a
                    // background view inside rootLayout, behind the content added next.
                    if (Objects.equals(flowStep.layout.styles.bgType, "IMAGE")) {
                        setBackgroundImage(flowStep.layout.styles.bgImage, flowStep.layout.styles.bgType);
                        baseLayout.setBackgroundColor(Color.TRANSPARENT);
                    } else {
                        ImageView.ScaleType scaleType = FlowViewUtils.parseScaleType(flowStep.layout.styles);
                        FlowViewUtils.addBackgroundView(getContext(), rootLayout, flowStep.layout.styles.bgImage, scaleType, flowStep.layout.styles.bgType, flowStep.layout.width, flowStep.layout.height);
                    }
                }
                // The content is added after any background view so it is drawn on top of it.
                if(flowStep.enablePagePopScroll) {
                    this.rootLayout.addView(scrollView);
                } else
                    this.rootLayout.addView(contentView);
                // rootLayout is not attached yet; setupView adds it after the sticky view and
                // close button are in place.
                return baseLayout;
            } else {
                close();
            }
        } catch(Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }

    public void setupView(Activity activity) {
        // The first layout element is the main content; a second one, if present, is the sticky
        // element layered over it.
        this.primaryElement = flowStep.layout.layouts.get(0);
        if(flowStep.layout.layouts.size() > 1){
            this.stickyElement = flowStep.layout.layouts.get(1) ;
        }
        if(stickyElement != null)
            stickyView = FlowViewBuilder.createStepView(new ContextThemeWrapper(activity, R.style.plotline_modal), stickyElement, flowStep, actionListener, false);

        // FULLPAGEMODAL renders the whole flow; other step types render only the first layout
        // element.
        if(Objects.equals(flowStep.stepType, "FULLPAGEMODAL"))
            this.contentView = FlowViewBuilder.createFlowView(activity, flowStep, actionListener);
        else
            this.contentView = FlowViewBuilder.createStepView(new ContextThemeWrapper(activity, R.style.plotline_modal), primaryElement, flowStep, actionListener, false);
        // Leaving contentView null is how show knows to return null instead of the dialog.
        if(this.contentView == null) {
            return;
        }
        // Must come before setupStickyLayout and setupActionButtons, because it creates the
        // rootLayout they add to.
        LinearLayout baseLayout = setupBaseLayout();

        if(baseLayout == null)
            return;
        // add the content
        setupStickyLayout();

        setupActionButtons(activity);

        // Added last, so the sticky view and close button are already layered above the content
        // when rootLayout enters the dialog.
        baseLayout.addView(rootLayout);
    }

    public final void setBackgroundImage(String imageUrl, String type) {
        try {
            // Does nothing when there is no window, when the URL is null or empty, or when the
            // type is anything other than IMAGE.
            if (getWindow() == null || imageUrl == null || imageUrl.isEmpty() || !"IMAGE".equals(type)) {
                return;
            }
            // submit loads into no view, so the result reaches the dialog only through the
            // listener below; the 60000 ms timeout caps the wait at one minute.
            Glide.with(getContext())
                    .load(imageUrl)
                    .timeout(60000)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, @NonNull Target<Drawable> target, boolean isFirstResource) {
                            DebugHelper.logException(e);
                            // Returning false lets Glide go on with its usual failure handling
                            // after the exception is logged.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model, Target<Drawable> target, @NonNull DataSource dataSource, boolean isFirstResource) {
                            // The window is checked again because the image arrives only after the
                            // request completes.
                            if (getWindow() != null) {
                                getWindow().getDecorView().post(() -> getWindow().setBackgroundDrawable(resource));
                            }
                            // Returning false leaves the resource to Glide's normal handling as
                            // well.
                            return false;
                        }
                    })
                    .submit();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
