/*
 * Turns a tree of Layout models into Android views. createStepView switches on each node's type
 * and recurses into children for containers, grids, scroll rows, carousels and video controls. It
 * returns null whenever a node cannot be built, which makes the whole enclosing subtree null.
 * Sizes, margins and padding are read in dp, with margin and padding arrays ordered top, right,
 * bottom, left, and the shared helpers applySizeConstraints, applyLayoutMargins and
 * applyTextStyles turn them into params and styles. Clicks go to the FlowController.ActionListener
 * with the step id and the node's action. The other static methods walk the same model tree to
 * collect image and Lottie URLs, videos, preloadable web views, fonts and user keys, or search a
 * built view tree for a StepView.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import so.plotline.insights.FlowController;
import so.plotline.insights.FlowViews.Carousel.CarouselLayout;
import so.plotline.insights.FlowViews.Stories.StoryVideoListener;
import so.plotline.insights.FlowViews.WebView.PlotlineWebView;
import so.plotline.insights.Helpers.AssetFontDelegate;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.FontLoader;
import so.plotline.insights.Helpers.JsonUtils;
import so.plotline.insights.Helpers.LottieCache;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.Models.ConditionalStudy;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.GridSettings;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.LottieSettings;
import so.plotline.insights.Models.Styles;
import so.plotline.insights.Models.SurveyQuestion;
import so.plotline.insights.Network.InsightsApi;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;

/**
 * Builder class to convert layout models into actual Android UI views.
 */
public class FlowViewBuilder {

    // ========== Public API ==========

    /**
     * Entry point for creating a full flow view from the step's root layout.
     *
     * @param context        The application context.
     * @param flowStep       The flow step containing layout and settings.
     * @param actionListener Listener to handle user interactions.
     * @return The root view of the rendered UI, or null if it could not be built.
     */
    public static View createFlowView(Context context, FlowStep flowStep, FlowController.ActionListener actionListener) {
        Layout rootLayout = flowStep.layout;
        // The root is built inside a ContextThemeWrapper carrying R.style.plotline_modal, so every
        // view created below resolves theme attributes from that style. isFrameLayout is false, so
        // a CONTAINER root gets LinearLayout.LayoutParams with its weight.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.plotline_modal);
        return createStepView(wrapper, rootLayout, flowStep, actionListener, false);
    }

    /**
     * Clamps a float value to the maximum root height.
     */
    public static Float clampToMaxHeight(Context context, Float height) {
        // Values at or below the root height pass through unchanged, so the -1 (match parent) and
        // 0 (unset) markers still reach applySizeConstraints; only larger values are cut down to
        // what getRootHeight returns. height is unboxed, so it must not be null.
        Float maxHeight = (float) FlowViewUtils.getRootHeight(context, 0);
        return height > maxHeight ? maxHeight : height;
    }

    /**
     * Clamps a float value to the maximum root width.
     */
    public static Float clampToMaxWidth(Context context, Float width) {
        // Same rule as the height clamp: -1 and 0 pass through, larger widths are cut to the root
        // width.
        Float maxWidth = (float) FlowViewUtils.getRootWidth(context, 0);
        return width > maxWidth ? maxWidth : width;
    }

    /**
     * Creates the view of a question's content layout.
     */
    public static View createQuestionView(Context context, SurveyQuestion question) {
        Layout questionLayout = question.content;
        // Only a question with a content layout is rendered; any other question returns
        // null. It gets a blank FlowStep and no action listener, so every click handler built for
        // it finds a null listener and does nothing.
        if (questionLayout != null) {
            return createStepView(context, questionLayout, new FlowStep(), null, false);
        }
        return null;
    }

    /**
     * Builds a view based on a layout object, dismissing on click by default.
     */
    public static View createStepView(Context context, Layout stepLayout, FlowStep flowStep, FlowController.ActionListener actionListener, boolean isFrameLayout) {
        // Delegates with dismissLayout true, so IMAGE and BUTTON clicks dismiss unless their
        // action sets shouldDismiss. createRowLayout builds grid items through this overload, so
        // grid cells default to dismissing whatever its caller passed.
        return createStepView(context, stepLayout, flowStep, actionListener, isFrameLayout, true);
    }

