/*
 * Shows one flow step as a PopupWindow placed against a screen rectangle, with an optional
 * pointing arrow, an optional overlay added to the root view, and enter and exit transitions.
 * Builder.build reads the FlowStep to choose gravity, arrow, touch rules, margins and colors,
 * builds the content view, and the constructor then creates the popup and its LinearLayout
 * container. show shows the window, and a chain of one-shot global layout listeners runs in
 * order: sizeListener clamps width, places the window and adds the overlay; positionListener
 * aligns the arrow; then animationListener and showCallbackListener run the entry transition and
 * reveal the container. Touches, key presses, anchor scrolling and root visibility all end in
 * handleAction or dismiss, and onDismiss tears down listeners, overlay and the arrow loop.
 */
package so.plotline.insights.FlowViews.TooltipViews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.ViewTreeObserver.OnScrollChangedListener;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import so.plotline.insights.FlowController.ActionListener;
import so.plotline.insights.FlowController.FlowView;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.FlowViews.FlowViewUtils;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.JsonUtils;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.Models.ActionData;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.Styles;
import so.plotline.insights.Models.ViewPosition;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;

/**
 * Implements OnDismissListener so that any close of the popup window, whether from dismissPopup or
 * from the window itself, runs the cleanup in onDismiss; show, isShowing, dismiss and
 * handleAction are the FlowView overrides.
 */
public class Tooltip implements PopupWindow.OnDismissListener, FlowView{

    private static final String TAG = Tooltip.class.getSimpleName();

    /**
     * These constants are resource ids, not values; build resolves them through the context's
     * Resources only when the step or builder left the matching value unset.
     */
    private static final int BACKGROUND_COLOR = R.color.plotline_flows_background;
    private static final int ARROW_WIDTH = R.dimen.plotline_arrow_width;
    private static final int ARROW_HEIGHT = R.dimen.plotline_arrow_height;
    private static final int OVERLAY_OFFSET = R.dimen.plotline_overlay_offset;

    private static final int ANIMATION_PADDING = R.dimen.plotline_animation_padding;
    private static final int ANIMATION_DURATION = R.integer.plotline_animation_duration;

    protected final Context context;
    private final int gravity;
    private final int backdropColor;
    private final int orientation;

    private final boolean dismissOnTouch;
    private final boolean outsideTouchable;

    protected final View content;

    private final boolean transparentOverlay;
    private final float spotlightPadding;
    private final boolean fullScreen;
    private final float maxWidth;

    private final boolean showArrow;
    ImageView arrowView;
    private final Drawable arrowDrawable;
    private final float arrowWidth;
    private final float arrowHeight;

    private final boolean animated;

    /**
     * Margins in pixels in the order top, right, bottom, left, shared by reference with the
     * Builder; calculatePosition uses them both as the gap to the anchor and as the minimum
     * distance from each screen edge.
     */
    final float[] paddings;
    private final float animationDistance;
    private final long animationDuration;

    private final int backgroundColor;
    private final boolean focusable;
    /**
     * Set as soon as closing starts; every layout listener and the arrow animation loop check it
     * so that no work runs against a closing window.
     */
    boolean dismissed = false;
    /**
     * width and height are layout param values, WRAP_CONTENT by default or -1 for match-parent
     * banners and modals, used for both the popup window and the content view.
     */
    int overlayShape, width, height;
    boolean skipOverlay;
    float cornerRadius;

    ViewGroup rootView;
    View overlay;

    DismissListener dismissListener;
    private ShowListener showListener;

    View container;
    PopupWindow popupWindow;

    /**
     * Screen rectangle the popup is positioned against; the scroll listener replaces it when the
     * anchor moves, and the overlay and the centered tap replay also read it.
     */
    RectF anchorRect;
    /**
     * Used only to align the arrow, and never updated after construction.
     */
    private RectF targetRect;
    private WeakReference<View> anchorViewRef;
    ActionListener actionListener;

    FlowStep step;

    /**
     * Holds the running arrow bounce loop so onDismiss can stop it.
     */
    AnimatorSet animatorSet;

    /**
     * Copies the builder's values and then creates the popup and container; setup reads step,
     * width, height and orientation, so all of them must be assigned before it runs.
     */
    private Tooltip(Builder builder) {
        // setup member variables
        this.context            = builder.context;
        this.gravity            = builder.gravity;
        this.backdropColor      = builder.backdropColor;
        this.orientation        = builder.orientation;
        this.dismissOnTouch     = builder.dismissOnTouch;
        this.outsideTouchable   = builder.outsideTouchable;
        this.content            = builder.content;
        this.transparentOverlay = builder.transparentOverlay;
        this.spotlightPadding   = builder.spotlightPadding;
        this.fullScreen         = builder.fullScreen;
        this.maxWidth           = builder.maxWidth;
        this.showArrow          = builder.showArrow;
        this.arrowWidth         = builder.arrowWidth;
        this.arrowHeight        = builder.arrowHeight;
        this.arrowDrawable      = builder.arrowDrawable;
        this.animated           = builder.animated;
        this.paddings           = builder.paddings;
        this.animationDistance  = builder.animationDistance;
        this.animationDuration  = builder.animationDuration;
        this.dismissListener    = builder.dismissListener;
        this.showListener       = builder.showListener;
        this.focusable          = builder.focusable;

        // Casting the context to Activity means the builder must be given an Activity; the overlay
        // is added to this root and the popup is shown relative to it.
        rootView = (ViewGroup) ((Activity) context).getWindow().getDecorView().getRootView();
        DialogFragment activeDialog = PlotlineInternal.findActiveDialogFragment();
        // When a dialog fragment is active and holds scannable elements (isFragmentEmpty is false),
        // the dialog window's root is used instead, so overlay and popup attach to that dialog's
        // window.
        if (activeDialog != null && !JsonUtils.isFragmentEmpty(activeDialog)){
            rootView = (ViewGroup) activeDialog.getDialog().getWindow().getDecorView().getRootView();
        }

        this.overlayShape       = builder.overlayShape;
        this.skipOverlay        = builder.skipOverlay;
        this.anchorRect         = builder.anchorRect;
        this.targetRect         = builder.targetRect;
        this.backgroundColor    = builder.backgroundColor;
        this.width              = builder.width;
        this.height             = builder.height;
        this.cornerRadius       = builder.cornerRadius;
        this.step               = builder.step;
        this.actionListener     = builder.actionListener;

        // setup popup window and contents
        setup();
    }

