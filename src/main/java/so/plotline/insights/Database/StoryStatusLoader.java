/*
 * Runs as an AsyncTask. doInBackground collects the ids of the stories, queries storyview for them
 * in one batch and builds the map. onPostExecute then passes that map to the listener. An
 * exception is logged and leaves the map empty or partly filled, so the listener is still called.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Plotline;

/**
 * Loads from table storyview the highest slide index viewed of each of the stories, keyed by
 * story id, and hands it to the listener on the main thread. Stories never viewed are left out.
 */
public class StoryStatusLoader extends AsyncTask<Void, Void, Map<String, Integer>> {

    public interface StoryStatusListener {
        void onStatusLoaded(Map<String, Integer> lastViewedSlides);
    }

    public final List<Story> stories;
    public final StoryStatusListener listener;

    public StoryStatusLoader(List<Story> stories, StoryStatusListener listener) {
        // The list is copied, so later changes to the caller's list do not change which ids are
        // queried.
        this.stories = new ArrayList<>(stories);
        this.listener = listener;
    }

    @Override
    public Map<String, Integer> doInBackground(Void... voids) {
        Map<String, Integer> lastViewedSlides = new HashMap<>();
        // Any exception, for example from a missing database, is logged, and the map built so far
        // is returned.
        try {
            List<String> storyIds = new ArrayList<>();
            for (Story story : stories) {
                storyIds.add(story.storyId);
            }
            for (StoryViewData storyView : Plotline.getInstance().getDb().getStoryViewDao().getByIds(storyIds)) {
                // A row with no index is skipped, so its story counts as never viewed.
                if (storyView.lastViewedSlideIndex != null) {
                    lastViewedSlides.put(storyView.storyId, storyView.lastViewedSlideIndex);
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return lastViewedSlides;
    }

    @Override
    public void onPostExecute(Map<String, Integer> lastViewedSlides) {
        super.onPostExecute(lastViewedSlides);
        // A null listener means the result is dropped.
        if (listener != null) {
            listener.onStatusLoaded(lastViewedSlides);
        }
    }
}
