/*
 * Shows a full-screen dialog that plays a list of stories, each a sequence of slides held in a
 * ViewPager2 whose swiping is turned off. Each slide has its own progress bar. The slide's
 * fragment calls markSlideViewed once its media is ready, and that starts an ObjectAnimator
 * filling the bar over slide.duration. Meanwhile a Handler runnable polls every 100 ms and calls
 * nextSlide when the bar reaches 100. Navigation cascades from slide to story to dismissal, and
 * every slide change sends a "show" event, rebuilds the bars, re-adds the overlay flow view and
 * sets the gradient overlays. storyIndex and the pager's current item together select the slide
 * that every method works on, so onCreate must bind the views before loadStory runs.
 */
package so.plotline.insights.FlowViews.Stories;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.google.android.material.textview.MaterialTextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import so.plotline.insights.Database.StoryViewEvent;
import so.plotline.insights.FlowController;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.FlowViews.FlowViewUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.JsonUtils;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.Models.ActionData;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.Slide;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.StorySettings;
import so.plotline.insights.Network.InsightsApi;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlinePush;
import so.plotline.insights.R;
import so.plotline.insights.Tasks.TaskRunner;
import so.plotline.insights.Track;

public class StoryViewerDialog extends Dialog implements StoryDialogListener {

    /**
     * Holds the overlay flowView, which is removed and re-added on every slide change.
     */
    public FrameLayout storyContainer;
    /**
     * Overlay built from the current slide's overlayLayout; it is null when FlowViewBuilder
     * returns nothing.
     */
    public View flowView;
    public ViewPager2 viewPager;
    public ImageView thumbnail;
    public MaterialTextView titleView;
    public ImageView closeButton;
    public LinearLayout progressContainer;
    public List<Story> stories;

    public StorySettings storySettings;
    /**
     * Index into stories; only nextStory and previousStory change it, and each change is followed
     * by loadStory.
     */
    public int storyIndex;
    /**
     * Notified through onRefresh from dismiss.
     */
    public final StoriesAdapter.RefreshListener dismissListener;

    /**
     * Created with no Looper argument, so it posts to the looper of the thread that built the
     * dialog; the progress polling runs there.
     */
    public Handler handler = new Handler();

    /**
     * Current polling task, or null while progress is stopped.
     */
    public Runnable progressRunnable;
    /**
     * Animator of the most recently started bar; onPauseSlide pauses it, onResumeSlide resumes it
     * and dismiss pauses it.
     */
    public ObjectAnimator progressAnimator;

    /**
     * Maps a storyId to the index of the last slide viewed; setupPager resumes one slide after it.
     * The constructor replaces this default map with the caller's map.
     */
    public Map<String, Integer> storyViewData = new HashMap<>();

    /**
     * Map to hold mapping of if the slide has been viewed for the first time
     */
    public HashMap<String, Boolean> viewedSlides = new HashMap<>();

    /**
     * Gradient overlays shown only when the current slide's gradient flag is set.
     */
    public View topOverlay;
    public View bottomOverlay;


    /**
     * The lambda body is empty, so pages are laid out with no transform applied.
     */
    public final ViewPager2.PageTransformer pageTransformer = (page, position) -> {
    };

    /**
     * The pager's page callback of the current story; setupPager replaces it.
     */
    public ViewPager2.OnPageChangeCallback pageChangeCallback;

    public StoryViewerDialog(@NonNull Context context, List<Story> stories, int storyIndex, StorySettings storySettings, Map<String, Integer> storyViewData, StoriesAdapter.RefreshListener dismissListener) {
        super(context, R.style.plotline_dialog_fullscreen);
        this.stories = stories;
        this.storyIndex = storyIndex;
        this.storySettings = storySettings;
        this.storyViewData = storyViewData;
        this.dismissListener = dismissListener;
        // The flag stays set for the dialog's lifetime; dismiss clears it again.
        Plotline.setShouldDisablePlotline(true);
    }