    /**
     * Builds a view based on a layout object.
     */
    public static View createStepView(Context context, Layout stepLayout, FlowStep flowStep, FlowController.ActionListener actionListener, boolean isFrameLayout, boolean dismissLayout) {
        // layoutStyle is used without a null check by CONTAINER, GRID, TEXT, BUTTON and
        // SHAPEABLEIMAGE nodes, so those need styles set.
        Styles layoutStyle = stepLayout.styles;
        // Each case returns its finished view or null. Only LOTTIE, and REWARD when its factory
        // yields nothing, break out of the switch into the Lottie builder below it. A null from
        // any child makes the parent return null as well, so one unbuildable node removes its
        // whole branch.
        switch (stepLayout.layoutType) {
            case "LOTTIE":
                break;

            case "CONTAINER": {
                // A CONTAINER is a transparent MaterialCardView carrying corner radius, stroke,
                // close button and click handling, around a LinearLayout that holds the children,
                // padding and size; the inner layout's own params stay WRAP_CONTENT.
                MaterialCardView card = new MaterialCardView(context);
                LinearLayout linearLayout = new LinearLayout(context);
                LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                ViewGroup.LayoutParams layoutParams;
                // These params place the card in its parent: LinearLayout params with the node's
                // weight normally, or FrameLayout params when the card goes into a FrameLayout, as
                // the VIDEO case does for its controls overlay.
                if (!isFrameLayout) {
                    layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, stepLayout.weight);
                } else {
                    layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                }
                // The padding array is ordered top, right, bottom, left while setPadding takes
                // left, top, right, bottom, hence the indices 3, 0, 1, 2. Converted values are
                // truncated to whole pixels.
                linearLayout.setPadding((int) FlowViewUtils.dpToPx(stepLayout.padding[3]), (int) FlowViewUtils.dpToPx(stepLayout.padding[0]), (int) FlowViewUtils.dpToPx(stepLayout.padding[1]), (int) FlowViewUtils.dpToPx(stepLayout.padding[2]));
                linearLayout.setLayoutParams(linearLayoutParams);

                // "HORIZONTAL" gives a row; any other direction gives a column.
                linearLayout.setOrientation(toOrientation(stepLayout.layoutDirection));
                linearLayout.setGravity(toGravity(stepLayout.alignX));

                for (Layout childStep : stepLayout.layouts) {
                    // Children always get LinearLayout params (isFrameLayout false) because they
                    // go into linearLayout, and they inherit this call's dismissLayout.
                    View childView = createStepView(context, childStep, flowStep, actionListener, false, dismissLayout);
                    if (childView == null) return null;
                    // With equal distribution each child's params are replaced by width 0 and
                    // weight 1, so the children split the row evenly; e.g. three children in a
                    // 300dp row get 100dp each, less their margins. Replacing the params drops the
                    // margins the child set on itself, so they are copied again from
                    // childStep.margin.
                    if (stepLayout.distribution.equals(Layout.EQUAL_LABEL)) {
                        LinearLayout.LayoutParams childLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                        childLayoutParams.setMargins((int) FlowViewUtils.dpToPx(childStep.margin[3]), (int) FlowViewUtils.dpToPx(childStep.margin[0]), (int) FlowViewUtils.dpToPx(childStep.margin[1]), (int) FlowViewUtils.dpToPx(childStep.margin[2]));
                        childView.setLayoutParams(childLayoutParams);
                    }
                    linearLayout.addView(childView);
                }

                // The size goes on the inner LinearLayout, clamped to the root size. The -1
                // markers are then mirrored onto the card's params so that a match-parent inner
                // layout has a full-size card to fill.
                applySizeConstraints(linearLayout, clampToMaxWidth(context, stepLayout.width), clampToMaxHeight(context, stepLayout.height));

                if (stepLayout.width == -1) layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                if (stepLayout.height == -1) layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

                View viewToAdd = linearLayout;
                // With a background URL the content is nested as wrapper LinearLayout, then
                // FrameLayout, then content. addBackgroundView receives the FrameLayout before the
                // content is added, so any view it puts there is drawn beneath the children.
                if (!layoutStyle.getBgImage().isEmpty()) {
                    // Wrap the content in a frame that also holds the background
                    LinearLayout wrapperLayout = new LinearLayout(context);
                    wrapperLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    FrameLayout backgroundLayout = new FrameLayout(context);
                    backgroundLayout.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    if (!stepLayout.styles.getBgImage().isEmpty()) {
                        ImageView.ScaleType scale = FlowViewUtils.parseScaleType(stepLayout.styles);
                        Styles backgroundStyle = stepLayout.styles;
                        FlowViewUtils.addBackgroundView(context, backgroundLayout, backgroundStyle.bgImage, scale, backgroundStyle.bgType, stepLayout.width, stepLayout.height);
                    }
                    backgroundLayout.addView(linearLayout);
                    wrapperLayout.addView(backgroundLayout);
                    viewToAdd = wrapperLayout;
                }

                // The color is set on viewToAdd, which is the background wrapper when one exists,
                // so it fills the area behind any background media.
                if (StyleHelper.isValidHexColor(layoutStyle.bgColor)) {
                    viewToAdd.setBackgroundColor(Color.parseColor(layoutStyle.bgColor));
                }

                // The card itself stays transparent; the visible color comes from viewToAdd and
                // the stroke.
                card.setLayoutParams(layoutParams);
                card.setCardBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                // layoutParams is declared as ViewGroup.LayoutParams, so Java picks the overload
                // that sets margins only, and only for LinearLayout params. The card gets no
                // padding here because padding is already on the inner layout, and a card in
                // frame-layout mode gets no margins.
                applyLayoutMargins(card, layoutParams, stepLayout);
                card.addView(viewToAdd);

                // Corner radius and stroke width are dp values truncated to int before conversion,
                // e.g. a radius of 12.5 becomes 12dp.
                if (layoutStyle.borderRadius != null)
                    card.setRadius(FlowViewUtils.dpToPx(layoutStyle.borderRadius.intValue()));

                if (layoutStyle.borderSize != null)
                    card.setStrokeWidth((int) FlowViewUtils.dpToPx(layoutStyle.borderSize.intValue()));

                if (StyleHelper.isValidHexColor(layoutStyle.borderColor))
                    card.setStrokeColor(Color.parseColor(layoutStyle.borderColor));

                // Zero elevation removes the card's default shadow.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    card.setCardElevation(0);
                }

                // The close button is added only on the step's root node, compared by reference,
                // and only when showClose is set.
                if (flowStep != null && flowStep.showCloseButton && flowStep.layout == stepLayout) {
                    ImageView closeImage = new ImageView(context);
                    closeImage.setImageResource(R.drawable.plotline_ic_close);

                    // A valid hex closeColor replaces the plain icon with a tinted copy; otherwise
                    // the drawable keeps its own colors.
                    if (StyleHelper.isValidHexColor(flowStep.closeColor)) {
                        closeImage.setImageDrawable(StyleHelper.tintDrawable(context, R.drawable.plotline_ic_close, Color.parseColor(flowStep.closeColor)));
                    }

                    closeImage.setAdjustViewBounds(true);
                    closeImage.setScaleType(ImageView.ScaleType.FIT_XY);

                    MaterialCardView closeCard = new MaterialCardView(context);
                    closeCard.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                    // setRadius takes pixels, and a 360 px radius rounds the card into a circle
                    // for any side length up to 720 px.
                    closeCard.setRadius(360);
                    // The side length is closeSize plus padding on both sides; e.g. closeSize 16
                    // and closePadding 4 give a 24dp square, and the icon fills the 16dp left
                    // inside the content padding.
                    FrameLayout.LayoutParams closeCardParams = new FrameLayout.LayoutParams((int) FlowViewUtils.dpToPx(flowStep.closeSize + flowStep.closePadding * 2),
                            (int) FlowViewUtils.dpToPx(flowStep.closeSize + flowStep.closePadding * 2));

                    closeCard.setContentPadding((int) FlowViewUtils.dpToPx(flowStep.closePadding.intValue()),
                            (int) FlowViewUtils.dpToPx(flowStep.closePadding.intValue()),
                            (int) FlowViewUtils.dpToPx(flowStep.closePadding.intValue()),
                            (int) FlowViewUtils.dpToPx(flowStep.closePadding.intValue()));
                    // The card is a FrameLayout, so END gravity with the default top placement
                    // pins the button to the top end corner.
                    closeCardParams.gravity = Gravity.END;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        closeCard.setElevation(0);
                    }

                    closeCard.setLayoutParams(closeCardParams);
                    closeCard.addView(closeImage);

                    // Closing passes no action and sets both the dismiss and complete flags to
                    // TRUE.
                    closeCard.setOnClickListener(v -> {
                        if (actionListener != null) {
                            actionListener.onAction(flowStep.stepId,
                                    null,
                                    null,
                                    null,
                                    null,
                                    Boolean.TRUE,
                                    Boolean.TRUE);
                        }
                    });

                    // The button is added after viewToAdd, so it draws on top of the content.
                    card.addView(closeCard);
                }

