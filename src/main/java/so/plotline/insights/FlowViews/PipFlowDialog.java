/*
 * Shows a flow step as a small floating window over the activity. The user can drag it, tap it to
 * expand it to the full visible screen, and fling it or tap an icon to collapse it again. The
 * constructor moves the layout's border, radius and margin onto the window and sizes the box from
 * a video node through applyVideoSize. It then builds the content and icon views and applies the
 * collapsed layout. toggleExpanded animates the window between the two states through the four
 * animator setters, then applies applyExpandedLayout or applyCollapsedLayout. The expanded flag,
 * the screen size and the window attributes are shared by the touch, gesture and layout code, and
 * create rejects steps that hold a loader-backed video.
 */
package so.plotline.insights.FlowViews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import java.util.Objects;

import so.plotline.insights.FlowController.ActionListener;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.Models.ActionData;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.PlayerSettings;
import so.plotline.insights.R;

/**
 * Floating picture-in-picture dialog that can be dragged around and toggled
 * between a collapsed box and a full-screen view.
 */
public class PipFlowDialog extends Dialog implements View.OnTouchListener {
    /*
     * Collapsed size
     */
    public float dialogWidth = 300;
    public float dialogHeight = 300;

    /*
     * Configurations
     */
    public int borderWidth;
    /**
     * Border width and corner radius are kept in dp and converted with dpToPx when drawn; the
     * margins are stored already converted to pixels.
     */
    public int cornerRadius;
    public String borderColor;
    public int marginTop;
    public int marginBottom;
    public int marginStart;
    public int marginEnd;

    /*
     * Images
     */
    public ImageView expandIcon;
    /**
     * Icon sizes are in pixels and come from mediaSpec. The expand icon is visible only while
     * collapsed and the collapse icon only while expanded, and neither is added to the container
     * when showIcons is false.
     */
    public ImageView collapseIcon;
    public ImageView closeIcon;
    public int minIconSize;
    public int maxIconSize;
    public int iconMargin;
    public int videoOffsetY = 0;  // extra space to add above icon while expanded

    /*
     * Supporting objects
     */
    public GradientDrawable windowBackground;
    public GestureDetector gestureDetector;
    
    /*
     * State & properties
     */
    public int screenHeight;
    public int screenWidth;
    /**
     * Flipped at the end of toggleExpanded, right after the animation starts, so onAnimationEnd
     * and later touches read the new state.
     */
    public Boolean expanded = false;
    /**
     * Last raw touch position in screen pixels, used by ACTION_MOVE to work out how far to shift
     * the window.
     */
    public int lastTouchX;
    public int lastTouchY;
    /**
     * Scale applied to the touched view while a press is held on the collapsed box.
     */
    public float touchScale = 1f;
    public boolean showIcons = true;  // false when the first child has its own action
    public ActionData primaryAction = null;  // action on tap

    /*
     * Layout elements
     */
    public FrameLayout container;
    public View contentView;
    public StepView controls;

    public FlowStep flowStep;
    public ActionListener actionListener;
    /**
     * Supplies the default icon sizes and URLs; applyVideoSize replaces it with the matched video
     * node's settings.
     */
    public PlayerSettings mediaSpec = new PlayerSettings();