    /**
     * Throws away all bars and builds one per slide of the current story, filling those before the
     * pager's item. For example, with 4 slides at item 2, bars 0 and 1 read 100 and bars 2 and 3
     * read 0. Polling is stopped first and restarted afterwards, so the runnable never reads a bar
     * that is about to be replaced.
     */
    public final void rebuildProgressBars() {
        progressContainer.removeAllViews();
        stopProgress();

        int totalSlides = stories.get(storyIndex).slides.size();
        int currentIndex = viewPager.getCurrentItem();
        Context context = getContext();
        double barWidth = computeBarWidth(totalSlides);

        // margin between progress bars, the gap computeBarWidth leaves
        double marginPx = FlowViewUtils.dpToPx(3);

        for (int i = 0; i < totalSlides; i++) {
            ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            StyleHelper.setProgressColor(progressBar, Color.parseColor("#ffffff"));
            StyleHelper.setProgressBackgroundColor(progressBar, Color.parseColor("#898989"));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) barWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Add right margin for all but the last one
            if (i < totalSlides - 1) {
                params.setMargins(0, 0, (int) marginPx, 0);
            }
            progressBar.setLayoutParams(params);

            progressContainer.addView(progressBar);

            // Fill in already completed slides
            if (i < currentIndex) {
                progressBar.setProgress(100);
            } else {
                progressBar.setProgress(0);
            }
        }

