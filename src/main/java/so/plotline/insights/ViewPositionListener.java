/*
 * Turns a measured on-screen position for a flow step into the view that presents that step. A
 * null position, a target outside the screen under the step's margin filter, or a missing
 * rectangle each lead to a null view for the ready listener plus a debug event. Otherwise it
 * records the target rectangle on the controller and builds a view by step type: banners,
 * spotlights and tooltips share the Tooltip view, badges use BadgeFlowView, and coachmarks use an
 * overlay on the window's decor view. The finished view is passed to the ready listener together
 * with the audio and haptic players this object holds.
 */
package so.plotline.insights;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkBuilder;
import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkView;
import so.plotline.insights.FlowViews.FlowAudioPlayer;
import so.plotline.insights.FlowViews.FlowViewUtils;
import so.plotline.insights.FlowViews.HapticPlayer;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineViewPositionCompleteListener;
import so.plotline.insights.FlowViews.BadgeView.BadgeFlowView;
import so.plotline.insights.FlowViews.TooltipViews.Tooltip;
import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.MapBuilder;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.ViewPosition;

public class ViewPositionListener implements PlotlineViewPositionCompleteListener {
    public final FlowStep flowStep;
    public final FlowController.ViewReadyListener viewReadyListener;
    public final FlowAudioPlayer audioPlayer;
    public final HapticPlayer haptics;
    public final Activity hostActivity;
    public final FlowController.StepListener stepListener;
    public final FlowController.ActionListener actionListener;

    public ViewPositionListener(final FlowStep flowStep, final FlowController.ViewReadyListener viewReadyListener, final FlowAudioPlayer audioPlayer,
                                final HapticPlayer haptics, final Activity hostActivity, final FlowController.StepListener stepListener, final FlowController.ActionListener actionListener) {
        this.flowStep = flowStep;
        this.viewReadyListener = viewReadyListener;
        this.audioPlayer = audioPlayer;
        this.haptics = haptics;
        this.hostActivity = hostActivity;
        this.stepListener = stepListener;
        this.actionListener = actionListener;
    }