                // The whole card is clickable only when its action has both a name and a type.
                // Here dismiss and complete default to false, unlike IMAGE and BUTTON, which fall
                // back to dismissLayout.
                if (!stepLayout.action.name.isEmpty() && !stepLayout.action.type.isEmpty()) {
                    card.setOnClickListener(v -> {
                        if (actionListener != null) {
                            actionListener.onAction(flowStep.stepId,
                                    stepLayout.action.name,
                                    stepLayout.action.type,
                                    stepLayout.action.value,
                                    stepLayout.action.data,
                                    stepLayout.action.shouldDismiss != null ? stepLayout.action.shouldDismiss : false,
                                    stepLayout.action.shouldComplete != null ? stepLayout.action.shouldComplete : false);
                        }
                    });
                }
                return card;
            }

            case "REWARD": {
                // REWARD params use the node's weight and gravity; RevealView decides the
                // content and may return null.
                LinearLayout.LayoutParams rewardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, stepLayout.weight);
                rewardParams.gravity = toGravity(stepLayout.alignX);
                FrameLayout rewardView = RevealView.create(context, stepLayout, flowStep, actionListener);
                if (rewardView != null) {
                    rewardView.setLayoutParams(rewardParams);
                    applyLayoutMargins(rewardView, rewardParams, stepLayout);
                    applySizeConstraints(rewardView, clampToMaxWidth(context, stepLayout.width), clampToMaxHeight(context, stepLayout.height));
                    return rewardView;
                }
                // Falls back to the animation view built below
                break;
            }

            case "HORIZONTALSCROLL": {
                // isScrollable TRUE makes createRowLayout give each item a fixed size and put the
                // node's left and right margins on the first and last items. That is why the
                // scroll view below takes only the top and bottom margins.
                LinearLayout hsLayout = createRowLayout(context, flowStep, stepLayout, actionListener, layoutStyle, Boolean.TRUE);
                if (hsLayout == null) return null;
                HorizontalScrollView scrollView = new HorizontalScrollView(context);
                // Only the scroll bar is hidden; the row still scrolls horizontally.
                scrollView.setHorizontalScrollBarEnabled(false);
                LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                scrollParams.setMargins(0, (int) FlowViewUtils.dpToPx(stepLayout.margin[0]), 0, (int) FlowViewUtils.dpToPx(stepLayout.margin[2]));
                if (stepLayout.width == -1) scrollParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                if (stepLayout.height == -1) scrollParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                scrollView.setLayoutParams(scrollParams);
                scrollView.addView(hsLayout);
                return scrollView;
            }

            case "GRID": {
                // createRowLayout also applies padding, background color and size to the row
                // container, so the card here only adds margins and a transparent backdrop.
                LinearLayout gridLayout = createRowLayout(context, flowStep, stepLayout, actionListener, layoutStyle, Boolean.FALSE);
                if (gridLayout == null) return null;
                MaterialCardView grid = new MaterialCardView(context);
                LinearLayout.LayoutParams gridLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                grid.setLayoutParams(gridLayoutParams);
                grid.setCardBackgroundColor(context.getResources().getColor(android.R.color.transparent));

                if (stepLayout.width == -1) gridLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                if (stepLayout.height == -1) gridLayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                // The cast selects the margins-only overload, so the card does not repeat the
                // padding createRowLayout already put on the rows.
                applyLayoutMargins(grid, (ViewGroup.LayoutParams) gridLayoutParams, stepLayout);

                grid.addView(gridLayout);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    grid.setCardElevation(0);
                }
                return grid;
            }

            case "TEXT": {
                // The legacy-material flag on the Plotline singleton picks AppCompatTextView
                // instead of MaterialTextView; both are styled the same way afterwards.
                TextView view = !Plotline.getInstance().getShouldUseLegacyMaterial() ? new MaterialTextView(context) : new AppCompatTextView(context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, stepLayout.weight);
                view.setLayoutParams(layoutParams);
                // The size is applied before styling, and applyLayoutMargins later changes the
                // same params object, so both settings end up on the view.
                applySizeConstraints(view, clampToMaxWidth(context, stepLayout.width), clampToMaxHeight(context, stepLayout.height));

                // User keys in the value are replaced from flowStep.customData; a null text
                // drops the node.
                String text = resolveText(stepLayout.value, flowStep);
                if (text == null) return null;

                // FALSE keeps the text visible while a custom font loads.
                applyTextStyles(context, stepLayout, layoutStyle, view, text, Boolean.FALSE);
                applyLayoutMargins(view, layoutParams, stepLayout);
                return view;
            }

            case "IMAGE": {
                // An IMAGE fills its bounds with FIT_XY, which stretches the picture to the given
                // size.
                ImageView imageView = new ImageView(context);
                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, stepLayout.weight);
                imageParams.gravity = toGravity(stepLayout.alignX);
                imageView.setLayoutParams(imageParams);
                applyLayoutMargins(imageView, imageParams, stepLayout);
                applySizeConstraints(imageView, clampToMaxWidth(context, stepLayout.width), clampToMaxHeight(context, stepLayout.height));
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                // A width or height of 0 means unset. adjustViewBounds then lets the free side
                // follow the image's aspect ratio; e.g. width 200 and height 0 with a 2:1 image
                // give about 100dp of height.
                if (stepLayout.width == 0 || stepLayout.height == 0) {
                    imageView.setAdjustViewBounds(true);
                }

                // Support background colors
                if (StyleHelper.isValidHexColor(layoutStyle.bgColor)) {
                    imageView.setBackgroundColor(Color.parseColor(layoutStyle.bgColor));
                }
                // FlowViewUtils.loadImage receives the node value, the same string
                // collectImageUrls reports for IMAGE nodes.
                FlowViewUtils.loadImage(stepLayout.value, context, imageView);

                // An image always has a click handler, but an action type of "NONE" or a null
                // listener makes the click do nothing. dismiss falls back to dismissLayout when
                // shouldDismiss is null.
                imageView.setOnClickListener(v -> {
                    boolean dismiss = dismissLayout;
                    if (actionListener != null && !Objects.equals(stepLayout.action.type, "NONE")) {
                        if (stepLayout.action.shouldDismiss != null) {
                            dismiss = stepLayout.action.shouldDismiss;
                        }
                        actionListener.onAction(flowStep.stepId,
                                stepLayout.action.name,
                                stepLayout.action.type,
                                stepLayout.action.value,
                                stepLayout.action.data,
                                dismiss,
                                stepLayout.action.shouldComplete != null ? stepLayout.action.shouldComplete : false);
                    }
                });
                return imageView;
            }

            case "VIDEO": {
                // Videos need API 24 or later; on older devices the node, and with it every
                // enclosing node, comes out null.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) return null;

                LinearLayout.LayoutParams videoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, stepLayout.weight);
                videoParams.gravity = FlowViewBuilder.toGravity(stepLayout.alignX);

                // A hidden video also yields null, which removes the enclosing branch rather than
                // leaving an empty slot.
                if (stepLayout.videoSettings.isHidden) return null;

                View controls = null;
                if (stepLayout.layouts.size() > 0) {
                    // Only the first child is used, as an overlay of controls. It is built with
                    // isFrameLayout true so that a CONTAINER child gets FrameLayout.LayoutParams,
                    // which the cast on the next lines depends on; its own gravity then positions
                    // it inside the video frame.
                    controls = FlowViewBuilder.createStepView(context, stepLayout.layouts.get(0), flowStep, actionListener, true, dismissLayout);
                    if (controls == null) return null;
                    FrameLayout.LayoutParams controlParams = (FrameLayout.LayoutParams) controls.getLayoutParams();
                    int gravity = FlowViewBuilder.toGravity(stepLayout.layouts.get(0).alignX);
                    controlParams.gravity = gravity;
                }

                // StepView gets the controls overlay and a progress listener. Each progress report
                // is sent as a "videoWatched" flow action carrying the percentage string, but only
                // when the active flow id and the step id are both non-empty.
                StepView videoView = new StepView(context, stepLayout, controls, flowStep, new StoryVideoListener() {
                    @Override
                    public void onPercent(String percentage) {
                        String flowId = Plotline.getInstance().getFlowStore().activeFlowId;
                        String journeyId = Plotline.getInstance().getFlowStore().activeJourneyId;
                        if (flowId != null &&
                                !flowId.isEmpty() &&
                                flowStep.stepId != null &&
                                !flowStep.stepId.isEmpty()) {
                            InsightsApi.sendFlowAction(flowId,
                                    flowStep.stepId,
                                    journeyId,
                                    "videoWatched",
                                    percentage,
                                    Boolean.FALSE,
                                    null,
                                    null,
                                    null);
                        }
                    }
                }, actionListener);
                videoView.setLayoutParams(videoParams);
                applyLayoutMargins(videoView, videoParams, stepLayout);
                applySizeConstraints(videoView, clampToMaxWidth(context, stepLayout.width), clampToMaxHeight(context, stepLayout.height));
                return videoView;
            }

            case "CAROUSEL": {
                if (Plotline.getInstance().getShouldUseLegacyMaterial()) return null; // Carousels are not built with legacy material
                ArrayList<View> children = new ArrayList<>();
                int childCount = stepLayout.layouts.size();
                // At least one child is required, and every child must build or the carousel is
                // dropped.
                if (childCount < 1) return null;
                for (int i = 0; i < childCount; i++) {
                    View child = FlowViewBuilder.createStepView(context, stepLayout.layouts.get(i), flowStep, actionListener, false, dismissLayout);
                    if (child == null) return null;
                    children.add(child);
                }
                // CarouselLayout receives the already built child views together with the node,
                // step, listener and both flags.
                CarouselLayout carousel = new CarouselLayout(context, stepLayout, children, flowStep, actionListener, isFrameLayout, dismissLayout);
                carousel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, stepLayout.weight));
                // The carousel gets no layout margins, so margin and padding are summed into its
                // padding; e.g. a left margin of 8 and left padding of 4 give 12dp of left
                // padding.
                carousel.setPadding((int) FlowViewUtils.dpToPx(stepLayout.margin[3] + stepLayout.padding[3]), (int) FlowViewUtils.dpToPx(stepLayout.margin[0] + stepLayout.padding[0]), (int) FlowViewUtils.dpToPx(stepLayout.margin[1] + stepLayout.padding[1]), (int) FlowViewUtils.dpToPx(stepLayout.margin[2] + stepLayout.padding[2]));
                applySizeConstraints(carousel, clampToMaxWidth(context, stepLayout.width), clampToMaxHeight(context, stepLayout.height));
                return carousel;
            }

            case "SHAPEABLEIMAGE": {
                // Not built when legacy material is used
                if (Plotline.getInstance().getShouldUseLegacyMaterial()) return null;
                // Built like IMAGE, but with rounded corners through its ShapeAppearanceModel and
                // with no click handler.
                ShapeableImageView shapeableView = new ShapeableImageView(context);
                LinearLayout.LayoutParams shapeableParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, stepLayout.weight);
                shapeableParams.gravity = FlowViewBuilder.toGravity(stepLayout.alignX);
                shapeableView.setLayoutParams(shapeableParams);
                applyLayoutMargins(shapeableView, shapeableParams, stepLayout);
                applySizeConstraints(shapeableView, clampToMaxWidth(context, stepLayout.width), clampToMaxHeight(context, stepLayout.height));

                // Support border radius
                if (layoutStyle.borderRadius != null) {
                    // withCornerSize returns a new model, so it has to be set back on the view;
                    // all four corners get the same dp radius.
                    shapeableView.setShapeAppearanceModel(shapeableView.getShapeAppearanceModel().withCornerSize(FlowViewUtils.dpToPx(layoutStyle.borderRadius.intValue())));
                }

                // Support background colors
                if (StyleHelper.isValidHexColor(layoutStyle.bgColor)) {
                    shapeableView.setBackgroundColor(Color.parseColor(layoutStyle.bgColor));
                }

                shapeableView.setScaleType(ImageView.ScaleType.FIT_XY);

                if (stepLayout.width == 0 || stepLayout.height == 0) {
                    shapeableView.setAdjustViewBounds(true);
                }
                FlowViewUtils.loadImage(stepLayout.value, context, shapeableView);
                return shapeableView;
            }

            case "WEBVIEW": {
                PlotlineWebView pv;
                // A view already stored on the node is reused with whatever it has loaded;
                // otherwise a new PlotlineWebView is created from the node.
                pv = stepLayout.webView;
                if (pv == null) {
                    DebugHelper.log("Webview not preloaded, creating new one");
                    pv = new PlotlineWebView(context, stepLayout);
                }
                // The listener is set on every build, so a reused view reports to the listener of
                // the current call.
                pv.setActionListener(actionListener);
                pv.setBackgroundColor(Color.TRANSPARENT);
                LinearLayout.LayoutParams webLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, stepLayout.weight);
                pv.setLayoutParams(webLayoutParams);
                applySizeConstraints(pv, clampToMaxWidth(context, stepLayout.width), clampToMaxHeight(context, stepLayout.height));
                applyLayoutMargins(pv, webLayoutParams, stepLayout);
                // Gravity is set after setLayoutParams and still takes effect because the view
                // keeps this same params object.
                webLayoutParams.gravity = toGravity(stepLayout.alignX);
                return pv;
            }

            case "BUTTON": {
                TextView view = !Plotline.getInstance().getShouldUseLegacyMaterial() ? new MaterialTextView(context) : new AppCompatTextView(context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, stepLayout.weight);
                view.setLayoutParams(layoutParams);
                applySizeConstraints(view, clampToMaxWidth(context, stepLayout.width), clampToMaxHeight(context, stepLayout.height));

                String text = resolveText(stepLayout.value, flowStep);
                if (text == null) return null;

                // Custom button styling needs API 21 or later; below that, or when useCustomButton
                // is off, the button is styled like plain text.
                if (layoutStyle.useCustomButton && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    JsonUtils.animateTextStyles(context, stepLayout, layoutStyle, view, text);
                } else {
                    applyTextStyles(context, stepLayout, layoutStyle, view, text, Boolean.FALSE);
                }

                applyLayoutMargins(view, layoutParams, stepLayout);
                layoutParams.gravity = toGravity(stepLayout.alignX);

                // With an action, the click forwards it and dismisses per shouldDismiss, falling
                // back to dismissLayout. Without one, the click still notifies the listener with
                // no action, dismissLayout as the dismiss flag and complete FALSE.
                if (stepLayout.action != null) {
                    view.setOnClickListener(v -> {
                        boolean dismiss = dismissLayout;
                        if (actionListener != null) {
                            if (stepLayout.action.shouldDismiss != null) {
                                dismiss = stepLayout.action.shouldDismiss;
                            }
                            actionListener.onAction(flowStep.stepId,
                                    stepLayout.action.name,
                                    stepLayout.action.type,
                                    stepLayout.action.value,
                                    stepLayout.action.data,
                                    dismiss,
                                    stepLayout.action.shouldComplete != null ? stepLayout.action.shouldComplete : false);
                        }
                    });
                } else {
                    view.setOnClickListener(v -> {
                        if (actionListener != null) {
                            actionListener.onAction(flowStep.stepId,
                                    null,
                                    null,
                                    null,
                                    null,
                                    dismissLayout,
                                    Boolean.FALSE);
                        }
                    });
                }
                return view;
            }

            default:
                // Exit now since we don't support the layout type we've been given.
                return null;
        }

        // Reached by LOTTIE nodes and by REWARD nodes whose factory returned null; both need a
        // non-empty animation URL in value or they yield null.
        String url = stepLayout.value;
        if (url == null || url.isEmpty()) return null;

        LottieAnimationView view = new LottieAnimationView(context);

        try {
            LottieSettings settings = stepLayout.lottie;
            // Asset fonts let text layers in the animation use fonts from the app's assets. A
            // failure while setting this up is only logged, and the animation is still built.
            if (settings != null && settings.useAssetFonts) {
                view.setFontAssetDelegate(new AssetFontDelegate(context.getAssets()));
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }

        // A composition already in LottieCache is attached at once; otherwise
        // LottieCache.loadAnimationInto loads it into the view.
        LottieComposition composition = LottieCache.getInstance().getCachedComposition(stepLayout.value);
        view.setAdjustViewBounds(true);

        if (composition != null) {
            view.setComposition(composition);
        } else {
            LottieCache.loadAnimationInto(context, view, stepLayout.value);
        }
        // loop is a Boolean that may be null; only TRUE repeats forever, otherwise the repeat
        // count is left as it is.
        if (stepLayout.lottie.loop != null && stepLayout.lottie.loop) {
            view.setRepeatCount(LottieDrawable.INFINITE);
        }

        // Speed comes from the same settings; playback starts below, after the params are in
        // place.
        view.setSpeed(stepLayout.lottie.speed);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, stepLayout.weight);
        view.setLayoutParams(layoutParams);

        applySizeConstraints(view, clampToMaxWidth(context, stepLayout.width), clampToMaxHeight(context, stepLayout.height));
        applyLayoutMargins(view, layoutParams, stepLayout);
        layoutParams.gravity = FlowViewBuilder.toGravity(stepLayout.alignX);
        view.playAnimation();

        // Here dismiss defaults to true when shouldDismiss is null, unlike the CONTAINER default
        // of false, and an action type of "NONE" ignores the click.
        view.setOnClickListener(v -> {
            if (actionListener != null) {
                if (Objects.equals(stepLayout.action.type, "NONE")) return;
                actionListener.onAction(flowStep.stepId,
                        stepLayout.action.name,
                        stepLayout.action.type,
                        stepLayout.action.value,
                        stepLayout.action.data,
                        stepLayout.action.shouldDismiss != null ? stepLayout.action.shouldDismiss : true,
                        stepLayout.action.shouldComplete != null ? stepLayout.action.shouldComplete : false);
            }
        });
        return view;
    }

    /**
     * extractUserKeys finds placeholders in raw, and only when there is at least one is the text
     * rewritten with flowStep.customData. Plain text comes back as the same string, and
     * flowStep is never read for it.
     */
    public static String resolveText(String raw, FlowStep flowStep) {
        List<String> userKeys = FlowViewUtils.extractUserKeys(raw);
        String processed = raw;
        if (userKeys.size() > 0) {
            processed = FlowViewUtils.replaceUserKeys(raw, flowStep.customData);
        }
        return processed;
    }

    /**
     * Unknown values map to NO_GRAVITY, and there is no combined form such as top and end. The
     * argument must not be null, since a switch on a null String throws NullPointerException.
     */
    public static int toGravity(String layoutGravity) {
        switch (layoutGravity) {
            case "END":
                return Gravity.END;
            case "TOP":
                return Gravity.TOP;
            case "START":
                return Gravity.START;
            case "BOTTOM":
                return Gravity.BOTTOM;
            case "CENTER":
                return Gravity.CENTER;
            default:
                return Gravity.NO_GRAVITY;
        }
    }

    /**
     * Text decoration is expressed as HTML tags and parsed back into a styled CharSequence before
     * it is set.
     */
    public static void setStyledText(List<String> textDecoration, TextView materialTextView, String text) {
        CharSequence styledText = buildStyledText(textDecoration, text);
        materialTextView.setText(styledText);
    }

    /**
     * Each of BOLD, ITALIC, UNDERLINE and STRIKETHROUGH found in the list adds an opening tag
     * before the text and a closing tag after it, and Html.fromHtml turns them into spans. The
     * text itself goes through the same parser, so markup or entities in it are interpreted rather
     * than shown literally, and its line breaks collapse as they do in HTML.
     */
    public static CharSequence buildStyledText(List<String> textDecoration, String text) {
        StringBuilder startTags = new StringBuilder();
        StringBuilder endTags = new StringBuilder();

        for (int i = 0; i < textDecoration.size(); i++) {
            if (textDecoration.contains("BOLD")) {
                startTags.append("<b>");
                endTags.append("</b>");
            }
            if (textDecoration.contains("ITALIC")) {
                startTags.append("<i>");
                endTags.append("</i>");
            }
            if (textDecoration.contains("UNDERLINE")) {
                startTags.append("<u>");
                endTags.append("</u>");
            }
            if (textDecoration.contains("STRIKETHROUGH")) {
                startTags.append("<s>");
                endTags.append("</s>");
            }
        }

        return Html.fromHtml(startTags + text + endTags);
    }


    /**
     * The rounded, stroked background is used only when background color, stroke width, corner
     * radius and stroke color are all present and valid; if any one is missing the view keeps its
     * default background.
     */
    public static void applyTextStyles(Context context, Layout stepLayout, Styles styles, TextView textView, String textValue, Boolean shouldHideBeforeLoading) {
        if (StyleHelper.isValidHexColor(styles.bgColor)
                && styles.borderSize != null
                && styles.borderRadius != null
                && StyleHelper.isValidHexColor(styles.borderColor)) {
            textView.setBackground(StyleHelper.createStyledDrawable(context, R.drawable.plotline_corner_radius, styles.borderRadius.intValue(), Color.parseColor(styles.bgColor), styles.borderSize.intValue(), Color.parseColor(styles.borderColor)));
        }
        // A maxLines of 0 or less means no limit; a positive value also ellipsizes the last line
        // at its end.
        if (styles.numberOfLines > 0) {
            textView.setMaxLines(styles.numberOfLines);
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }

        // The text size is in sp, so it follows the user's font scale.
        if (styles.fontSize != null)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, styles.fontSize);

        if (StyleHelper.isValidHexColor(styles.fontColor))
            textView.setTextColor(Color.parseColor(styles.fontColor));

        if (styles.fontSpacing != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            textView.setLetterSpacing(styles.fontSpacing);

        // All-caps is turned off explicitly so that a theme which capitalizes text does not change
        // the given string.
        textView.setAllCaps(false);
        // This gravity aligns the text inside the view; callers set layout gravity separately on
        // the params.
        textView.setGravity(toGravity(stepLayout.alignX));

        setStyledText(styles.textDecoration, textView, textValue);

        // Fonts load asynchronously. When shouldHideBeforeLoading is TRUE, the view stays
        // invisible until the callback delivers a non-null typeface, so the text never appears in
        // the fallback font first.
        ConditionalStudy fontStyles = new ConditionalStudy(styles);
        if (fontStyles.hasFont()) {
            if (shouldHideBeforeLoading) textView.setVisibility(View.INVISIBLE);
            FontLoader.loadFont(context, fontStyles, typeface -> {
                if (typeface != null) {
                    textView.setTypeface(typeface);
                    textView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Width and height are in dp. Positive values become pixels, e.g. 120 becomes dpToPx(120); -1
     * becomes MATCH_PARENT; 0 and other negatives leave what the params already hold, which is
     * WRAP_CONTENT for every caller here. The view must already have layout params.
     */
    public static void applySizeConstraints(View view, float width, float height) {
        if (width > 0) view.getLayoutParams().width = (int) FlowViewUtils.dpToPx(width);
        if (height > 0) view.getLayoutParams().height = (int) FlowViewUtils.dpToPx(height);
        if (width == -1) view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        if (height == -1) view.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
    }

    /**
     * Chosen when the static type is LinearLayout.LayoutParams. It sets margins on the params and
     * padding on the view, reordering the top, right, bottom, left arrays into the left, top,
     * right, bottom order that setMargins and setPadding take.
     */
    public static void applyLayoutMargins(View view, LinearLayout.LayoutParams layoutParams, Layout stepLayout) {
        layoutParams.setMargins((int) FlowViewUtils.dpToPx(stepLayout.margin[3]),
                (int) FlowViewUtils.dpToPx(stepLayout.margin[0]),
                (int) FlowViewUtils.dpToPx(stepLayout.margin[1]),
                (int) FlowViewUtils.dpToPx(stepLayout.margin[2]));
        view.setPadding((int) FlowViewUtils.dpToPx(stepLayout.padding[3]),
                (int) FlowViewUtils.dpToPx(stepLayout.padding[0]),
                (int) FlowViewUtils.dpToPx(stepLayout.padding[1]),
                (int) FlowViewUtils.dpToPx(stepLayout.padding[2]));
    }

    /**
     * Chosen when the static type is ViewGroup.LayoutParams. It sets margins only, and only when
     * the params really are LinearLayout params; FrameLayout and other params are left untouched,
     * and padding is never set.
     */
    public static void applyLayoutMargins(View view, ViewGroup.LayoutParams layoutParams, Layout stepLayout) {
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layoutParams;
            lp.setMargins((int) FlowViewUtils.dpToPx(stepLayout.margin[3]),
                    (int) FlowViewUtils.dpToPx(stepLayout.margin[0]),
                    (int) FlowViewUtils.dpToPx(stepLayout.margin[1]),
                    (int) FlowViewUtils.dpToPx(stepLayout.margin[2]));
        }
    }

    public static int toOrientation(String layoutDirection) {
        // 0 and 1 are LinearLayout.HORIZONTAL and VERTICAL; anything other than "HORIZONTAL" gives
        // a vertical layout.
        return layoutDirection.equals("HORIZONTAL") ? 0 : 1;
    }

    /**
     * Walks the tree depth-first, parent before children. It gathers the values of IMAGE and
     * SHAPEABLEIMAGE nodes, image backgrounds of containers, and a video's poster, preview and
     * control icon URLs. Duplicates are kept, so a URL used twice appears twice.
     */
    public static List<String> collectImageUrls(Layout stepLayout) {
        List<String> urls = new ArrayList<>();
        if (stepLayout.layoutType.equals("IMAGE") || stepLayout.layoutType.equals("SHAPEABLEIMAGE")) urls.add(stepLayout.value);
        if (stepLayout.layoutType.equals("CONTAINER") && !stepLayout.styles.getBgImage().isEmpty() && Objects.equals(stepLayout.styles.bgType, "IMAGE")) {
            urls.add(stepLayout.styles.bgImage);
        }
        if (stepLayout.layoutType.equals("VIDEO") && stepLayout.videoSettings != null) {
            if (stepLayout.videoSettings.posterUrl != null && !stepLayout.videoSettings.posterUrl.isEmpty()) urls.add(stepLayout.videoSettings.posterUrl);
            if (stepLayout.videoSettings.previewUrl != null && !stepLayout.videoSettings.previewUrl.isEmpty()) urls.add(stepLayout.videoSettings.previewUrl);
            if (stepLayout.videoSettings.playButtonUrl != null && !stepLayout.videoSettings.playButtonUrl.isEmpty()) urls.add(stepLayout.videoSettings.playButtonUrl);
            if (stepLayout.videoSettings.pauseButtonUrl != null && !stepLayout.videoSettings.pauseButtonUrl.isEmpty()) urls.add(stepLayout.videoSettings.pauseButtonUrl);
            if (!stepLayout.videoSettings.muteUrl.isEmpty()) {
                urls.add(stepLayout.videoSettings.muteUrl);
            }
            if (!stepLayout.videoSettings.unmuteUrl.isEmpty()) {
                urls.add(stepLayout.videoSettings.unmuteUrl);
            }
        }
        for (Layout child : stepLayout.layouts) {
            urls.addAll(collectImageUrls(child));
        }
        return urls;
    }

    public static List<Layout> findVideoSteps(Layout stepLayout) {
        List<Layout> collectedVideos = new ArrayList<>();
        // Only VIDEO nodes that have video settings and a non-null value are listed, depth-first,
        // parent before children.
        if (stepLayout.layoutType.equals("VIDEO") && stepLayout.videoSettings != null && stepLayout.value != null) {
            collectedVideos.add(stepLayout);
        }
        for (Layout child : stepLayout.layouts) {
            collectedVideos.addAll(findVideoSteps(child));
        }
        return collectedVideos;
    }

    /**
     * Gathers a ConditionalStudy for each node whose styles name a font. A node with null styles
     * returns at once, so its children are not visited.
     */
    public static List<ConditionalStudy> collectStyles(Layout stepLayout) {
        List<ConditionalStudy> conditionalStyles = new ArrayList<>();
        Styles styles = stepLayout.styles;
        if (styles == null) return conditionalStyles;
        ConditionalStudy styleSet = new ConditionalStudy(styles);
        if (styleSet.hasFont()) conditionalStyles.add(styleSet);
        for (Layout child : stepLayout.layouts) {
            conditionalStyles.addAll(collectStyles(child));
        }
        return conditionalStyles;
    }

    /**
     * Searches a built view tree depth-first in child order and returns the first StepView, the
     * view type the VIDEO case builds, or null if there is none.
     */
    public static StepView findStepView(View view) {
        if (view == null) return null;
        if (view instanceof StepView) {
            return (StepView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                StepView stepView = findStepView(group.getChildAt(i));
                if (stepView != null) return stepView;
            }
        }
        return null;
    }

    /**
     * Returns the user keys found in TEXT and BUTTON values, the same keys resolveText later
     * replaces; keys repeated across nodes are kept.
     */
    public static List<String> collectTextValues(Layout stepLayout) {
        List<String> result = new ArrayList<>();
        if (stepLayout.layoutType.equals("TEXT") || stepLayout.layoutType.equals("BUTTON")) {
            List<String> keys = FlowViewUtils.extractUserKeys(stepLayout.value);
            result.addAll(keys);
        }
        for (Layout child : stepLayout.layouts) {
            result.addAll(collectTextValues(child));
        }
        return result;
    }

    public static List<Layout> findWebViewSteps(Layout stepLayout) {
        List<Layout> webviewSteps = new ArrayList<>();
        // Lists WEBVIEW nodes flagged preload, depth-first; the WEBVIEW case of createStepView
        // reuses a node's webView field whenever it is set.
        if (stepLayout.layoutType.equals("WEBVIEW") && stepLayout.preloadWebview) webviewSteps.add(stepLayout);
        for (Layout child : stepLayout.layouts) {
            webviewSteps.addAll(findWebViewSteps(child));
        }
        return webviewSteps;
    }

    public static List<String> collectLottieUrls(Layout stepLayout) {
        List<String> urls = new ArrayList<>();
        // Collects animation URLs from LOTTIE values and from containers whose background type is
        // LOTTIE, depth-first.
        if (stepLayout.layoutType.equals("LOTTIE")) urls.add(stepLayout.value);
        if (stepLayout.layoutType.equals("CONTAINER") && !stepLayout.styles.getBgImage().isEmpty() && Objects.equals(stepLayout.styles.bgType, "LOTTIE")) {
            urls.add(stepLayout.styles.bgImage);
        }
        for (Layout child : stepLayout.layouts) {
            urls.addAll(collectLottieUrls(child));
        }
        return urls;
    }

    public static LinearLayout createRowLayout(
            Context context,
            FlowStep flowStep,
            Layout stepLayout,
            FlowController.ActionListener actionListener,
            Styles styles,
            Boolean isScrollable
    ) {
        // Arranges a node's children in rows of grid.columns items, each row a horizontal
        // LinearLayout inside one vertical LinearLayout. It returns null when columns is not
        // positive, when there are no children, or when any child fails to build.
        LinearLayout verticalLayout = new LinearLayout(context);
        verticalLayout.setOrientation(LinearLayout.VERTICAL);
        verticalLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        // Fetch Grid Parameters
        GridSettings grid = stepLayout.gridSettings;
        if (grid.columns <= 0 || stepLayout.layouts.isEmpty()) return null;

        int totalItems = stepLayout.layouts.size();
        int itemsPerRow = grid.columns;
        // Rows are rounded up; e.g. 7 items in 3 columns give 3 rows of 3, 3 and 1, and the inner
        // loop stops once index reaches the item count.
        int totalRows = (int) Math.ceil((double) totalItems / itemsPerRow);

        int index = 0;

        for (int i = 0; i < totalRows; i++) {
            LinearLayout horizontalLayout = new LinearLayout(context);
            horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
            horizontalLayout.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));

            for (int j = 0; j < itemsPerRow; j++) {
                if (index >= totalItems) break;

                Layout childLayout = stepLayout.layouts.get(index++);
                // Items go through the five-argument overload, so they always default to
                // dismissing on click.
                View childView = createStepView(context, childLayout, flowStep, actionListener, false);
                if (childView == null) return null;

                // Without scrolling, each item has weight 1 and fills its row's height, so
                // leftover width in a row is shared among its items and a short last row spreads
                // its items across the full width.
                LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT, 1
                );

                if (isScrollable) {
                    // Scrolling items get a fixed size from their own first child's width and
                    // height in dp, so each item needs at least one child with both values set.
                    int width = (int) FlowViewUtils.dpToPx(childLayout.layouts.get(0).width.floatValue());
                    int height = (int) FlowViewUtils.dpToPx(childLayout.layouts.get(0).height.floatValue());
                    itemParams = new LinearLayout.LayoutParams(width, height);
                }

                // Make the child's first view fill the child
                if (childView instanceof ViewGroup) {
                    // The item's first child is stretched to fill it with FrameLayout params,
                    // which fits a CONTAINER card whose first child is its content.
                    ViewGroup childViewGroup = (ViewGroup) childView;
                    if (childViewGroup.getChildCount() > 0) {
                        View childContent = childViewGroup.getChildAt(0);
                        childContent.setLayoutParams(new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT
                        ));
                    }
                }

                int rightMargin = (int) FlowViewUtils.dpToPx(stepLayout.margin[1]);
                int leftMargin = (int) FlowViewUtils.dpToPx(stepLayout.margin[3]);

                // Apply margins
                int startMargin = j != 0 ? (int) FlowViewUtils.dpToPx(grid.columnSpacing) : 0;
                // Items after the first in a row get columnSpacing before them, and rows after the
                // first get rowSpacing above. When scrolling, the first item takes the node's left
                // margin and the last column takes its right margin; e.g. 3 columns, spacing 8 and
                // side margins 16 give starts of 16, 8 and 8 and an end of 16 on the third item.
                startMargin = isScrollable && j == 0 ? leftMargin : startMargin;
                int endMargin = isScrollable && j == itemsPerRow - 1 ? rightMargin : 0;
                int topMargin = i != 0 ? (int) FlowViewUtils.dpToPx(grid.rowSpacing) : 0;
                itemParams.setMargins(startMargin, topMargin, endMargin, 0);

                childView.setLayoutParams(itemParams);
                horizontalLayout.addView(childView); // Add child to the horizontal row layout
            }

            verticalLayout.addView(horizontalLayout); // Add horizontal row layout to main vertical layout
        }

        // Padding, background color and size go on the outer vertical layout, so they frame all
        // the rows together.
        verticalLayout.setPadding((int) FlowViewUtils.dpToPx(stepLayout.padding[3]), (int) FlowViewUtils.dpToPx(stepLayout.padding[0]), (int) FlowViewUtils.dpToPx(stepLayout.padding[1]), (int) FlowViewUtils.dpToPx(stepLayout.padding[2]));
        if (StyleHelper.isValidHexColor(styles.bgColor)) {
            verticalLayout.setBackgroundColor(Color.parseColor(styles.bgColor));
        }

        applySizeConstraints(verticalLayout, clampToMaxWidth(context, stepLayout.width), clampToMaxHeight(context, stepLayout.height));
        return verticalLayout;
    }

}