        startProgress();
        // A slide whose media already loaded once will not call markSlideViewed again on revisit,
        // so the bar animation is restarted here instead.
        if (viewedSlides.containsKey(getCurrentSlide().slideId)) {
            markSlideViewed();
        }
    }


    /**
     * Splits the root width evenly after subtracting one gap per adjacent pair. For example, with
     * a root of 1080 px, 4 slides and dpToPx(3) returning 9, the result is (1080 - 27) / 4 =
     * 263.25, which the caller truncates to 263.
     */
    public final double computeBarWidth(int totalSlides) {
        Context context = getContext();
        double rootWidth = FlowViewUtils.getRootWidth(context, 0);

        double marginPx = FlowViewUtils.dpToPx(3);
        double totalMargins = marginPx * (totalSlides - 1);

        return (rootWidth - totalMargins) / (double) totalSlides;
    }

    public final void animateProgressBar(ProgressBar progressBar, Slide slide) {
        // Fills from 0 to 100 at a linear rate. Reaching 100 is the signal the polling runnable
        // waits for before it advances.
        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
        progressAnimator.setDuration(slide.duration); // duration in ms
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.start();
    }

    /**
     * Resumes the story after its last viewed slide and wraps to the start once the last slide has
     * been seen. For example, with 5 slides, a stored 2 gives 3, a stored 4 gives 0, and no entry
     * (-1) gives 0.
     */
    public final void setupPager() {
        Story currentStory = getCurrentStory();
        int currentSlide = storyViewData.containsKey(currentStory.storyId) ? storyViewData.get(currentStory.storyId) : -1;

        // Resume after the last viewed slide, or start over once every slide was seen
        currentSlide = currentStory.slides.size() - 1 > currentSlide ? currentSlide + 1 : 0;

        // The adapter needs a FragmentActivity, so the activity found from the dialog's context is
        // cast to one.
        StoryPagerAdapter pagerAdapter = new StoryPagerAdapter((FragmentActivity) Track.findActivity(getContext()), stories.get(storyIndex).slides, storySettings, this, currentStory);
        viewPager.setAdapter(pagerAdapter);

        // Each call replaces the pager's callback of the previous story. On selection it refreshes
        // the overlays and rebinds the selected page.
        if (pageChangeCallback != null) viewPager.unregisterOnPageChangeCallback(pageChangeCallback);
        viewPager.registerOnPageChangeCallback(pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                Slide slide = getCurrentSlide();
                if (slide != null) {
                    setOverlayVisibility(slide.gradient);
                }
                pagerAdapter.notifyItemChanged(position);
            }
        });

        viewPager.setCurrentItem(currentSlide);
        Slide currentSlideData = getCurrentSlide();
        if (currentSlideData != null) {
            setOverlayVisibility(currentSlideData.gradient);
        }
        // Runs after setCurrentItem, because the bars are filled relative to the pager's current
        // item.
        rebuildProgressBars();
        trackSlideShown();
    }

    /**
     * Wraps the slide's overlayLayout in a FlowStep keyed by slideId and builds it into a view
     * anchored bottom-centre. If no activity is found, it returns before removing the old view, so
     * the previous overlay stays.
     */
    public final void showFlowView() {
        Slide slide = stories.get(storyIndex).slides.get(viewPager.getCurrentItem());

        FlowStep flowStep = new FlowStep();
        flowStep.stepId = slide.slideId;
        flowStep.layout = slide.overlayLayout;

        Activity activity = Track.findActivity(getContext());
        if (activity == null) {
            return;
        }
        storyContainer.removeView(flowView);
        // Ignores the callback's arguments; handleSlideAction finds the button data in the slide's
        // layout by itself.
        flowView = FlowViewBuilder.createFlowView(activity, flowStep, new FlowController.ActionListener() {
            @Override
            public void onAction(String stepId, String action, String effect, String target, String platform, Boolean requireDismiss, Boolean isDismissed) {
                // On action clicked
                handleSlideAction();
            }
        });
        if (flowView != null) {
            FrameLayout.LayoutParams componentParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
            );
            flowView.setLayoutParams(componentParams);
            // Add to the parent container
            storyContainer.addView(flowView);
            JsonUtils.animateBounce(flowView);
        }
    }

    /**
     * Fills the header first, then the pager, then the overlay. showFlowView reads the pager's
     * current item, so it must run after setupPager.
     */
    public final void loadStory() {
        loadSlideContent();
        setupPager();
        showFlowView();
    }

    public final Story getCurrentStory() {
        return stories.get(storyIndex);
    }

    public final Slide getCurrentSlide() {
        Story story = getCurrentStory();
        // Depends on the pager's current item, so it is valid only after setupPager has set the
        // adapter.
        return story.slides.get(viewPager.getCurrentItem());
    }

    /**
     * Sends a "show" event whose final flag is true only on the last slide; for example, with 3
     * slides at item 2, 3 == 2 + 1. The storyId and slide index are also queued as a
     * StoryViewEvent on TaskRunner.
     */
    public final void trackSlideShown() {
        String storyId = getCurrentStory().storyId;
        // Update story events
        InsightsApi.sendStoryEvent(storyId, getCurrentSlide().slideId, "show", "", getCurrentStory().slides.size() == viewPager.getCurrentItem() + 1);

        // Track in db
        TaskRunner.execute(new StoryViewEvent(storyId, viewPager.getCurrentItem()));
    }

    /**
     * Polls the current bar every 100 ms. Until markSlideViewed starts an animation the bar stays
     * at 0, so polling continues with no time limit. Once the bar is full it calls nextSlide
     * without reposting itself, and the rebuild that follows starts a new runnable.
     */
    public final void startProgress() {
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                ProgressBar currentBar = getCurrentProgressBar();
                if (currentBar != null && currentBar.getProgress() >= 100) {
                    nextSlide();
                } else {
                    handler.postDelayed(this, 100);
                }
            }
        };
        handler.post(progressRunnable);
    }

    public final void stopProgress() {
        if (progressRunnable != null) {
            handler.removeCallbacks(progressRunnable);
            progressRunnable = null;
        }
    }

    /**
     * Returns the bar at the pager's position, or null when the container is unbound or has fewer
     * bars than that position.
     */
    public final ProgressBar getCurrentProgressBar() {
        int position = viewPager.getCurrentItem();
        if (progressContainer != null && position < progressContainer.getChildCount()) {
            return (ProgressBar) progressContainer.getChildAt(position);
        }
        return null;
    }

    @Override
    public final void fadeOut(View layout) {
        if (layout == null) return;

        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(layout, "alpha", 1f, 0f);
        fadeOut.setDuration(300);
        fadeOut.start();
    }

    public final void fadeIn(View layout) {
        if (layout == null) return;

        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(layout, "alpha", 0f, 1f);
        fadeIn.setDuration(300);
        fadeIn.start();
    }

    public final void setOverlayVisibility(boolean shouldShow) {
        // GONE rather than INVISIBLE, so hidden overlays take no layout space.
        int visibility = shouldShow ? View.VISIBLE : View.GONE;
        if (topOverlay != null) {
            topOverlay.setVisibility(visibility);
        }
        if (bottomOverlay != null) {
            bottomOverlay.setVisibility(visibility);
        }
    }

    @Override
    public void nextSlide() {
        int currentItem = viewPager.getCurrentItem();
        if (viewPager.getAdapter() != null && currentItem < viewPager.getAdapter().getItemCount() - 1) {
            viewPager.setCurrentItem(currentItem + 1, false);
            trackSlideShown();
            rebuildProgressBars();
            showFlowView();
            Slide currentSlideData = getCurrentSlide();
            if (currentSlideData != null) {
                setOverlayVisibility(currentSlideData.gradient);
            }
        } else {
            nextStory();
        }
    }

    @Override
    public void previousSlide() {
        int currentItem = viewPager.getCurrentItem();
        if (currentItem > 0) {
            viewPager.setCurrentItem(currentItem - 1, false);
            trackSlideShown();
            rebuildProgressBars();
            showFlowView();
            Slide currentSlideData = getCurrentSlide();
            if (currentSlideData != null) {
                setOverlayVisibility(currentSlideData.gradient);
            }
        } else {
            previousStory();
        }
    }

    @Override
    public void nextStory() {
        if (storyIndex < stories.size() - 1) {
            storyIndex++;
            loadStory();
        } else {
            // No more stories → dismiss dialog
            dismiss();
        }
    }

    @Override
    public void previousStory() {
        if (storyIndex > 0) {
            storyIndex--;
            loadStory();
        } else {
            // No previous story → dismiss dialog
            dismiss();
        }
    }

    /**
     * Performs the same refresh sequence as nextSlide, but at an index chosen by the caller.
     */
    public void goToSlide(int index) {
        viewPager.setCurrentItem(index, false);
        trackSlideShown();
        rebuildProgressBars();
        showFlowView();
        Slide currentSlideData = getCurrentSlide();
        if (currentSlideData != null) {
            setOverlayVisibility(currentSlideData.gradient);
        }
    }

    @Override
    public void onPauseSlide() {
        fadeOut(titleView);
        fadeOut(thumbnail);
        fadeOut(progressContainer);
        fadeOut(closeButton);
        fadeOut(flowView);
        if (progressAnimator != null && progressAnimator.isRunning()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                progressAnimator.pause();
            }
        }
        stopProgress();
    }

    @Override
    public void onResumeSlide() {
        fadeIn(titleView);
        fadeIn(thumbnail);
        fadeIn(progressContainer);
        fadeIn(closeButton);
        fadeIn(flowView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && progressAnimator != null && progressAnimator.isPaused()) {
            progressAnimator.resume();
        }
        startProgress();
    }

    @Override
    public void onDismissRequested() {
        dismiss();
    }

    @Override
    public void markSlideViewed() {
        this.viewedSlides.put(getCurrentSlide().slideId, true);
        animateProgressBar(getCurrentProgressBar(), getCurrentSlide());
    }

    /**
     * Searches the layout tree depth-first in pre-order and returns the onAction of the first
     * layout of type "BUTTON", or null when there is none.
     */
    public ActionData findButton(Layout layout) {
        if (layout.layoutType.equals("BUTTON")) {
            return layout.action;
        }

        for (Layout child : layout.layouts) {
            ActionData local = findButton(child);
            if (local != null) {
                // Found a button in one of the children
                return local;
            }
        }
        return null;
    }

    @Override
    public void handleSlideAction() {
        Slide slide = getCurrentSlide();
        ActionData buttonData = findButton(slide.overlayLayout);
        if (buttonData == null) {
            return;
        }

        final String action = buttonData.type;
        final String data = buttonData.value;
        final String screen = buttonData.data;
        final String gotoStepId = buttonData.name;

        Activity activity = Track.findActivity(getContext());

        if (action != null) {
            switch (action) {
                case "REQUEST_PUSH_PERMISSION":
                    // data is only checked for null here; it is not passed to the permission
                    // request.
                    if (data != null) {
                        try {
                            PlotlinePush.requestPushPermission(Track.findActivity(getContext()));
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }
                    break;

                case "REDIRECT":
                    // A redirect listener registered with the host takes precedence; without one,
                    // the URL opens through an ACTION_VIEW intent on the activity.
                    if (data != null && screen.equals("ANDROID")) {
                        try {
                            if (Plotline.getInstance().getPlotlineRedirectUrlListener() != null) {
                                Plotline.getInstance().getPlotlineRedirectUrlListener().onPlotlineRedirectUrl(data);
                            } else {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(data));
                                if (activity != null) {
                                    activity.startActivity(intent);
                                }
                            }
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }
                    break;
                case "CALLBACK":
                    if (data != null && screen.equals("ANDROID")) {
                        try {
                            // The payload must be a JSON object. Each value is read with
                            // getString, which turns numbers and booleans into strings, and the
                            // map goes to the redirect listener if one is set.
                            JSONObject jsonObject = new JSONObject(data);
                            if (Plotline.getInstance().getPlotlineRedirectListener() != null) {
                                HashMap<String, String> map = new HashMap<>();
                                Iterator<String> keysIterator = jsonObject.keys();
                                while (keysIterator.hasNext()) {
                                    String key = keysIterator.next();
                                    map.put(key, jsonObject.getString(key));
                                }
                                Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(map);
                            }
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }
                    break;
                case "REDIRECT_TO_SETTINGS":
                    if (data != null) {
                        try {
                            PlotlinePush.redirectToSettings(Track.findActivity(getContext()));
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }
                    break;
                case "COPY_TEXT":
                    if (data != null) {
                        try {
                            // Expects a JSON object with "copyText", which goes to the clipboard,
                            // and "copyToast", which is shown as a long toast.
                            JSONObject jsonObject = new JSONObject(data);
                            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("Plotline", jsonObject.getString("copyText"));
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(activity, jsonObject.getString("copyToast"), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }
                default:
                    break;
            }
        }

        // Update story events
        InsightsApi.sendStoryEvent(getCurrentStory().storyId, getCurrentSlide().slideId, "click", gotoStepId, false);

        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Binds every view before loadStory, because each loading step reads them. Swiping is
        // disabled, so slides change only through the listener callbacks.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plotline_dialog_stories);

        storyContainer = findViewById(R.id.plotline_fl_story);
        viewPager = findViewById(R.id.view_pager_stories);
        viewPager.setPageTransformer(pageTransformer);
        viewPager.setUserInputEnabled(false); // disables swipe
        thumbnail = findViewById(R.id.story_thumbnail);
        titleView = findViewById(R.id.tv_story_title);
        closeButton = findViewById(R.id.iv_close_button);
        progressContainer = findViewById(R.id.progress_container);
        topOverlay = findViewById(R.id.fading_overlay);
        bottomOverlay = findViewById(R.id.fading_overlay_bottom);
        try {
            // Guarded so that a failure while loading still lets the window be sized and the close
            // button be wired.
            loadStory();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        Window window = getWindow();
        if (window != null) {
            // Stretches the window to full screen in both directions.
            window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
        }

        Animation slideUp = AnimationUtils.loadAnimation(getContext(), R.anim.plotline_story_slide_in_bottom);
        // Slides the whole decor view in from the bottom when the dialog opens.
        getWindow().getDecorView().startAnimation(slideUp);

        // OnClick Listeners
        closeButton.setOnClickListener(v -> dismiss());
    }

    /**
     * Styles the title from storySettings.titleStyle using a blank Layout, loads the close icon,
     * and loads the story thumbnail as a circle. Glide uses the application context, so these
     * loads are not tied to the dialog's lifetime. Failures are only logged, so the pager still
     * gets set up.
     */
    public void loadSlideContent() {
        try {
            Story story = stories.get(storyIndex);
            FlowViewBuilder.applyTextStyles(titleView.getContext(), new Layout(), storySettings.titleStyle, titleView, story.title, true);
            String thumbnailUrl = story.thumbnailUrl;
            Glide.with(closeButton.getContext().getApplicationContext())
                    .load(storySettings.closeButtonUrl).into(closeButton);
            Glide.with(thumbnail.getContext().getApplicationContext())
                    .load(thumbnailUrl)
                    .transform(new CircleCrop())
                    .into(thumbnail);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
            if (progressAnimator != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    progressAnimator.pause();
                }
            }
            if (dismissListener != null) {
                dismissListener.onRefresh();
            }
            Plotline.setShouldDisablePlotline(false);
            stopProgress();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

}
