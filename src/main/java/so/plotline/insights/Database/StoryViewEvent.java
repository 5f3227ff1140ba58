/*
 * Runs in the background as one transaction: it reads the story's row or makes a new one, raises
 * the index only when the new one is larger, stamps the time and writes the row back.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

/**
 * Records that a slide of a story was viewed in table storyview, keeping the highest slide index
 * viewed so far.
 */
public class StoryViewEvent extends AsyncTask<Void, Void, Void> {
    public final String storyId;
    public final int slideIndex;

    public StoryViewEvent(String storyId, int slideIndex) {
        this.storyId = storyId;
        this.slideIndex = slideIndex;
    }

    @Override
    public Void doInBackground(Void... voids) {
        try {
            final UserDatabase db = Plotline.getInstance().getDb();
            final StoryViewDao dao = db.getStoryViewDao();
            // The transaction keeps find and insert together, so two views of the same story
            // cannot overwrite each other's higher index.
            db.runInTransaction(() -> {
                StoryViewData storyView = dao.find(storyId);
                if (storyView == null) {
                    storyView = new StoryViewData();
                    storyView.storyId = storyId;
                }
                // Example: with 3 stored, slideIndex 2 keeps 3 and slideIndex 5 stores 5; a new
                // row takes the given index.
                if (storyView.lastViewedSlideIndex == null || storyView.lastViewedSlideIndex < slideIndex) {
                    storyView.lastViewedSlideIndex = slideIndex;
                }
                // lastUpdated changes on every view, even when the index stays the same.
                storyView.lastUpdated = System.currentTimeMillis();
                dao.insert(storyView);
            });
        } catch (Exception e) {
            // On failure, for example a missing database, the view is not recorded.
            DebugHelper.logException(e);
        }
        return null;
    }
}
