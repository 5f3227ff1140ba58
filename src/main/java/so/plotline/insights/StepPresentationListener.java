/*
 * Receives the view prepared for a flow step and decides whether to present it. It rejects the
 * view when it is missing, the SDK is disabled or the step type is disabled, and sends a debug
 * event in that case. Otherwise it registers the view as the controller's active view and posts a
 * StepDisplayRunnable to the main looper to show it. When the step has a positive dismissAfter, it
 * also schedules a delayed auto-dismiss and stores it as the controller's pending task.
 */
package so.plotline.insights;

import android.os.Handler;
import android.os.Looper;

import so.plotline.insights.FlowViews.FlowAudioPlayer;
import so.plotline.insights.FlowViews.HapticPlayer;
import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.MapBuilder;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Tasks.DelayedTask;
import so.plotline.insights.Tasks.TaskRunner;

public class StepPresentationListener implements FlowController.ViewReadyListener {

    public final StepResourceCallback stepResourceCallback;

    public StepPresentationListener(final StepResourceCallback stepResourceCallback) {
        this.stepResourceCallback = stepResourceCallback;
    }


    @Override
    public void onFlowViewReady(
            final FlowController.FlowView flowView, final FlowAudioPlayer plotlineAudioPlayer,
            final HapticPlayer plotlineHaptics
    ) {
        // The loader is dismissed before any checks, so it goes away whether or not the step is
        // shown.
        FlowController.getInstance().dismissLoader();

        // Any one of these three conditions rejects the step; a null view is how upstream callers
        // signal that no view could be built.
        if (flowView == null ||
                Plotline.getInstance().getShouldDisablePlotline() ||
                Plotline.getDisabledStepTypes().contains(stepResourceCallback.flowStep.stepType)) {

            Plotline.getInstance().setStudyShown(false);

            DebugHelper.sendDebugEvent(
                    DebugCode.PL_E_PLOTLINE_DISABLED_OR_STEP_TYPE_DISABLED,
                    MapBuilder.createMapFromPairs(
                            "stepId", FlowStep.getStepId(stepResourceCallback.flowStep),
                            "flowId", Plotline.getInstance().getFlowStore().activeFlowId
                    )
            );

            return;
        }

        // The view must be registered before posting, because StepDisplayRunnable shows it through
        // activeView rather than through its own reference.
        FlowController.getInstance().activeView = flowView;

        // View work must run on the Android main thread, so display is posted there instead of
        // running on the caller's thread.
        new Handler(Looper.getMainLooper()).post(new StepDisplayRunnable(this, plotlineAudioPlayer, plotlineHaptics));

        // Schedule the automatic dismissal of the step
        if (stepResourceCallback.flowStep.dismissAfter > 0) {
            final FlowStep step = this.stepResourceCallback.flowStep;
            FlowController.getInstance().pendingTask = new DelayedTask(new Runnable() {
                @Override
                public void run() {
                    // The view may have been cleared by then, for example when StepDisplayRunnable
                    // failed, so there is nothing left to dismiss.
                    if (FlowController.getInstance().activeView == null) return;
                    FlowController.getInstance().activeView.handleAction(step.stepId, null, null, null, null,true, true);
                }
            }, this.stepResourceCallback.flowStep.dismissAfter);
            TaskRunner.execute(FlowController.getInstance().pendingTask);
        }
    }
}
