/*
 * Shows a small floating, non-focusable dialog built from a step's layout: layout 0 is the content
 * card and layout 1 is a toggle handle, both images or Lottie views. create first runs isEligible,
 * then the constructor works out pixel margins, widths and the two snapped x offsets before setUp
 * builds the views and the tap detector, which read those values. The window is placed by x/y
 * offsets from the screen centre. Dragging the content moves the window, and releasing it animates
 * the window to the nearer side edge. snapRight and visibility are shared by the drag, the toggle
 * click and slideContent, which slides the card and mirrors the handle to match them.
 */
package so.plotline.insights.FlowViews;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.JsonUtils;
import so.plotline.insights.Models.ActionData;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.R;

/**
 * Listens to touches on the content view only, where it feeds both the tap detector and the drag
 * logic.
 */
public class PipDialog extends Dialog implements View.OnTouchListener {
    public FlowStep step;
    public Layout config;
    public so.plotline.insights.FlowController.ActionListener listener;
    public int screenHeight;
    public int screenWidth;
    public FrameLayout container;
    public View toggleView;

    // These are used for dragging
    public int lastRawX;
    /**
     * Raw screen position of the pointer at the last handled event, so each move applies only the
     * change since then.
     */
    public int lastRawY;
    /**
     * Set true while slideContent's 150 ms slide runs and false when it ends.
     */
    public Boolean animating = false;

    /**
     * Only the toggle click changes visibility in this class, and only between FULLY_VISIBLE and
     * PARTIALLY_VISIBLE; the other two values reach slideContent only if set from outside.
     */
    public enum VisibilityState {FULLY_VISIBLE, PARTIALLY_VISIBLE, FULLY_HIDDEN, PARTIALLY_VISIBLE_HIDDEN};
    public VisibilityState visibility = VisibilityState.FULLY_VISIBLE;

    /**
     * Dialog widths and x positions for when it is snapped to the left (leftX)
     * or to the right (rightX) edge of the screen.
     */
    public int startWidth, endWidth;
    /**
     * Window x offsets from the screen centre, computed once in the constructor from the screen
     * width at creation.
     */
    public int leftX, rightX;
    /**
     * Margins around the content, and height of contents.
     */
    public int marginStart, marginEnd, marginTop, marginBottom, contentHeight;
    /**
     * If the dialog is snapped to the right or left edge of screen.
     */
    public boolean snapRight = true;
    public GestureDetector gestureDetector;
    public Activity activity;

    /**
     * For creating new PipDialog. Checks for eligibility and
     * then creates the dialog.
     * @return null if the step is not eligible
     */
    public static PipDialog create(@NonNull Activity activity,
                            FlowStep step,
                            so.plotline.insights.FlowController.ActionListener listener){
        // Callers must handle a null result, which means nothing was built.
        if(!isEligible(activity, step))
            return null;
        return new PipDialog(activity, step, listener);
    }

    /**
     * @return True if all required parameters are present.
     */
    public static boolean isEligible(Activity activity, FlowStep step) {
        if(step == null || activity == null)
            return false;
        if(!step.valid || !step.layout.valid)
            return false;

        // Layout 0 becomes the content card and layout 1 the toggle handle, so both must exist.
        if(step.layout.layouts.size() < 2)
            return false;

        if(!step.layout.layouts.get(0).layoutType.equals("IMAGE") && !step.layout.layouts.get(0).layoutType.equals("LOTTIE"))
            return false;

        if(!step.layout.layouts.get(1).layoutType.equals("IMAGE") && !step.layout.layouts.get(1).layoutType.equals("LOTTIE"))
            return false;

        // The window size comes from layout 0. It is rejected when its width or height is zero.
        if(step.layout.layouts.get(0).width == 0 || step.layout.layouts.get(0).height == 0)
            return false;

        return true;
    }

