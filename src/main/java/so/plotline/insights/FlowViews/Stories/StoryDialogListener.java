/*
 * What a story slide asks of the dialog that shows it: navigation between slides and stories,
 * pausing and resuming the slide's progress, marking the slide as viewed once its media is ready,
 * and running the slide's button action.
 */
package so.plotline.insights.FlowViews.Stories;

import android.view.View;

public interface StoryDialogListener {
    void fadeOut(View view);

    void nextSlide();

    void previousSlide();

    void nextStory();

    void previousStory();

    void onPauseSlide();

    void onResumeSlide();

    void onDismissRequested();

    void markSlideViewed();

    void handleSlideAction();
}