    /*
     * Constructor
     */
    public PipFlowDialog(@NonNull Activity context, ActionListener actionListener, FlowStep flowCard) {
        // The order below matters. The screen size is read before applyVideoSize uses it, and the
        // layout's border and margins are cleared before createFlowView builds the content from
        // the same step. applyVideoSize also runs before the icons are created, so they use its
        // mediaSpec and videoOffsetY.
        super(context, R.style.plotline_pip_transparent);
        // Not focusable, so the window does not take input focus from the activity behind it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        this.actionListener = actionListener;

        /*
         * Prep window state
         */
        this.flowStep = flowCard;
        screenHeight = FlowViewUtils.getVisibleHeight();
        screenWidth = FlowViewUtils.getScreenWidth();
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        /*
         * Icons are hidden when the first child carries its own action
         */
        if (flowCard.layout.layouts.size() > 0) {
            // showIcons becomes false only when the first child's action has both a non-empty name
            // and a non-empty type; primaryAction is kept either way for the tap handler.
            primaryAction = flowCard.layout.layouts.get(0).action;
            if (!primaryAction.name.isEmpty() && !primaryAction.type.isEmpty()) {
                showIcons = false;
            }
        }

        /*
         * Move border and margin from the layout onto the dialog window
         */
        cornerRadius = flowCard.layout.styles.borderRadius;
        // Each value is copied to a field and then cleared on the shared step layout, so the
        // content view built later has no border, radius or margin of its own and only the window
        // draws them.
        flowCard.layout.styles.borderRadius = 0;
        borderWidth = flowCard.layout.styles.borderSize;
        flowCard.layout.styles.borderSize = 0;
        borderColor = flowCard.layout.styles.borderColor;
        flowCard.layout.styles.borderColor = "";
        // Margins are read as top, end, bottom and start from indices 0 to 3 and converted to
        // pixels.
        marginTop = (int) FlowViewUtils.dpToPx(flowCard.layout.margin[0]);
        marginEnd = (int) FlowViewUtils.dpToPx(flowCard.layout.margin[1]);
        marginBottom = (int) FlowViewUtils.dpToPx(flowCard.layout.margin[2]);
        marginStart = (int) FlowViewUtils.dpToPx(flowCard.layout.margin[3]);
        flowCard.layout.margin[0] = 0;
        flowCard.layout.margin[1] = 0;
        flowCard.layout.margin[2] = 0;
        flowCard.layout.margin[3] = 0;

        /*
         * Handle dismiss
         */
        setOnCancelListener(dialog
                -> {
            // Reports dismissal with null action values; the close icon below makes the same call
            // but passes true as the sixth argument.
            if (actionListener != null) {
                actionListener.onAction(flowCard.stepId, null, null, null, null, false, true);
            }
        });

        // Before this call dialogWidth and dialogHeight hold the 300 px defaults, which stay
        // unless a video node with nonzero offsets is found.
        applyVideoSize(flowCard.layout);

        /*
         * Container
         * We put content and icons into container
         */
        container = new FrameLayout(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(layoutParams);

        getWindow().setLayout((int) dialogWidth, (int) dialogHeight);

        /*
         * Background drawable
         */
        windowBackground = new GradientDrawable();
        windowBackground.setColor(Color.TRANSPARENT);

        /*
         * Create images for controls
         */
        minIconSize = (int) FlowViewUtils.dpToPx(mediaSpec.minPipIconSize);
        maxIconSize = (int) FlowViewUtils.dpToPx(mediaSpec.maxPipIconSize);
        iconMargin = (int) FlowViewUtils.dpToPx(mediaSpec.pipIconMargin);
        expandIcon = FlowViewUtils.createImageView(context, mediaSpec.expandUrl, minIconSize, Gravity.TOP | Gravity.RIGHT,
                                                   iconMargin, iconMargin, 0, 0);
        // The collapse icon's top margin includes videoOffsetY, which applyVideoSize has already
        // set. While expanded, it therefore lines up with the top of a video centred on the screen
        // rather than with the top of the screen.
        collapseIcon = FlowViewUtils.createImageView(context, mediaSpec.minimizeUrl, maxIconSize, Gravity.TOP | Gravity.RIGHT,
                                                     iconMargin + videoOffsetY, iconMargin, 0, 0);
        closeIcon = FlowViewUtils.createImageView(context, mediaSpec.closeButtonUrl, minIconSize, Gravity.TOP | Gravity.LEFT,
                                                  iconMargin, 0, 0, iconMargin);

        /*
         * Content view
         */
        contentView = FlowViewBuilder.createFlowView(context, flowCard, actionListener);
        // The step view is looked up before the null check, so it must accept a null content
        // view.
        controls = FlowViewBuilder.findStepView(contentView);
        // Returning here leaves the icons unattached, skips setContentView and leaves
        // gestureDetector null.
        if (contentView == null){
            // Nothing to show
            return;
        }
        container.addView(contentView);

        // Both toggle icons call toggleExpanded, and the apply layout methods decide which one is
        // visible. The close icon is added even when showIcons is false.
        if (expandIcon != null && showIcons) {
            container.addView(expandIcon);
            expandIcon.setOnClickListener(v
                    -> toggleExpanded());
        }
        if (collapseIcon != null && showIcons) {
            container.addView(collapseIcon);
            collapseIcon.setOnClickListener(v
                    -> toggleExpanded());
        }
        if (closeIcon != null) {
            container.addView(closeIcon);
            closeIcon.setOnClickListener(v
                    -> actionListener.onAction(flowCard.stepId, null, null, null, null, true, true));
        }

        // Window elevation is set only on API 22 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
            getWindow().setElevation(10f);
        };

        setContentView(container);

        // Starts in the collapsed state, which also places the window from the margins and
        // alignment.
        applyCollapsedLayout();

        /*
         * Entry and exit animations
         */
        if (flowCard.layout.alignX.equals("START")) {
            getWindow().getAttributes().windowAnimations = R.style.plotline_dialog_animation_left_to_right;
        } else {
            getWindow().getAttributes().windowAnimations = R.style.plotline_dialog_animation_right_to_left;
        }

        /*
         * Tap and fling handling
         */
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                /*
                 * While collapsed, a tap expands the dialog when icons are shown,
                 * otherwise it runs the first child's action
                 */
                if (!expanded && showIcons) {
                    toggleExpanded();
                } else if (!expanded && primaryAction != null) {
                    // A missing shouldDismiss defaults to true and a missing shouldComplete
                    // defaults to false.
                    actionListener.onAction(flowCard.stepId,
                            primaryAction.name,
                            primaryAction.type,
                            primaryAction.value,
                            primaryAction.data,
                            primaryAction.shouldDismiss != null ? primaryAction.shouldDismiss : true,
                            primaryAction.shouldComplete != null ? primaryAction.shouldComplete : false
                    );
                }
                // Taps while expanded are consumed without any action.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling in any direction collapses the expanded window; flings on the collapsed
                // box only reach the default handling.
                if (expanded) {
                    toggleExpanded();
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });

    }

    /**
     * Returns null instead of a dialog when the step's layout tree holds a loader-backed video, so
     * callers must check the result.
     */
    public static PipFlowDialog create(Activity context, ActionListener actionListener, FlowStep flowCard) {
        if (hasVideo(flowCard.layout)) {
            return null;
        }
        return new PipFlowDialog(context, actionListener, flowCard);
    }

    /**
     * Depth-first search that stops at the first VIDEO node whose videoSettings.showLoader is
     * true; showLoader is not looked at on other node types.
     */
    public static Boolean hasVideo(Layout layoutTree) {
        if (layoutTree.layoutType.equals("VIDEO") && layoutTree.videoSettings.showLoader) {
            return true;
        }
        for (Layout layout : layoutTree.layouts) {
            if (hasVideo(layout)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Apply video dimensions to variables that mimic normal views
     */
    public final void applyVideoSize(Layout layoutTree) {
        // Walks the tree depth-first. A VIDEO node with both offsets nonzero sets the collapsed
        // size and returns only from its own branch, so when several nodes match, the last one
        // visited wins. VIDEO nodes with a zero offset are searched like any other node.
        if (layoutTree == null) {
            return;
        }

        int boxWidth = (int) FlowViewUtils.dpToPx(layoutTree.videoSettings.pipWidth);
        if (layoutTree.layoutType.equals("VIDEO") && layoutTree.videoSettings.pipOffsetY != 0 && layoutTree.videoSettings.pipOffsetX != 0) {
            dialogWidth = boxWidth;
            // The offsets are integers, so the division truncates before the result is stored as a
            // float. With pipOffsetX 16, pipOffsetY 9 and a pipWidth of 320 px, the height is 9 *
            // 320 / 16 = 180.
            dialogHeight = layoutTree.videoSettings.pipOffsetY * boxWidth / layoutTree.videoSettings.pipOffsetX;
            // Height of the video at full screen width, used to offset the icons while expanded
            videoOffsetY = (layoutTree.videoSettings.pipOffsetY * screenWidth / layoutTree.videoSettings.pipOffsetX);
            // Turns that height into the gap above a video centred vertically. With screenWidth
            // 1080, screenHeight 2000 and a 16:9 ratio, 9 * 1080 / 16 = 607 and (2000 - 607) / 2 =
            // 696.
            videoOffsetY = (screenHeight - videoOffsetY) / 2;
            // Icon sizes, the icon margin and the icon URLs then come from this node's video
            // settings.
            mediaSpec = layoutTree.videoSettings;
            return;
        } else {
            for (Layout layout : layoutTree.layouts) {
                applyVideoSize(layout);
            }
        }
    }

    /*
     * State transition
     */

    public final void toggleExpanded() {
        // Start values are read from the live window attributes, so a toggle begun during an
        // animation starts from wherever the window currently is.
        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        // Animate from the current window to the target size and position
        int preWidth = windowParams.width;
        int preHeight = windowParams.height;
        int preX = windowParams.x;
        int preY = windowParams.y;
        // Targets are picked from the state before the flip. Expanding goes to the full visible
        // screen at offset 0,0, and collapsing returns to the dialog size placed 40 px in from the
        // left and bottom edges. With screenWidth 1080 and dialogWidth 320, postX = -760 / 2 + 40
        // = -340; applyCollapsedLayout then sets the margin-based position when the animation
        // ends.
        int postWidth = (!expanded) ? screenWidth : (int) dialogWidth;
        int postHeight = (!expanded) ? screenHeight : (int) dialogHeight;
        int postX = (expanded) ? (int) (-(screenWidth - dialogWidth) / 2) + 40 : 0;
        int postY = (expanded) ? (int) ((screenHeight - dialogHeight) / 2) - 40 : 0;

        // Notify action listener
        String action = (expanded) ? "COLLAPSE" : "EXPAND";
        // The listener hears EXPAND or COLLAPSE before the animation runs, with the action passed
        // as both name and type.
        actionListener.onAction(flowStep.stepId, action, action, null, "ANDROID", false, false);

        // ObjectAnimator resolves each property name to the matching public setter such as
        // setDialogWidth, and each update listener also calls that setter with the animated value.
        ObjectAnimator aniDWidth = ObjectAnimator.ofInt(PipFlowDialog.this, "dialogWidth", preWidth, postWidth);
        aniDWidth.addUpdateListener(valueAnimator -> setDialogWidth((Integer) valueAnimator.getAnimatedValue()));
        ObjectAnimator aniDHeight = ObjectAnimator.ofInt(PipFlowDialog.this, "dialogHeight", preHeight, postHeight);
        aniDHeight.addUpdateListener(valueAnimator -> setDialogHeight((Integer) valueAnimator.getAnimatedValue()));
        ObjectAnimator aniX = ObjectAnimator.ofInt(PipFlowDialog.this, "dialogX", preX, postX);
        aniX.addUpdateListener(valueAnimator -> setDialogX((Integer) valueAnimator.getAnimatedValue()));
        ObjectAnimator aniY = ObjectAnimator.ofInt(PipFlowDialog.this, "dialogY", preY, postY);
        aniY.addUpdateListener(valueAnimator -> setDialogY((Integer) valueAnimator.getAnimatedValue()));

        AnimatorSet animSetXY = new AnimatorSet();
        // All four animators run together over 50 ms.
        animSetXY.setDuration(50);
        animSetXY.playTogether(aniDWidth, aniDHeight, aniX, aniY);

        animSetXY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The flag below has already flipped when this runs, so expanded names the target
                // state.
                if (expanded) {
                    applyExpandedLayout();
                } else {
                    applyCollapsedLayout();
                }
                invalidateViews();
            }
        });

        animSetXY.start();

        expanded = !expanded;
    }

    /**
     * Redraw the UI, performed after an expanded<->collapsed state change
     */
    public final void invalidateViews() {
        // Called after the final layout is applied, so both views are redrawn and re-measured with
        // their new size params.
        contentView.invalidate();
        container.invalidate();
        contentView.requestLayout();
        container.requestLayout();
    }

    /**
     * Apply the collapsed UI with size, border, rounded corners and margin-based position
     */
    public final void applyCollapsedLayout() {
        // Runs from the constructor and at the end of each collapse. The window gets the stored
        // dialog size and a transparent rounded background. Only when borderWidth is positive and
        // borderColor is a valid hex colour does it also get a stroke, plus equal container
        // padding so the content sits inside the border.
        getWindow().setLayout((int) dialogWidth, (int) dialogHeight);

        /*
         * Create a rounded widget
         */
        windowBackground.setCornerRadius(FlowViewUtils.dpToPx(cornerRadius));
        windowBackground.setColor(Color.TRANSPARENT);

        if (borderWidth > 0 && StyleHelper.isValidHexColor(borderColor)) {
            // Pad the container as we are adding a border
            int borderPx = (int) FlowViewUtils.dpToPx(borderWidth);
            int borderColorInt = Color.parseColor(borderColor);
            container.setPadding(borderPx, borderPx, borderPx, borderPx);
            windowBackground.setStroke(borderPx, borderColorInt);
        }

        /*
         * Set background
         */
        getWindow().setBackgroundDrawable(windowBackground);

        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        // The position math below treats x and y as offsets from the screen centre once gravity is
        // cleared.
        wmlp.gravity = 0;

        // Render position
        int winX, winY;
        // START puts the left edge marginStart in from the left, otherwise the right edge sits
        // marginEnd in. BOTTOM puts the bottom edge marginBottom up, otherwise the top sits
        // marginTop down. With screenWidth 1080, dialogWidth 320 and marginStart 24, winX = -760 /
        // 2 + 24 = -356.
        if (flowStep.layout.alignX.equals("START")) {
            winX = (int) (-(screenWidth - dialogWidth) / 2) + marginStart;
        } else {
            winX = (int) ((screenWidth - dialogWidth) / 2) - marginEnd;
        }
        if (flowStep.layout.alignY.equals("BOTTOM")) {
            winY = (int) ((screenHeight - dialogHeight) / 2) - marginBottom;
        } else {
            winY = (int) (-(screenHeight - dialogHeight) / 2) + marginTop;
        }
        wmlp.x = winX;
        wmlp.y = winY;
        getWindow().setAttributes(wmlp);

        // contentView already has layout params from being added to the container, so they are
        // edited in place.
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        layoutParams.width = (int) dialogWidth;
        layoutParams.height = (int) dialogHeight;
        contentView.setLayoutParams(layoutParams);

        if (expandIcon != null && showIcons) {
            expandIcon.setVisibility(View.VISIBLE);
        }
        if (collapseIcon != null && showIcons) {
            collapseIcon.setVisibility(View.GONE);
        }
        if (closeIcon != null) {
            // The close icon goes back to the small size and plain margins.
            FlowViewUtils.setLayoutSize(closeIcon, minIconSize, iconMargin, 0, 0, iconMargin);
        }

        if (controls != null) {
            // Passes the current state to the step view.
            controls.setState(expanded);
        }
    }

    /**
     * Remove margin and borders, and make window and content full screen
     */
    public final void applyExpandedLayout() {
        /*
         * Set screen size in window to make dialog have full width
         */
        getWindow().setLayout(screenWidth, screenHeight);

        /*
         * Put in centre
         */
        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        // Runs only at the end of an expanding animation and undoes the size, position, border and
        // radius set by applyCollapsedLayout.
        wmlp.x = 0;
        wmlp.y = 0;
        wmlp.gravity = 0;
        getWindow().setAttributes(wmlp);

        /*
         * Remove rounded border and margin, and apply background color
         */
        windowBackground.setCornerRadius(0);
        // The background is black unless the step's bgColor is a valid hex colour with nonzero
        // alpha, in which case that colour is used.
        windowBackground.setColor(Color.BLACK);
        if (StyleHelper.isValidHexColor(flowStep.layout.styles.bgColor)) {
            int bgAlpha = StyleHelper.getColorAlpha(flowStep.layout.styles.bgColor);
            if (bgAlpha != 0) {
                windowBackground.setColor(Color.parseColor(flowStep.layout.styles.bgColor));
            }
        }
        // Removes the padding and stroke that the collapsed border added.
        container.setPadding(0, 0, 0, 0);
        windowBackground.setStroke(0, 0);
        getWindow().setBackgroundDrawable(windowBackground);

        /*
         * Fill the screen
         */
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        layoutParams.width = screenWidth;
        layoutParams.height = screenHeight;

        if (expandIcon != null && showIcons) {
            expandIcon.setVisibility(View.GONE);
        }
        if (collapseIcon != null && showIcons) {
            collapseIcon.setVisibility(View.VISIBLE);
        }
        if (closeIcon != null) {
            // The close icon grows to maxIconSize and moves down by videoOffsetY, the same offset
            // the collapse icon uses.
            FlowViewUtils.setLayoutSize(closeIcon, maxIconSize, iconMargin + videoOffsetY, 0, 0, iconMargin);
        }

        // Applied after the icon changes; the width and height were already set on these params
        // above.
        contentView.setLayoutParams(layoutParams);

        /*
         * Update controls state
         */
        if (controls != null) {
            controls.setState(expanded);
        }
    }

    /**
     * Touches are handled on the whole decor view. NOT_TOUCH_MODAL lets touches outside the box
     * reach the windows behind it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setOnTouchListener(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    }

    /*
     * Processed events
     */
    @Override
    public void onBackPressed() {
        // Reports dismissal to the listener with null action values after the default back
        // handling.
        super.onBackPressed();
        if (actionListener != null) {
            actionListener.onAction(flowStep.stepId, null, null, null, null, false, true);
        }
    }

    /**
     * Handle volume events
     */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Volume up also clicks the step view's unmute button when there is one; the event is
        // still passed to super rather than consumed here.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Only the volume up key is handled
            if (controls != null && controls.unmuteButton != null) {
                controls.unmuteButton.callOnClick();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /*
     * Event handling
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every event goes to the gesture detector first for taps and flings, and the method
        // returns true, so the decor view consumes all touches.
        gestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press on the collapsed box scales it to 1.05 as feedback and resets the window
                // to the stored collapsed size. While expanded, the last position is zeroed
                // instead because moves are ignored in that state.
                if (!expanded) {
                    touchScale = 1.05f;
                    v.setScaleX(touchScale);
                    v.setScaleY(touchScale);
                }
                lastTouchX = (int) event.getRawX();
                lastTouchY = (int) event.getRawY();
                if (!expanded) {
                    WindowManager.LayoutParams windowManagerParams = getWindow().getAttributes();
                    windowManagerParams.width = (int) dialogWidth;
                    windowManagerParams.height = (int) dialogHeight;
                    getWindow().setAttributes(windowManagerParams);
                } else {
                    lastTouchX = 0;
                    lastTouchY = 0;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!expanded) {
                    touchScale = 1f;
                    v.setScaleX(touchScale);
                    v.setScaleY(touchScale);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (expanded) {
                    // Lock in place
                    break;
                }
                // Shifts the window by the raw movement since the last event: going from 500,800
                // to 510,790 moves it 10 px right and 10 px up. The last position is updated on
                // every move, so no distance is applied twice.
                int xDiff = ((int) event.getRawX()) - lastTouchX;
                int yDiff = ((int) event.getRawY()) - lastTouchY;
                if (Math.abs(xDiff) > 0 || Math.abs(yDiff) > 0) {
                    WindowManager.LayoutParams windowManagerParams = getWindow().getAttributes();
                    windowManagerParams.x += xDiff;
                    windowManagerParams.y += yDiff;
                    getWindow().setAttributes(windowManagerParams);
                }
                lastTouchX = (int) event.getRawX();
                lastTouchY = (int) event.getRawY();
                break;
        }
        return true;
    }

    /*
     * Setters for animators
     */
    public void setDialogWidth(int width) {
        // The animator setters change only the window and contentView params, never the
        // dialogWidth or dialogHeight fields, so the stored collapsed size survives every
        // animation. Any exception, including a missing window, is logged and swallowed so that
        // one frame cannot break the animation.
        try {
            WindowManager.LayoutParams windowManagerParams = Objects.requireNonNull(getWindow()).getAttributes();
            windowManagerParams.width = width;
            getWindow().setAttributes(windowManagerParams);
            ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
            layoutParams.width = width;
            contentView.setLayoutParams(layoutParams);
        } catch (Exception e) {
            DebugHelper.log(e.getMessage());
        }
    }

    public void setDialogHeight(int height) {
        try {
            WindowManager.LayoutParams windowManagerParams = Objects.requireNonNull(getWindow()).getAttributes();
            windowManagerParams.height = height;
            getWindow().setAttributes(windowManagerParams);
            ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
            layoutParams.height = height;
            contentView.setLayoutParams(layoutParams);
        } catch (Exception e) {
            DebugHelper.log(e.getMessage());
        }
    }

    public void setDialogX(int x) {
        // Moves the window horizontally only; failures are logged the same way as in the size
        // setters.
        try {
            WindowManager.LayoutParams windowManagerParams = getWindow().getAttributes();
            windowManagerParams.x = x;
            getWindow().setAttributes(windowManagerParams);
        } catch (Exception e) {
            DebugHelper.log(e.getMessage());
        }
    }

    public void setDialogY(int y) {
        try {
            WindowManager.LayoutParams windowManagerParams = getWindow().getAttributes();
            windowManagerParams.y = y;
            getWindow().setAttributes(windowManagerParams);
        } catch (Exception e) {
            DebugHelper.log(e.getMessage());
        }
    }

}
