/*
 * Acts as the load callback for one flow step's resources. On success it chooses which activity
 * should host the step and hands the step to FlowController along with a new
 * StepPresentationListener that wraps this object. On failure it logs the error, sends a debug
 * event, clears the shown-study flag and reports the step as completed to the listener, if there
 * is one.
 */
package so.plotline.insights;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.MapBuilder;
import so.plotline.insights.Helpers.ResourceLoader;
import so.plotline.insights.Models.FlowStep;

public class StepResourceCallback implements ResourceLoader.LoadListener {
    public final Activity hostActivity;
    public final FlowStep flowStep;
    public final FlowController.StepListener stepListener;


    public StepResourceCallback(
            final Activity hostActivity,
            final FlowStep flowStep,
            final FlowController.StepListener stepListener
    ) {
        this.hostActivity = hostActivity;
        this.flowStep = flowStep;
        this.stepListener = stepListener;
    }

    @Override
    public void onComplete() {

        // Use the resumed activity when the host activity is not in the foreground
        Activity current = hostActivity;
        // A FragmentActivity host is swapped for the currently resumed activity only if all three
        // hold: host not RESUMED, framework "NATIVE", and a resumed activity known. Example: a
        // PAUSED host in a NATIVE app with a resumed activity present is replaced; any plain
        // Activity is always used as is.
        if (hostActivity instanceof FragmentActivity) {
            if (((FragmentActivity) hostActivity).getLifecycle().getCurrentState() != Lifecycle.State.RESUMED
                    && (Plotline.getInstance().getFramework().equals("NATIVE"))
                    && Plotline.getInstance().getResumedActivity() != null) {
                current = Plotline.getInstance().getResumedActivity();
            }
        }

        // The presentation listener keeps this callback, which is how flowStep and stepListener
        // reach it later.
        FlowController.showFlowStep(
                current,
                flowStep,
                stepListener,
                new StepPresentationListener(this)
        );
    }

    @Override
    public void onError(final String errorDescription) {
        DebugHelper.log("Failed to load flow resources: " + errorDescription);

        DebugHelper.sendDebugEvent(
                DebugCode.PL_E_RESOURCE_LOADING_FAILED,
                MapBuilder.createMapFromPairs(
                        "stepId", flowStep.stepId,
                        "flowId", Plotline.getInstance().getFlowStore().activeFlowId
                )
        );

        Plotline.getInstance().setStudyShown(false);

        // The step counts as completed even though nothing was shown, so the listener is not left
        // waiting on a failed load.
        final FlowController.StepListener stepListener = this.stepListener;
        if (stepListener != null) {
            stepListener.onStepCompleted(flowStep.stepId);
        }
    }
}