    public PipDialog(@NonNull Activity activity,
                      FlowStep step,
                      so.plotline.insights.FlowController.ActionListener listener) {
        // The dialog window takes the transparent style, and the card is the only visible part.
        super(activity, R.style.plotline_pip_transparent);

        /*
         * Requires that the first view in the layouts list has a width and height.
         */

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Passing the flag as both value and mask sets only that bit; a non-focusable window
        // leaves key input with the activity behind it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        this.activity = activity;
        this.config = step.layout;
        this.step = step;

        screenHeight = FlowViewUtils.getScreenHeight();
        screenWidth = FlowViewUtils.getScreenWidth();

        // Margin array order is top, end, bottom, start; padding indices 1 and 3 are read as right
        // and left below.
        marginTop = (int) FlowViewUtils.dpToPx(step.layout.margin[0]);
        marginEnd = (int) FlowViewUtils.dpToPx(step.layout.margin[1]);
        marginBottom = (int) FlowViewUtils.dpToPx(step.layout.margin[2]);
        marginStart = (int) FlowViewUtils.dpToPx(step.layout.margin[3]);
        int paddingRight = (int) FlowViewUtils.dpToPx(config.layouts.get(0).padding[1]);
        int paddingLeft = (int) FlowViewUtils.dpToPx(config.layouts.get(0).padding[3]);
        // Serves as the fixed window height and in the vertical centring formula in buildLayout.
        contentHeight = (int) FlowViewUtils.dpToPx(config.layouts.get(0).height); // Notice that it is the first in layouts list.
        // Let the window extend past the screen limits when the activity requires it
        try {
            // Any exception here is logged and the dialog is still built, just without the
            // no-limits flags.
            if (JsonUtils.isFullscreenLandscape(activity)) {
                final Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                if (Build.VERSION.SDK_INT >= 30) {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                }
            }
        } catch (Exception ex){
            DebugHelper.logException(ex);
        }

        // The width is the first layout's width plus one margin and padding entries 1 and 3.
        // startWidth adds the start (left) margin and endWidth adds the end (right) margin.
        startWidth = (int) FlowViewUtils.dpToPx(config.layouts.get(0).width) + marginStart + paddingLeft + paddingRight;
        endWidth = (int) FlowViewUtils.dpToPx(config.layouts.get(0).width) + marginEnd + paddingLeft + paddingRight;

        // With Gravity.NO_GRAVITY the window x is an offset from the screen centre. So -(screen -
        // width)/2 puts the left edge at x = 0. For example, a 1080 px screen and a 300 px
        // startWidth give leftX = -390.
        leftX = -(screenWidth - startWidth)/2;
        // This is the mirror of leftX and puts the right edge at the screen edge. For example,
        // 1080 px and endWidth 300 give rightX = 390.
        rightX = (screenWidth - endWidth)/2;
        this.listener = listener;

        // Must stay last: buildLayout reads startWidth, endWidth, leftX, rightX, the margins and
        // the listener set above.
        setUp();
    }

    public void setUp() {
        buildLayout();
        initGestureDetector();
    }

    /**
     * Picks the card translation, handle mirror and gravities from visibility and snapRight. For
     * example, snapped right with a 300 px wide container, PARTIALLY_VISIBLE gives moveBy 300 and
     * PARTIALLY_VISIBLE_HIDDEN gives 300 / 1.5 = 200. Snapped left, both values are negative, so
     * the card always moves toward the edge it is snapped to.
     */
    public void slideContent(){
        float moveBy = 0;
        int frameGravity, cardGravity;
        float scaleVal;
        switch (visibility) {
            case PARTIALLY_VISIBLE:
                if (this.snapRight) {
                    moveBy = container.getWidth();
                    scaleVal = -1;
                    frameGravity = Gravity.START | Gravity.CENTER_VERTICAL;
                    cardGravity = Gravity.START;
                } else {
                    moveBy = container.getWidth() * -1;
                    scaleVal = 1;
                    frameGravity = Gravity.END | Gravity.CENTER_VERTICAL;
                    cardGravity = Gravity.END;
                }
                break;
            case PARTIALLY_VISIBLE_HIDDEN:
                if (this.snapRight) {
                    moveBy = container.getWidth() / 1.5f;
                    scaleVal = -1;
                    frameGravity = Gravity.START | Gravity.CENTER_VERTICAL;
                    cardGravity = Gravity.START;
                } else {
                    moveBy = container.getWidth() * -1 / 1.5f;
                    scaleVal = 1;
                    frameGravity = Gravity.END | Gravity.CENTER_VERTICAL;
                    cardGravity = Gravity.END;
                }
                break;
            // FULLY_VISIBLE and FULLY_HIDDEN leave moveBy at 0, returning the container to its
            // resting position, and mirror the handle the opposite way.
            case FULLY_VISIBLE:
            default:
                if (this.snapRight) {
                    scaleVal = 1;
                    frameGravity = Gravity.START | Gravity.CENTER_VERTICAL;
                    cardGravity = Gravity.START;
                } else {
                    scaleVal = -1;
                    frameGravity = Gravity.END | Gravity.CENTER_VERTICAL;
                    cardGravity = Gravity.END;
                }
                break;
        }

        // Flip the toggle view (handle)
        FrameLayout.LayoutParams toggleParams = (FrameLayout.LayoutParams) this.toggleView.getLayoutParams();
        this.toggleView.setScaleX(scaleVal);
        this.toggleView.setLayoutParams(toggleParams);

        // Move the card content
        if (container.getChildCount() == 0)
            return;
        View contentView = this.container.getChildAt(0);
        FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        contentParams.gravity = cardGravity;
        toggleParams.gravity = frameGravity;
        contentView.setLayoutParams(contentParams);
        this.toggleView.setLayoutParams(toggleParams);

        // With a single value the animator runs from the current translationX to moveBy, so the
        // target is absolute and repeated calls do not add up.
        ObjectAnimator anim = ObjectAnimator.ofFloat(container, "translationX", moveBy);
        anim.setDuration(150);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        anim.start();
    }