    /**
     * These helpers return resource ids, which build turns into colors, dimensions and integers.
     */
    private static int getBackgroundColor() {
        return BACKGROUND_COLOR;
    }

    private static int getArrowWidth() {
        return ARROW_WIDTH;
    }

    private static int getArrowHeight() {
        return ARROW_HEIGHT;
    }

    private static int getAnimationPadding() {
        return ANIMATION_PADDING;
    }

    private static int getAnimationDuration() {
        return ANIMATION_DURATION;
    }

    /**
     * The size and visibility listeners are registered before showing because the first global
     * layout of the newly attached container starts the placement chain.
     */
    @Override
    public void show() {
        onBeforeShow();

        container.getViewTreeObserver()
                .addOnGlobalLayoutListener(sizeListener);

        container.getViewTreeObserver()
                .addOnGlobalLayoutListener(visibilityListener);

        if (rootView.isShown()) {
            // The window first opens at the root's bottom-right corner, with clipping disabled and
            // the container still INVISIBLE; sizeListener moves it to the computed position once
            // its size is known.
            popupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, rootView.getWidth(), rootView.getHeight());
            if (focusable) {
                // Focus is requested only for focusable tooltips, so that the container's key
                // listener receives key presses.
                container.requestFocus();
            }
        } else {
            // report that the step could not be shown
            handleAction(step.stepId, null, null, null, null, false, true);
            Log.e(TAG, "Tooltip cannot be shown, root view is invalid or has been closed.");
        }
    }

    //Monitor changes to anchor view location
    public void attachToAnchor(View anchorView) {
        // A weak reference keeps the tooltip from holding the anchor view alive after its screen
        // goes away; scrollListener returns early once it has been cleared.
        anchorViewRef = new WeakReference<>(anchorView);

        try {
            // onDismiss removes this listener only when the step is sticky and shows no backdrop.
            anchorView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Closes the window at most once; the dismissed flag turns repeated calls from animation
     * callbacks or key presses into no-ops, and PopupWindow.dismiss in turn triggers onDismiss.
     */
    void dismissPopup() {
        if (dismissed) {
            return;
        }
        dismissed = true;

        if (popupWindow != null) {
            try {
                popupWindow.dismiss();
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }

    @Override
    public boolean isShowing() {
        // False after onDismiss, because that callback sets popupWindow to null.
        return popupWindow != null && popupWindow.isShowing();
    }


    /**
     * Dismisses the popup programmatically
     */
    @Override
    public void dismiss(){
        // Runs the exit transition named by step.transitionOut and closes the window only when it
        // ends; any other value still uses a 10 ms alpha fade, so closing always happens from an
        // animation callback.
        if(step.transitionOut.equals("FADE")) {
            container.animate().alpha(0f).setDuration(250)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            dismissPopup();
                        }
            });

        } else if(step.transitionOut.equals("SCALE")) {
            float pivotY = 0.5f;
            float pivotX = 0.5f;
            if (arrowView != null) {
                // The pivot is the arrow's offset inside the container as a fraction of its size,
                // so the content shrinks toward the arrow; an arrow 10 px from the top of a 200 px
                // tall container gives pivotY 0.05, and without an arrow both pivots stay at the
                // center.
                pivotY = 1.0f * (arrowView.getTop() - container.getTop()) / container.getHeight();
                pivotX = 1.0f * (arrowView.getLeft() - container.getLeft()) / container.getWidth();
            }

            ScaleAnimation animation = new ScaleAnimation(1f, 0f, 1f, 0f,
                    Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
            animation.setDuration(250);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    dismissPopup();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            container.startAnimation(animation);

        } else {
            container.animate().alpha(0f).setDuration(10)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            dismissPopup();
                        }
                    });
        }
    }

    /**
     * Forwards the step result to the ActionListener; when none was set the action is dropped.
     */
    @Override
    public void handleAction(String stepId, String causeAction, String causeEffect,
                             String causeTarget, String causePlatform, Boolean shouldStepDismiss,
                             Boolean shouldExperienceDismiss) {

        if (actionListener != null) {
            actionListener.onAction(stepId, causeAction, causeEffect, causeTarget, causePlatform,
                                    shouldStepDismiss, shouldExperienceDismiss);
        }
    }

    @Override
    public void onDismiss() {
        // Set here too, because the window can be closed by PopupWindow itself without going
        // through dismissPopup.
        dismissed = true;
        if (animatorSet != null) {
            // Listeners are removed before end() so that the end callback cannot restart the
            // bounce loop.
            animatorSet.removeAllListeners();
            animatorSet.end();
            animatorSet.cancel();
            animatorSet = null;
        }
        // The overlay was added to rootView by addOverlay and has to be removed separately, since
        // it is not part of the popup window.
        if (rootView != null && overlay != null) {
            rootView.removeView(overlay);
        }
        rootView = null;
        overlay = null;

        // The hidden callback fires at most once, because the listener is cleared right after.
        if (dismissListener != null) {
            dismissListener.onHidden(this);
        }
        dismissListener = null;

        // Removes any listener of the layout chain that has not yet removed itself, including
        // visibilityListener, which never removes itself.
        FlowViewUtils.removeLayoutListener(popupWindow.getContentView(), sizeListener);
        FlowViewUtils.removeLayoutListener(popupWindow.getContentView(), positionListener);
        FlowViewUtils.removeLayoutListener(popupWindow.getContentView(), showCallbackListener);
        FlowViewUtils.removeLayoutListener(popupWindow.getContentView(), animationListener);
        FlowViewUtils.removeLayoutListener(popupWindow.getContentView(), visibilityListener);

        if (step.isSticky && !step.showBackdrop && scrollListener != null) {
            try {
                View view = anchorViewRef.get();
                if (view != null) {
                    view.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }

        // With popupWindow null, every layout listener returns early and isShowing reports false.
        popupWindow = null;
    }

    /**
     * First link of the layout chain. While the content is wider than maxWidth it narrows the
     * content, asks for WRAP_CONTENT again and returns so that it runs again on the next layout;
     * once the content fits it removes itself, arms positionListener, moves the window and adds
     * the overlay.
     */
    private final OnGlobalLayoutListener sizeListener = new OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (popupWindow == null || dismissed) {
                return;
            }
            // A maxWidth of zero, the builder default, turns the width clamp off.
            if (maxWidth > 0 && content.getWidth() > maxWidth) {
                FlowViewUtils.setViewWidth(content, maxWidth);
                popupWindow.update(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                return;
            }
            FlowViewUtils.removeLayoutListener(popupWindow.getContentView(), this);
            popupWindow.getContentView().getViewTreeObserver()
                    .addOnGlobalLayoutListener(positionListener);

            PointF position = calculatePosition();
            // Clipping is switched on only now, after the final position is known, so the window
            // is kept within the screen from here on.
            popupWindow.setClippingEnabled(true);
            popupWindow.update((int) position.x, (int) position.y,
                    popupWindow.getWidth(), popupWindow.getHeight());
            popupWindow.getContentView().requestLayout();

            // Runs once because this listener has already removed itself; a second run would add a
            // second overlay view.
            addOverlay();
        }
    };

    /**
     * Second link of the chain: it arms the animation and show callbacks for the next layout and
     * moves the arrow so that it points at the target rectangle.
     */
    private final OnGlobalLayoutListener positionListener = new OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (popupWindow == null || dismissed) {
                return;
            }
            FlowViewUtils.removeLayoutListener(popupWindow.getContentView(), this);

            popupWindow.getContentView().getViewTreeObserver()
                    .addOnGlobalLayoutListener(animationListener);

            popupWindow.getContentView().getViewTreeObserver()
                    .addOnGlobalLayoutListener(showCallbackListener);

            if (showArrow) {
                // The arrow is aligned to targetRect while the window position comes from
                // anchorRect.
                final PointF position = calculatePosition();
                final RectF popupRect = new RectF(position.x, position.y,
                        position.x + container.getMeasuredWidth(),
                        position.y + container.getMeasuredHeight());

                // contentInset is the arrow's offset along the popup edge: half the popup minus
                // half the arrow, shifted by how far the popup center is from the target center.
                // With a 300 px popup, a 20 px arrow and the popup center 50 px right of the
                // target, the inset is 150 - 10 - 50 = 90; it is clamped to at least
                // contentPadding and at most popup size minus arrow minus contentPadding, so an
                // inset of 290 with 6 px padding becomes 274.
                float contentPadding, contentInset, arrowX, arrowY;
                // arrow directions 1 and 3 place the arrow above or below the content, the others beside it
                if ((orientation == 1) || (orientation == 3)) {
                    contentPadding = container.getPaddingLeft() + FlowViewUtils.dpToPx(2);
                    contentInset = popupRect.width() / 2f - arrowView.getWidth() / 2f
                            - (popupRect.centerX() - targetRect.centerX());
                    if (contentInset > contentPadding) {
                        if (contentInset + arrowView.getWidth() + contentPadding > popupRect.width()) {
                            contentInset = popupRect.width() - arrowView.getWidth() - contentPadding;
                        }
                    } else {
                        contentInset = contentPadding;
                    }
                    arrowX = contentInset;

                    // On the cross axis the arrow keeps its laid-out position, shifted by 1 px:
                    // down for direction 1 and up for direction 3.
                    int offset=1;
                    if ((orientation == 3)) {
                        offset = -1;
                    }
                    arrowY = arrowView.getTop() + offset;
                } else {
                    contentPadding = container.getPaddingTop() + FlowViewUtils.dpToPx(2);
                    contentInset = popupRect.height() / 2f - arrowView.getHeight() / 2f
                            - (popupRect.centerY() - targetRect.centerY());
                    if (contentInset > contentPadding) {
                        if (contentInset + arrowView.getHeight() + contentPadding > popupRect.height()) {
                            contentInset = popupRect.height() - arrowView.getHeight() - contentPadding;
                        }
                    } else {
                        contentInset = contentPadding;
                    }
                    arrowY = contentInset;

                    int offset=1;
                    // Direction 2 shifts the arrow 1 px left, the other side directions shift it 1
                    // px right.
                    if ((orientation == 2)) {
                        offset = -1;
                    }
                    arrowX = arrowView.getLeft() + offset;
                }

                FlowViewUtils.setViewX(arrowView, (int) arrowX);
                FlowViewUtils.setViewY(arrowView, (int) arrowY);
            }
            popupWindow.getContentView().requestLayout();
        }
    };

    /**
     * Third link: runs the entry transition named by step.transitionIn, either a 250 ms fade from
     * transparent or a 250 ms scale growing from the arrow pivot; any other value shows the
     * content without a transition.
     */
    private final OnGlobalLayoutListener animationListener = new OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {

            if (popupWindow == null || dismissed) {
                return;
            }
            FlowViewUtils.removeLayoutListener(popupWindow.getContentView(), this);

            if(step.transitionIn.equals("FADE")) {
                container.setAlpha(0f);
                container.animate().alpha(1).setDuration(250);

            } else if(step.transitionIn.equals("SCALE")) {
                float pivotY = 0.5f;
                float pivotX = 0.5f;
                if (arrowView != null) {
                    pivotY = 1.0f * (arrowView.getTop() - container.getTop()) / container.getHeight();
                    pivotX = 1.0f * (arrowView.getLeft() - container.getLeft()) / container.getWidth();
                }

                ScaleAnimation animation = new ScaleAnimation(0f, 1f, 0f, 1f,
                        Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
                animation.setDuration(250);
                container.startAnimation(animation);
            }

            // The bounce loop starts only for animated tooltips and keeps running until the window
            // closes.
            if (animated) {
                animateArrow();
            }
            popupWindow.getContentView().requestLayout();
        }
    };

    /**
     * Last link: fires the shown callback at most once, because showListener is cleared, and only
     * now makes the container visible, so it is never seen at its interim position.
     */
    private final OnGlobalLayoutListener showCallbackListener = new OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (popupWindow == null || dismissed) {
                return;
            }
            FlowViewUtils.removeLayoutListener(popupWindow.getContentView(), this);

            if (showListener != null) {
                showListener.onShown(Tooltip.this);
            }
            showListener = null;
            container.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Stays registered until onDismiss and checks on every layout pass; once the root view is no
     * longer shown, the tooltip closes through its normal exit transition.
     */
    private final OnGlobalLayoutListener visibilityListener = new OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (popupWindow == null || dismissed) {
                return;
            }

            if (!rootView.isShown()) {
                Tooltip.this.dismiss();
            }
        }
    };

    /**
     * Follows the anchor while the screen scrolls: it rebuilds the anchor rectangle from its
     * current screen and window rectangles plus the layout offsets and moves the window to the new
     * position.
     */
    private final OnScrollChangedListener scrollListener = new OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            try {
                View anchor = anchorViewRef.get();
                if (anchor == null) {
                    return;
                }
                ViewPosition anchorPos = new ViewPosition(FlowViewUtils.getScreenRect(anchor),
                        FlowViewUtils.getWindowRect(anchor));
                RectF newAnchorRect = anchorPos.getAnchorRect(step.layout.offsetX, step.layout.offsetY);

                // When the moved anchor no longer fits on screen under step.marginFilter, the step
                // and the experience are both ended instead of repositioning.
                if(!FlowViewUtils.isWithinScreen((Activity) context, newAnchorRect,
                        step.marginFilter)) {
                    handleAction(step.stepId, null, null, null, null, true, true);
                    return;
                }

                anchorRect = newAnchorRect;

                PointF position = calculatePosition();
                popupWindow.update((int) position.x, (int) position.y,
                        popupWindow.getWidth(), popupWindow.getHeight());
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    };

    /**
     * The popup is created first because createContainer sets the container as its content view.
     */
    private void setup(){

        createPopup();
        createContainer();
    }
    private void onBeforeShow() {

    }

    private void createPopup() {

        popupWindow = new PopupWindow(context, null, android.R.attr.popupWindowStyle);
        popupWindow.setOnDismissListener(this);
        popupWindow.setWidth(width);
        popupWindow.setHeight(height);
        // Fully transparent, so only the container's own views draw.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(outsideTouchable);
        popupWindow.setTouchable(true);

        // Decides what each touch on the window does, in order: block outside presses, end on an
        // outside touch, run the step action on a press, otherwise let the touch through.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int x = (int) event.getX(), y = (int) event.getY();
                // When outside touches are not allowed, a press outside the container's measured
                // bounds is consumed and ignored.
                if (!outsideTouchable && event.getAction() == MotionEvent.ACTION_DOWN && (x < 0 || x >= container.getMeasuredWidth() || y < 0 || y >= container.getMeasuredHeight())) {
                    return true;
                }
                if (outsideTouchable && event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    // An outside touch ends both the step and the experience.
                    handleAction(step.stepId, null, null, null, null, true, true);
                    return true;
                }

                if (event.getAction() == MotionEvent.ACTION_DOWN && dismissOnTouch) {
                    // Sticky steps without a backdrop run the first real action in the layout;
                    // requireDismiss defaults to true and isDismissed to false when the action
                    // leaves them unset.
                    if (step.isSticky && !step.showBackdrop) {
                        // run the first action found in the step layout
                        ActionData firstAction = findFirstAction(step.layout);
                        if (firstAction != null) {
                            handleAction(step.stepId, firstAction.name, firstAction.type,
                                    firstAction.value, firstAction.data,
                                    firstAction.shouldDismiss != null ? firstAction.shouldDismiss : Boolean.TRUE,
                                    firstAction.shouldComplete != null ? firstAction.shouldComplete : Boolean.FALSE);
                        } else {
                            handleAction(step.stepId, null, null, null, null, true, true);
                        }

                    } else {
                        handleAction(step.stepId, null, null, null, null, true, true);
                    }

                    // For centered steps the press is replayed as a down and an up at the anchor's
                    // center on the resumed activity's root, so the view under the tooltip also
                    // receives a tap.
                    if (step.position.equals("CENTER")) {

                        try {
                            View rootView = Plotline.getInstance()
                                    .getResumedActivity()
                                    .getWindow()
                                    .getDecorView()
                                    .getRootView();

                            // obtain copies the event so that the original is left unchanged, and
                            // each copy is recycled after dispatch.
                            MotionEvent e = MotionEvent.obtain(event);
                            e.setLocation(anchorRect.centerX(), anchorRect.centerY());
                            rootView.dispatchTouchEvent(e);
                            e.recycle();

                            e = MotionEvent.obtain(event);
                            e.setAction(MotionEvent.ACTION_UP);
                            e.setLocation(anchorRect.centerX(), anchorRect.centerY());
                            rootView.dispatchTouchEvent(e);
                            e.recycle();
                        } catch (Exception e) {
                        }
                    }

                    return true;
                }
                return false;
            }
        });

        // Clipping stays off until sizeListener has placed the window.
        popupWindow.setClippingEnabled(false);
        // Focusable only on devices without a touchscreen, as set in the Builder constructor.
        popupWindow.setFocusable(focusable);

    }

    /**
     * Depth-first, pre-order search for the first node whose onAction has an effect that is
     * neither empty nor NONE. An exception at a node is logged and yields null for that node, so
     * the search moves on to the next sibling.
     */
    private ActionData findFirstAction(Layout layout) {
        if (layout == null) {
            return null;
        }

        try {
            if (layout.action.type != null && !layout.action.type.isEmpty() && !layout.action.type.equals("NONE")) {
                return layout.action;
            }

            ActionData action = null;
            for (Layout l : layout.layouts) {
                action = findFirstAction(l);
                if (action != null) {
                    break;
                }
            }

            return action;
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }
    }

    /**
     * Constructs the container(s) for the actual content to be displayed inside the tooltip.
     * This will be put into the PopupWindow. Any content added here will be inside the semi-
     * transparent background of the parent tooltip.
     */
    private void createContainer() {

        LinearLayout containerLayout = new LinearLayout(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Modals and banners fill their parent instead of wrapping their content.
        if (step.stepType.equals("MODAL") || step.stepType.equals("BANNER")) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        containerLayout.setLayoutParams(params);
        // arrow directions 0 and 2 place the arrow beside the content
        containerLayout.setOrientation((orientation == 0 || orientation == 2) ? LinearLayout.HORIZONTAL
                : LinearLayout.VERTICAL);
        // When animated, every side is padded by the bounce distance; banners instead take their
        // left and right padding from the margins paddings[3] and paddings[1].
        float animPadding = animated ? animationDistance : 0;
        containerLayout.setPadding(
                (int) (step.stepType.equals("BANNER") ? paddings[3] : animPadding),
                (int) animPadding,
                (int) (step.stepType.equals("BANNER") ? paddings[1] : animPadding),
                (int) animPadding);

        if (showArrow) {
            arrowView = new ImageView(context);
            arrowView.setImageDrawable(arrowDrawable);

            LinearLayout.LayoutParams arrowParams;
            // For a side arrow the width and height are swapped, so arrowWidth is always the
            // length along the content edge and arrowHeight the depth toward the target.
            if (orientation != 1 && orientation != 3) {
                arrowParams = new LinearLayout.LayoutParams((int) arrowHeight, (int) arrowWidth, 0);
            } else {
                arrowParams = new LinearLayout.LayoutParams((int) arrowWidth, (int) arrowHeight, 0);
            }
            arrowParams.gravity = Gravity.CENTER;

            arrowView.setLayoutParams(arrowParams);

            // Directions 2 and 3 put the arrow after the content, on its right or below it; the
            // other directions put it first.
            if (orientation == 3 || orientation == 2) {
                containerLayout.addView(content);
                containerLayout.addView(arrowView);
            } else {
                containerLayout.addView(arrowView);
                containerLayout.addView(content);
            }
        } else {
            containerLayout.addView(content);
        }

        // The content gets the builder's width and height, WRAP_CONTENT or -1, and is centered in
        // the container.
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(width, height, 0);
        lparams.gravity = Gravity.CENTER;
        content.setLayoutParams(lparams);

        container = containerLayout;
        // Kept invisible until showCallbackListener runs, after placement and the start of the
        // entry transition.
        container.setVisibility(View.INVISIBLE);

        if (focusable) {
            container.setFocusableInTouchMode(true);
            container.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Releasing center, enter, space or numpad enter closes the tooltip through
                    // its exit transition.
                    if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                            || keyCode == KeyEvent.KEYCODE_SPACE || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                        Tooltip.this.dismiss();
                        return true;
                    }
                    return false;
                }
            });
        }

        popupWindow.setContentView(container);
    }


    /**
     * Calculates the popup window position from the anchor location and the margins
     */
    private PointF calculatePosition() {

        // Sizes come from getContentView().getWidth() and getHeight(), so the result is only
        // meaningful after a layout pass, which is why the layout and scroll listeners are the
        // callers.
        PointF positionReferenceF = new PointF(); // reference point to setup view x,y position
        RectF anchorDisplayFrame = anchorRect;

        PointF anchorCenterF = new PointF(anchorDisplayFrame.centerX(), anchorDisplayFrame.centerY());

        // Places the popup on the named side of the anchor with the matching margin as the gap.
        // For BOTTOM with an anchor spanning x 100 to 300 and bottom 400, a 240 px wide content
        // and a top margin of 16, x = 200 - 120 = 80 and y = 400 + 16 = 416; an unknown gravity
        // starts at 0, 0.
        switch (gravity) {
            case Gravity.CENTER:
                positionReferenceF.x = anchorCenterF.x - popupWindow.getContentView().getWidth() / 2f;
                positionReferenceF.y = anchorCenterF.y - popupWindow.getContentView().getHeight() / 2f;
                break;
            case Gravity.TOP:
                positionReferenceF.x = anchorCenterF.x - popupWindow.getContentView().getWidth() / 2f;
                positionReferenceF.y = anchorDisplayFrame.top - popupWindow.getContentView().getHeight() - paddings[2];
                break;
            case Gravity.BOTTOM:
                positionReferenceF.x = anchorCenterF.x - popupWindow.getContentView().getWidth() / 2f;
                positionReferenceF.y = anchorDisplayFrame.bottom + paddings[0];
                break;
            case Gravity.START:
                positionReferenceF.x = anchorDisplayFrame.left - popupWindow.getContentView().getWidth() - paddings[1];
                positionReferenceF.y = anchorCenterF.y - popupWindow.getContentView().getHeight() / 2f;
                break;
            case Gravity.END:
                positionReferenceF.x = anchorDisplayFrame.right + paddings[3];
                positionReferenceF.y = anchorCenterF.y - popupWindow.getContentView().getHeight() / 2f;
                break;
            default:
                positionReferenceF.x = 0;
                positionReferenceF.y = 0;
                break;
        }

        // Left and top clamps run first, then right and bottom, so content larger than the screen
        // ends up aligned to the right and bottom margins.
        if (positionReferenceF.x < paddings[3]) {
            positionReferenceF.x = paddings[3];
        }

        if (positionReferenceF.y < paddings[0]) {
            positionReferenceF.y = paddings[0];
        }

        // With a 1080 px root, x = 80, width 240 and a right margin of 16, the distance is 744, so
        // no shift happens; a negative value moves the popup left by exactly the overflow.
        float distFromRight = FlowViewUtils.getRootWidth(context, 0)
                - (positionReferenceF.x + popupWindow.getContentView().getWidth() + paddings[1]);
        if (distFromRight < 0) {
            positionReferenceF.x += distFromRight;
        }

        float distFromBottom = FlowViewUtils.getRootHeight(context, 0)
                - (positionReferenceF.y + popupWindow.getContentView().getHeight() + paddings[2]);
        if(distFromBottom < 0) {
            positionReferenceF.y += distFromBottom;
        }

        return positionReferenceF;
    }

    /**
     * Does nothing for skipOverlay steps; otherwise it adds one view over the whole root, which
     * onDismiss removes again.
     */
    void addOverlay() {
        if(skipOverlay){
            return;
        }

        // Without a backdrop the overlay is a plain empty View; with one, OverlayView receives the
        // anchor, shape, spotlightPadding, backdropColor and cornerRadius that build set.
        overlay = transparentOverlay ? new View(context) : new OverlayView(context, anchorRect,
                overlayShape, spotlightPadding, backdropColor, cornerRadius);

        if (fullScreen) {
            overlay.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            // When not full screen, the overlay takes the root's current pixel size, which is
            // fixed at the moment of this call.
            overlay.setLayoutParams(new ViewGroup.LayoutParams(rootView.getWidth(), rootView.getHeight()));
        }

        overlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // A transparent overlay lets touches through to the app except on modal steps.
                if(transparentOverlay && step != null && !step.stepType.equals("MODAL")) {
                    return false;
                }

                int x = (int) event.getX(), y = (int) event.getY();
                // Otherwise every touch is consumed except one inside anchorRect, and
                // shouldDisableHighlightedButton blocks those as well.
                return step.shouldDisableHighlightedButton || anchorRect == null || !anchorRect.contains(x, y);
            }
        });
        rootView.addView(overlay);
    }

    /**
     * Bounces the container back and forth along the axis facing the anchor: vertically for TOP
     * and BOTTOM, horizontally otherwise.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void animateArrow() {

        String prop = gravity == Gravity.TOP || gravity == Gravity.BOTTOM ? "translationY" : "translationX";

        // One cycle is two legs, -d to d and back, each lasting animationDuration; with d = 8 px
        // and 400 ms a full cycle moves 16 px each way over 800 ms.
        ObjectAnimator forthAnimator = ObjectAnimator.ofFloat(container, prop,
                -animationDistance, animationDistance);
        forthAnimator.setDuration(animationDuration);
        forthAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator backAnimator = ObjectAnimator.ofFloat(container, prop,
                animationDistance, -animationDistance);
        backAnimator.setDuration(animationDuration);
        backAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        animatorSet = new AnimatorSet();
        animatorSet.playSequentially(forthAnimator, backAnimator);

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The set restarts itself on every end while the window is still showing;
                // onDismiss removes this listener to stop it.
                if (!dismissed && isShowing()) {
                    animation.start();
                }
            }
        });
        animatorSet.start();
    }

    /**
     * Called once, from showCallbackListener, when the container becomes visible.
     */
    public interface ShowListener {
        void onShown(Tooltip v);
    }

    /**
     * Called once, from onDismiss, after the window has closed and the overlay is gone.
     */
    public interface DismissListener {
        void onHidden(Tooltip v);
    }

    /**
     * Builder class for {@link Tooltip}
     */
    public static class Builder {
        private final Context context;
        /**
         * BOTTOM is kept when step.position matches none of the cases in build.
         */
        private int gravity = Gravity.BOTTOM;
        private int backdropColor = 0;
        // 4 means the arrow direction is derived from the gravity
        private int orientation = 4;
        private boolean dismissOnTouch = true;
        /**
         * Touch flags default to true and are then overridden per step type in build.
         */
        private boolean outsideTouchable = true;
        private View content;
        private int overlayShape = 0;
        private boolean transparentOverlay = true;
        private float spotlightPadding = 0;
        private boolean skipOverlay = false;

        /**
         * Full screen makes the overlay match its parent instead of taking the root's pixel size.
         */
        private boolean fullScreen = true;
        private float maxWidth;

        private boolean showArrow = true;
        private float arrowWidth;
        private float arrowHeight;
        private Drawable arrowDrawable;
        private int arrowColor;

        private boolean animated = false;

        // Top, Right, Bottom, Left
        float[] paddings = new float[4]; //paddings for each view element
        /**
         * A negative distance marks it unset, so build falls back to the animation padding
         * resource; zero stays zero.
         */
        private float animationDistance = -1;
        private long animationDuration;

        private DismissListener dismissListener;
        private ShowListener showListener;

        private int backgroundColor;
        private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;

        private float cornerRadius;

        private boolean focusable;

        private FlowStep step;
        private Layout layout;
        private Styles style;
        private ActionListener actionListener;

        private RectF anchorRect, targetRect;
        /**
         * Alpha from the resources, applied to backdrop colors that carry no alpha of their own.
         */
        int overlayAlpha;

        /**
         * Constructor used to create a Builder for the tooltip.
         *
         * @param context The context for the tooltip
         */
        public Builder(Context context) {
            this.context = context;
            // Focusable only without a touchscreen, so that key navigation can reach and close the
            // tooltip.
            this.focusable = !context.getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
            this.overlayAlpha = context.getResources().getInteger(R.integer.plotline_overlay_alpha);
        }

        public Builder setAnchorRect(RectF anchorRect) {
            this.anchorRect = anchorRect;
            return this;
        }

        public Builder setTargetRect(RectF targetRect) {
            this.targetRect = targetRect;
            return this;
        }

        public Builder setActionListener(ActionListener actionListener) {
            this.actionListener = actionListener;
            return this;
        }

        public Builder setStep(FlowStep step) {
            this.step = step;
            return this;
        }

        /**
         * Recursive search over the layout tree for any node of type BUTTON; build uses it so that
         * tooltips and spotlights with buttons do not close on a simple tap.
         */
        private boolean hasButton(Layout layout) {
            if (layout == null) {
                return false;
            }

            if (layout.layoutType.equals("BUTTON")) {
                return true;
            }

            for (Layout l : layout.layouts) {
                if (hasButton(l)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Only checks the context; it runs after the content view is built.
         */
        private void validate() throws IllegalArgumentException {
            if (context == null) {
                throw new IllegalArgumentException("Context not specified.");
            }
        }

        /**
         * Needs setStep to have been called with a step that has a layout and styles. Returns null
         * when FlowViewBuilder produces no content, so callers must check the result before
         * showing it.
         */
        public Tooltip build() throws IllegalArgumentException {
            // update values using step
            layout = step.layout;
            style = step.layout.styles;

            // An invalid or missing hex background falls back to the default background color
            // resource.
            if (StyleHelper.isValidHexColor(style.bgColor)) {
                backgroundColor = Color.parseColor(style.bgColor);
            } else {
                backgroundColor = FlowViewUtils.getColorCompat(context, getBackgroundColor());
            }

            transparentOverlay = !step.showBackdrop;

            // A backdrop turns the overlay into an OverlayView, so its color, shape, padding and
            // radius are set only here.
            if(!transparentOverlay) {
                int alpha = overlayAlpha;

                // A nine-character color of the form #AARRGGBB keeps its own alpha; any other
                // valid color gets overlayAlpha; an invalid color leaves backdropColor at 0.
                if(StyleHelper.isValidHexColor(step.backdropColor)
                        && step.backdropColor.length() == 9) {
                    backdropColor = Color.parseColor(step.backdropColor);
                } else if(StyleHelper.isValidHexColor(step.backdropColor)) {
                    backdropColor = Color.parseColor(step.backdropColor);
                    backdropColor = ColorUtils.setAlphaComponent(backdropColor, alpha);
                }
                // A backdrop always uses overlay shape 2, and the spotlight padding and radius are
                // turned from dp into pixels.
                overlayShape = 2;
                spotlightPadding = FlowViewUtils.dpToPx(step.spotlightPadding);
                cornerRadius = FlowViewUtils.dpToPx(step.spotlightRadius);
            }

            switch (step.position) {
                case "CENTER":
                    gravity = Gravity.CENTER;
                    break;
                case "TOP":
                    gravity = Gravity.TOP;
                    break;
                case "RIGHT":
                    gravity = Gravity.END;
                    break;
                case "LEFT":
                    gravity = Gravity.START;
                    break;
                case "BOTTOM":
                    gravity = Gravity.BOTTOM;
                    break;
            }

            // Unknown step types keep the builder defaults: arrow shown and both touch flags true.
            switch (step.stepType) {
                case "BANNER":
                    showArrow = false;
                    dismissOnTouch = false;
                    outsideTouchable = false;

                    if (step.layout.width == -1) {
                        // A layout width of -1 gives the banner a match-parent width, otherwise it
                        // wraps its content.
                        width = -1;
                    }
                    break;
                case "TOOLTIP":
                    showArrow = true;
                    arrowColor = backgroundColor;

                    // Tooltips and spotlights close on a plain tap only when their layout contains
                    // no button.
                    dismissOnTouch = !hasButton(step.layout);

                    arrowWidth = FlowViewUtils.dpToPx(step.arrowWidth);
                    arrowHeight = FlowViewUtils.dpToPx(step.arrowHeight);

                    // Sticky steps without a backdrop ignore outside touches; every other tooltip
                    // ends on one.
                    outsideTouchable = !(step.isSticky && !step.showBackdrop);
                    break;
                case "SPOTLIGHT":
                    showArrow = false;
                    dismissOnTouch = !hasButton(step.layout);

                    outsideTouchable = !(step.isSticky && !step.showBackdrop);
                    break;
                case "MODAL":
                    // Modals are always centered, whatever step.position says.
                    gravity = Gravity.CENTER;
                    showArrow = false;
                    dismissOnTouch = false;

                    if(step.layout.height == -1 && step.layout.width == -1) {
                        width = -1;
                        height = -1;
                    }
                    break;
            }

            // Covers step types that never set arrowColor, and also a tooltip whose background
            // parsed to 0, such as #00000000, which then gets the default background color.
            if (arrowColor == 0) {
                arrowColor = FlowViewUtils.getColorCompat(context, getBackgroundColor());
            }

            if (showArrow) {
                // The default of 4 derives the arrow direction from the gravity.
                if (orientation == 4) {
                    orientation = FlowViewUtils.gravityToPosition(gravity);
                }

                if (arrowDrawable == null) {
                    arrowDrawable = new ArrowDrawable(arrowColor, orientation);
                }
                // Arrow sizes of zero, from the dp values or never set, fall back to the arrow
                // dimension resources.
                if (arrowWidth == 0) {
                    arrowWidth = context.getResources().getDimension(getArrowWidth());
                }
                if (arrowHeight == 0) {
                    arrowHeight = context.getResources().getDimension(getArrowHeight());
                }
            }

            content = FlowViewBuilder.createFlowView(context, step, actionListener);

            if (content == null) {
                return null;
            }

            // The array is shared with any Tooltip already built from this builder, so it is reset
            // before it is refilled.
            Arrays.fill(paddings, 0);

            // set view paddings
            for (int i = 0; i < 4; i ++) {
                // Up to four margins are read in dp and truncated to whole pixels; missing entries
                // stay 0, so margins of 8 and 16 at density 2 give 16, 32, 0, 0.
                if (step.layout.margin.length > i) {
                    paddings[i] = (int) FlowViewUtils.dpToPx(step.layout.margin[i]);
                }
            }

            // validate attributes
            validate();

            // set default values if not present
            if (animationDistance < 0) {
                animationDistance = context.getResources().getDimension(getAnimationPadding());
            }

            if (animationDuration == 0) {
                animationDuration = context.getResources().getInteger(getAnimationDuration());
            }

            // Shape values outside 0 to 2 are reset to 0.
            if (overlayShape < 0 || overlayShape > 2) {
                overlayShape = 0;
            }

            return new Tooltip(this);
        }
    }
}