    @Override
    public void onViewReady(final ViewPosition viewPosition) {
        String flowId = Plotline.getInstance().getFlowStore().activeFlowId;
        // A null position means the target element is not visible, so the ready listener gets a
        // null view meaning nothing can be shown.
        if (viewPosition == null) {
            DebugHelper.sendDebugEvent(
                    DebugCode.PL_E_ELEMENT_NOT_VISIBLE,
                    MapBuilder.createMapFromPairs(
                        "stepId", FlowStep.getStepId(flowStep),
                        "flowId", flowId
                    )
            );

            viewReadyListener.onFlowViewReady(null, audioPlayer, haptics);

            return;
        }
        // Both rectangles come from the same call with the same offsets, so they hold equal values
        // but are separate objects.
        final RectF viewRect = viewPosition.getAnchorRect(flowStep.layout.offsetX, flowStep.layout.offsetY);
        final RectF anchorRect = viewPosition.getAnchorRect(flowStep.layout.offsetX, flowStep.layout.offsetY);

        // For a target off screen, the order is: the step listener, if any, is told the step
        // completed, then the ready listener gets a null view, then the debug event is sent.
        if (!FlowViewUtils.isWithinScreen(hostActivity, viewRect, flowStep.marginFilter)) {
            final FlowController.StepListener stepListener = this.stepListener;
            if (stepListener != null) {
                stepListener.onStepCompleted(flowStep.stepId);
            }

            viewReadyListener.onFlowViewReady(null, audioPlayer, haptics);

            DebugHelper.sendDebugEvent(
                    DebugCode.PL_E_ELEMENT_HIDDEN_BY_MARGIN_FILTER,
                    MapBuilder.createMapFromPairs(
                        "stepId", FlowStep.getStepId(flowStep),
                        "flowId", flowId
                    )
            );
            return;
        }

        // A view is built only when both rectangles are non-null; otherwise execution falls
        // through to the null-view path below.
        if (anchorRect != null && viewRect != null) {
            // The target rectangle is remembered on the controller before the view is built,
            // whatever the step type.
            FlowController.getInstance().lastAnchorRect = viewRect;

            // A step type that matches no case returns without calling the ready listener.
            switch (flowStep.stepType) {
                case "BANNER":
                case "SPOTLIGHT":
                case "TOOLTIP":
                    final Tooltip tooltip = new Tooltip.Builder(hostActivity)
                            .setStep(flowStep)
                            .setAnchorRect(anchorRect)
                            .setTargetRect(viewRect)
                            .setActionListener(actionListener)
                            .build();

                    // A sticky step without a backdrop is tied to the live element, which is
                    // looked up again here; if the lookup finds nothing, the tooltip stays placed
                    // only by its rectangles.
                    if (flowStep.isSticky && !flowStep.showBackdrop) {
                        View anchorView = PlotlineInternal.getInstance().getPositionCallback().getView(
                                hostActivity,
                                flowStep.clientFragmentId,
                                flowStep.clientElementId,
                                flowStep.clientElementSelector
                        );

                        if (anchorView != null) {
                            tooltip.attachToAnchor(anchorView);
                        }
                    }

                    viewReadyListener.onFlowViewReady(tooltip, audioPlayer, haptics);
                    break;
                case "BADGE":
                    // When legacy material is on, no badge is built and the ready listener is not
                    // called.
                    if (!Plotline.getInstance().getShouldUseLegacyMaterial()) {
                        View badgeAnchorView = PlotlineInternal.getInstance().getPositionCallback().getView(
                                hostActivity,
                                flowStep.clientFragmentId,
                                flowStep.clientElementId,
                                flowStep.clientElementSelector
                        );

                        // The anchor lookup may return null, and that value is passed to
                        // BadgeFlowView unchanged.
                        final BadgeFlowView badgeView = new BadgeFlowView(hostActivity, badgeAnchorView, flowStep, actionListener);

                        viewReadyListener.onFlowViewReady(badgeView, audioPlayer, haptics);
                    }
                    break;
                case "COACHMARK":
                    // Root view is the whole screen, containing the top-fixed bars (like notification bar
                    // and action bar) and the app-body
                    ViewGroup rootView = (ViewGroup) hostActivity.getWindow().getDecorView();
                    ViewGroup.LayoutParams rootViewLayoutParams =
                            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                    // Contains the existing view layout
                    ViewGroup contentView = rootView.findViewById(android.R.id.content);

                    // The casts drop the fractions, so for example a left edge of 10.7 becomes 10.
                    Rect cmAnchorRect = new Rect((int) anchorRect.left, (int) anchorRect.top, (int) anchorRect.right, (int) anchorRect.bottom);

                    // The target radius is half the target's width, converted with pxToDp; for
                    // example a target 200 px wide gives 100 px before the conversion.
                    CoachmarkBuilder coachmarkBuilder = CoachmarkBuilder.create(cmAnchorRect, "", "")
                            .setTargetRadius((int) FlowViewUtils.pxToDp(((viewRect.right - viewRect.left) / 2f)))
                            .applyFlowStep(flowStep, hostActivity)
                            .setActionListener(actionListener);

                    // The coachmark draws over the decor view and is given the content view
                    // separately, and its dismissal is routed back through this listener.
                    CoachmarkView coachmarkView = new CoachmarkView(hostActivity, rootView, contentView, coachmarkBuilder,
                            new CoachmarkDismissListener(this));

                    // The match-parent layout params are used to size the flow view to the whole
                    // root view.
                    CoachmarkFlowView coachmarkFlowView = new CoachmarkFlowView(this, rootView, coachmarkView, rootViewLayoutParams);

                    viewReadyListener.onFlowViewReady(coachmarkFlowView, audioPlayer, haptics);
                    break;
            }
            return;
        }

        // Reached only when a rectangle is null; like the other failure paths, the ready listener
        // gets a null view before the debug event is sent.
        viewReadyListener.onFlowViewReady(null, audioPlayer, haptics);

        DebugHelper.sendDebugEvent(
                DebugCode.PL_E_NULL_ANCHOR_RECTS,
                MapBuilder.createMapFromPairs(
                        "stepId", FlowStep.getStepId(flowStep),
                        "flowId", flowId
                )
        );
    }
}