    /**
     * Picks the side from the pointer's screen x, not the window's. For example, on a 1080 px
     * screen a release at x = 600 is at least 540, so the window snaps right to rightX; at x = 400
     * it snaps left to leftX.
     */
    public void snapToSide(int currentX, int pointerX) {
        // pointerX is the absoluteCoordinate of pointer
        int destinationX;
        if (pointerX >= (screenWidth / 2)) {
            // Slide right
            this.snapRight = true;
            destinationX = rightX;

        } else {
            // Slide left
            this.snapRight = false;
            destinationX = leftX;
        }
        // Each animation frame writes the interpolated x into the window params through
        // setDialogX, sliding the window from where the drag left it.
        ObjectAnimator anim = ObjectAnimator.ofInt(this, "dialogX", currentX, destinationX);
        anim.addUpdateListener(animation -> setDialogX(
                (Integer) animation.getAnimatedValue()
        ));
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs after the window reaches the edge, so the card and handle gravities and the
                // mirror match the new side.
                slideContent();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        anim.setDuration(250);
        anim.start();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The detector sees every event before the drag check, so taps still fire when dragging is
        // disabled.
        gestureDetector.onTouchEvent(event);
        // Ignore touch event if not draggable
        if (config.floaterSettings.dragDisabled)
            return true;

        int xDisplacement;
        int yDisplacement;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Offsets with no gravity are in pixels, so adding the raw pointer change moves
                // the window with the finger. For example, lastRawX 500 and a new raw x of 520 add
                // 20 to the window x.
                xDisplacement = (int) event.getRawX() - lastRawX;
                yDisplacement = (int) event.getRawY() - lastRawY;
                if (Math.abs(xDisplacement) > 0 || Math.abs(yDisplacement) > 0) {
                    getWindow().getAttributes().x += xDisplacement;
                    getWindow().getAttributes().y += yDisplacement;
                    getWindow().setAttributes(getWindow().getAttributes());
                    lastRawX = (int) event.getRawX();
                    lastRawY = (int) event.getRawY();
                }
                break;
            case MotionEvent.ACTION_UP:
                // On release the window is never left where it was dropped; it always animates to
                // one side.
                int currentX = getWindow().getAttributes().x;
                int pointerX = Math.abs((int) event.getRawX());
                snapToSide(currentX, pointerX);
                break;
        }
        return true;
    }

    /**
     * Target of the snap animator; reads the window's params, changes only x and re-applies them.
     */
    public void setDialogX(int x) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.x = x;
        getWindow().setAttributes(params);
    }

    public final void initGestureDetector() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A confirmed single tap, not part of a double tap, triggers the content layout's
                // action.
                if(config.layouts.size() == 0)
                    return true;
                ActionData actionData = config.layouts.get(0).action;
                // shouldDismiss and shouldComplete default to true when the action leaves them
                // unset.
                if(listener != null)
                    listener.onAction(step.stepId, actionData.name, actionData.type, actionData.value, actionData.data, actionData.shouldDismiss != null? actionData.shouldDismiss:true, actionData.shouldComplete!=null?actionData.shouldComplete:true);
                return true;
            }

        });
    }

    public final void buildLayout() {
        // Set dialog background color to 0 opacity
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.TRANSPARENT);
        // Replaces the background set in the constructor with another fully transparent drawable.
        getWindow().setBackgroundDrawable(gradientDrawable);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);

        container = new FrameLayout(getContext());
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        container.setLayoutParams(containerParams);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Gravity.NO_GRAVITY makes x and y offsets from the screen centre, which the leftX/rightX
        // and y formulas rely on.
        params.gravity = Gravity.NO_GRAVITY;
        int width;
        // Any alignX other than "START" places the dialog on the right, and the entry animation
        // direction follows the side.
        if(step.layout.alignX.equals("START")){
            width = startWidth;
            params.x = leftX;
            snapRight = false;
            getWindow().getAttributes().windowAnimations = R.style.plotline_dialog_animation_left_to_right;
        } else {
            width = endWidth;
            params.x = rightX;
            snapRight = true;
            getWindow().getAttributes().windowAnimations = R.style.plotline_dialog_animation_right_to_left;
        }
        // For example, screenHeight 2000, contentHeight 300 and marginBottom 40 give y = 850 − 40
        // = 810, leaving the bottom edge 40 px above the screen bottom. The top case with
        // marginTop 40 gives −810.
        if(step.layout.alignY.equals("BOTTOM")){
            params.y = (screenHeight - contentHeight)/2 - marginBottom;
        } else {
            params.y = -(screenHeight - contentHeight)/2 + marginTop;
        }
        getWindow().setAttributes(params);

        // The window has a fixed pixel size; the width includes the margin of only the side picked
        // above.
        getWindow().setLayout(width, contentHeight);

        // Returning early here, or when contentView or toggleView is null, leaves the container
        // unattached and no handle listener set.
        if(config.layouts.size() < 2)
            return;

        // Only the content view gets the touch listener, so it is the only part that can be
        // dragged or tapped for the layout action.
        View contentView = FlowViewBuilder.createStepView(getContext(), config.layouts.get(0), step, listener, false);
        if (contentView == null)
            return;
        contentView.setOnTouchListener(this);
        container.addView(contentView);
        // The handle is added after the content, so it is drawn above it in the frame.
        this.toggleView = FlowViewBuilder.createStepView(getContext(), config.layouts.get(1), step, listener, false);
        if (this.toggleView == null)
            return;
        container.addView(this.toggleView);

        // Set Floater
        if(config.floaterSettings.showFloater){
            ImageView floater = new ImageView(getContext());
            FlowViewUtils.loadImage(config.floaterSettings.imageUrl, getContext(), floater);
            FrameLayout.LayoutParams floaterParams = new FrameLayout.LayoutParams(
                    (int)FlowViewUtils.dpToPx(config.floaterSettings.width),
                    (int)FlowViewUtils.dpToPx(config.floaterSettings.height));
            floaterParams.gravity = Gravity.END | Gravity.TOP;
            floater.setLayoutParams(floaterParams);
            container.addView(floater);
            floater.setOnClickListener(view -> {
                if(listener!=null)
                    listener.onAction(step.stepId, null, null, null, null, true, true);
            });
        }

        // Only reached when both the content view and the handle were built.
        setContentView(container);

        // The handle switches between fully and partly visible; in any other state a click does
        // nothing.
        this.toggleView.setOnClickListener(v->{
            if(this.visibility == VisibilityState.PARTIALLY_VISIBLE) {
                this.visibility = VisibilityState.FULLY_VISIBLE;
                PipDialog.this.slideContent();
            } else if(this.visibility == VisibilityState.FULLY_VISIBLE){
                this.visibility = VisibilityState.PARTIALLY_VISIBLE;
                PipDialog.this.slideContent();
            }
        });

        // Sets the first gravity and handle mirror for the starting side; with FULLY_VISIBLE the
        // move is 0, so the container width before layout does not matter.
        this.slideContent();
    }
}
