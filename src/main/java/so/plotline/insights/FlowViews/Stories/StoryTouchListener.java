/*
 * Turns touches on a story slide into the dialog's navigation: a tap on the right half goes to the
 * next slide and a tap on the left half to the previous one; holding the finger down pauses the
 * slide (and its video) and lifting it resumes.
 */
package so.plotline.insights.FlowViews.Stories;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

public class StoryTouchListener implements View.OnTouchListener {

    /**
     * A press that lasts longer than this is a hold rather than a tap.
     */
    public static final long HOLD_DELAY_MS = 200;

    public final StoryFragment fragment;
    public final String slideType;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean held = false;
    public final Runnable holdRunnable = () -> {
        held = true;
        pause();
    };

    public StoryTouchListener(StoryFragment fragment, String slideType) {
        this.fragment = fragment;
        this.slideType = slideType;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        StoryDialogListener listener = fragment.storyDialogListener;
        if (listener == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                held = false;
                handler.postDelayed(holdRunnable, HOLD_DELAY_MS);
                return true;
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(holdRunnable);
                if (held) {
                    resume();
                } else if (event.getX() > v.getWidth() / 2f) {
                    listener.nextSlide();
                } else {
                    listener.previousSlide();
                }
                held = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(holdRunnable);
                if (held) {
                    resume();
                }
                held = false;
                return true;
            default:
                return true;
        }
    }

    public final void pause() {
        fragment.storyDialogListener.onPauseSlide();
        if ("VIDEO".equals(slideType) && fragment.videoView != null) {
            fragment.videoView.pauseVideo();
        }
    }

    public final void resume() {
        fragment.storyDialogListener.onResumeSlide();
        if ("VIDEO".equals(slideType) && fragment.videoView != null) {
            fragment.videoView.playVideo();
        }
    }
}
