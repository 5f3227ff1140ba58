/*
 * Pages the slides of one story as StoryFragments in the dialog's ViewPager2. Each fragment gets
 * the dialog as its StoryDialogListener, the widget's story settings, and a video listener that
 * reports how much of a video slide was watched as a story event.
 */
package so.plotline.insights.FlowViews.Stories;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

import so.plotline.insights.Models.Slide;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.StorySettings;
import so.plotline.insights.Network.InsightsApi;

public class StoryPagerAdapter extends FragmentStateAdapter {

    public final List<Slide> slides;
    public final StorySettings storySettings;
    public final StoryDialogListener storyDialogListener;
    public final Story story;

    public StoryPagerAdapter(FragmentActivity activity, List<Slide> slides, StorySettings storySettings, StoryDialogListener storyDialogListener, Story story) {
        super(activity);
        this.slides = slides;
        this.storySettings = storySettings;
        this.storyDialogListener = storyDialogListener;
        this.story = story;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Slide slide = slides.get(position);
        StoryFragment fragment = StoryFragment.newInstance(slide, percent ->
                InsightsApi.sendStoryEvent(story.storyId, slide.slideId, "videoWatched", percent, false));
        // Both must be set before the fragment creates its view, which reads them.
        fragment.setStoryDialogListener(storyDialogListener);
        fragment.setStorySettings(storySettings);
        return fragment;
    }

    @Override
    public int getItemCount() {
        return slides.size();
    }
}
