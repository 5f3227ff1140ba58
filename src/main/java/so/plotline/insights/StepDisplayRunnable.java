/*
 * Makes a prepared step visible on the thread it is posted to by showing the flow controller's
 * active view. When the step has a listener, it reports the step as done and then starts the
 * step's audio and haptic waveform. If any of this throws, it clears the shown-study flag and the
 * controller's active view.
 */
package so.plotline.insights;

import so.plotline.insights.FlowViews.FlowAudioPlayer;
import so.plotline.insights.FlowViews.HapticPlayer;

public class StepDisplayRunnable implements Runnable {
    public final StepPresentationListener stepPresentationListener;
    public final FlowAudioPlayer audioPlayer;
    public final HapticPlayer haptics;

    public StepDisplayRunnable(StepPresentationListener stepPresentationListener, final FlowAudioPlayer audioPlayer, final HapticPlayer haptics) {
        this.stepPresentationListener = stepPresentationListener;
        this.audioPlayer = audioPlayer;
        this.haptics = haptics;
    }

    @Override
    public void run() {
        try {
            FlowController.getInstance().activeView.show();
            final FlowController.StepListener stepListener = stepPresentationListener.stepResourceCallback.stepListener;
            // Audio and haptics start only when a step listener exists, so a step without one is
            // shown silently.
            if (stepListener != null) {
                stepListener.onStepDone(stepPresentationListener.stepResourceCallback.flowStep.stepId);
                this.audioPlayer.start();
                this.haptics.playWaveform();
            }
        } catch (Exception e) {
            Plotline.getInstance().setStudyShown(false);
            FlowController.getInstance().activeView = null;
        }
    }
}
