/*
 * Follows the app's foreground activity and session through the Android lifecycle and component
 * callbacks. Each resume, except the push trampoline activity, records the activity, reports a
 * page, installs a back-press hook and runs the registered resume callbacks. Each pause refreshes
 * or keeps the active flow, stops element search and runs the pause callbacks. A started-activity
 * counter detects when every activity has stopped and then posts a 200 ms delayed runnable that
 * ends the session. Back presses, orientation changes and pauses all funnel into
 * refreshActiveFlow.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Activities.PlotlinePushActivity;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowStep;

public class ActivityCallback implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    /**
     * Callbacks are held weakly, so a runnable whose owner has been collected is skipped instead
     * of run.
     */
    public List<WeakReference<Runnable>> resumeCallbacks = new ArrayList<>();
    public List<WeakReference<Runnable>> pauseCallbacks = new ArrayList<>();
    /**
     * ORIENTATION_UNDEFINED means no configuration change has been seen yet, so the first change
     * only records the orientation.
     */
    public int lastOrientation = Configuration.ORIENTATION_UNDEFINED;

    public Activity currentActivity;
    public OnBackPressedCallback backPressedCallback;

    /**
     * Counts activities between onStart and onStop; when it drops to zero, the session-end
     * countdown starts.
     */
    public int startedActivityCount = 0;

    /**
     * Re-invokes handleAction with the current step id, but only when an active view exists and is
     * showing.
     */
    public static void refreshActiveFlow() {
        if (FlowController.getInstance().activeView != null && FlowController.getInstance().activeView.isShowing()) {
            FlowController.getInstance().activeView.handleAction(FlowController.getCurrentStepId(), null, null, null, null, true, false);
        }
    }

    /**
     * Adding the same reference twice makes its runnable run twice on each resume.
     */
    public void addResumeCallback(WeakReference<Runnable> reference) {
        try {
            resumeCallbacks.add(reference);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * WeakReference does not override equals, so removal matches the exact reference object that
     * was added; a new WeakReference around the same runnable removes nothing.
     */
    public void removeResumeCallback(WeakReference<Runnable> reference) {
        try {
            resumeCallbacks.remove(reference);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void addPauseCallback(WeakReference<Runnable> reference) {
        try {
            pauseCallbacks.add(reference);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void removePauseCallback(WeakReference<Runnable> reference) {
        try {
            pauseCallbacks.remove(reference);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Under the NATIVE framework the page is the activity's class name relative to its package;
     * otherwise the stored current page is reported, and only if it is non-empty.
     */
    public void trackActivity(Activity activity) {
        currentActivity = activity;

        if (Plotline.getInstance().getFramework().equals("NATIVE")) {
            Plotline.trackPage(activity.getLocalClassName());

        } else if (!Plotline.getInstance().getCurrentPage().isEmpty()) {
            Plotline.trackPage(Plotline.getInstance().getCurrentPage());
        }

        FlowController.attachTestListeners(activity);

        DebugHelper.log("Activity onResume:" + activity.getLocalClassName());

        if (activity instanceof FragmentActivity) {
            if (!Plotline.getInstance().getShouldDisableBackPressedListener()) {
                FragmentActivity fragmentActivity = (FragmentActivity) activity;
                // Each resume replaces the previous callback, so only one stays registered.
                if (backPressedCallback != null) backPressedCallback.remove();
                // The dispatcher sends back presses to the most recently added enabled callback,
                // so this one runs ahead of callbacks the activity added earlier.
                fragmentActivity.getOnBackPressedDispatcher().addCallback(backPressedCallback = new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        boolean shouldPerformDefaultBackPressed = true;

                        // While a study is shown and passthrough is off, the back press only
                        // refreshes the flow and the activity does not go back.
                        if (!Plotline.getInstance().getShouldPassthroughBackClicked() &&
                                Plotline.getInstance().getStudyShown()) {
                            shouldPerformDefaultBackPressed = false;
                        }

                        ActivityCallback.refreshActiveFlow();

                        // onBackPressed goes back through the same dispatcher, so this callback
                        // must be disabled first or it would receive its own call again.
                        setEnabled(false);

                        if (shouldPerformDefaultBackPressed) {
                            fragmentActivity.onBackPressed();
                        }

                        // Re-enabled after 200 ms on the calling thread's looper; back presses
                        // inside that window get default handling only.
                        new Handler().postDelayed(() -> {
                            try {
                                setEnabled(true);
                            }
                            catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                        }, 200);
                    }
                });
            }
        }

    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Builds a new list on each call, which is empty when there is no current activity or it is
     * not a FragmentActivity; only the support manager's own fragments are included, not child
     * fragments.
     */
    public List<Fragment> getActiveFragments() {
        List<Fragment> fragments = new ArrayList<>();

        if (currentActivity != null && currentActivity instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity) currentActivity;
            fragments.addAll(fragmentActivity.getSupportFragmentManager().getFragments());
        }

        return fragments;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    /**
     * Set to false by the first start and back to true by the delayed session-end runnable.
     */
    public boolean isFreshSession = true;

    public Runnable pendingStopRunnable = null;

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        //increment the count
        try {
            // Any start clears the pending session-end runnable through this activity's decor view
            // and forgets it, so a later stop creates a fresh one.
            startedActivityCount++;

            if (isFreshSession) {
                isFreshSession = false;
            }

            // Cancel any pending stop runnable
            if (pendingStopRunnable != null) {
                activity.getWindow().getDecorView().removeCallbacks(pendingStopRunnable);
                pendingStopRunnable = null;
            }
        } catch (Exception e) {}
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        //decrement the count
        try {
            // Example: two activities started, both stop, and the count goes from 2 to 1 to 0;
            // only the last stop posts the runnable.
            startedActivityCount--;
            if (startedActivityCount == 0) {
                // All activities have stopped
                pendingStopRunnable = () -> {
                    try {
                        isFreshSession = true;
                        endSession();
                    } catch (Exception ignored) {}
                };
                // Delay a bit to ensure it's a true session end
                activity.getWindow().getDecorView().postDelayed(pendingStopRunnable, 200);
            }
        } catch (Exception e) {}
    }

    /**
     * Resets the session count, then flushes queued events if an uploader exists; any exception is
     * swallowed so it never escapes into a lifecycle callback.
     */
    public final void endSession() {
        try {
            Plotline.getInstance().resetSessionCount();
            if (Plotline.getInstance().getEventsBatchUploader() != null) {
                Plotline.getInstance().getEventsBatchUploader().flush();
            }
        } catch (Exception e) {}
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        try {
            int newOrientation = newConfig.orientation;

            // Example: the first change to portrait is only stored; a later change to landscape
            // refreshes the flow; a repeated landscape change does nothing.
            if (lastOrientation != Configuration.ORIENTATION_UNDEFINED) {
                if (newOrientation != lastOrientation) {
                    refreshActiveFlow();
                }
            }

            lastOrientation = newOrientation; // update last
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onTrimMemory(int level) {

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // The push trampoline activity is ignored, so opening it leaves currentActivity, page
        // tracking and the callbacks untouched.
        if (activity instanceof PlotlinePushActivity) {
            return;
        }

        trackActivity(activity);

        try {
            for (WeakReference<Runnable> ref: resumeCallbacks) {
                Runnable runnable = ref.get();
                if ( runnable != null) runnable.run();
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        if (activity instanceof PlotlinePushActivity) {
            return;
        }

        FlowStep currentStep = FlowController.getInstance().currentFlowStep;

        // A step whose dismissAfter is -1 stays up through the pause; any other step, or no step
        // at all, goes through refreshActiveFlow.
        if ((currentStep != null) && currentStep.dismissAfter.equals(-1)) {
            // Special flow which we do not auto hide, let it finish
        }
        else {
            refreshActiveFlow();
        }

        // The element search is marked stopped before the pause callbacks run.
        if (Plotline.getInstance().getElementSearchTask() != null) {
            Plotline.getInstance().getElementSearchTask().setStopped(true);
        }

        try {
            // An exception in one callback ends the loop, so the callbacks after it in the list
            // are skipped for this pause; resume behaves the same way.
            for (WeakReference<Runnable> ref: pauseCallbacks) {
                Runnable runnable = ref.get();
                if ( runnable != null) runnable.run();
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }
}
