/*
 * Looks up a story by id across cached widget payloads on AsyncTask's background thread, then
 * reports the result on the main thread through StorySearchListener. doInBackground parses each
 * WidgetData's JSON into WidgetCampaigns, skips expired data and ineligible campaigns, and drops
 * ineligible stories. It records the filtered story list, its settings and the story and slide
 * positions in the fields that onPostExecute passes on. An exception ends the scan, and whatever
 * was recorded by then is still delivered.
 */
package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import so.plotline.insights.Database.CampaignEligibilityTask;
import so.plotline.insights.Database.WidgetData;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Slide;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.StorySettings;
import so.plotline.insights.Models.WidgetCampaign;

public class StorySearchTask extends AsyncTask<Void, Void, Void> {

    /**
     * Null until a match is found. It is the campaign's filtered list, so the indexes count only
     * eligible stories.
     */
    public List<Story> foundStories;
    public final StorySearchListener listener;
    public final List<WidgetData> widgetDataList;
    public StorySettings storyInfo;
    public String storyId;
    public String slideId;
    /**
     * Both indexes stay 0 when no match is found, and slideIndex also stays 0 when slideId is
     * null or isn't among the story's slides.
     */
    public int slideIndex = 0;
    public int storyIndex = 0;

    public StorySearchTask(String storyId, String slideId, List<WidgetData> widgetDataList, StorySearchListener listener) {
        this.storyId = storyId;
        this.slideId = slideId;
        this.widgetDataList = widgetDataList;
        this.listener = listener;
    }

    @Override
    public Void doInBackground(Void... voids) {
        try {
            JSONArray widgets;
            for (WidgetData widgetData : widgetDataList) {
                widgets = new JSONArray(widgetData.widgetsJson);
                for (int i = 0; i < widgets.length(); i++) {
                    WidgetCampaign wc = new WidgetCampaign(widgets.getJSONObject(i));

                    if (wc.content.hasStories) {
                        long ttl = wc.ttl;
                        // Age is measured from the WidgetData row's timestamp against each
                        // campaign's own ttl. For a row saved at 10000 and a campaign ttl of 5000,
                        // a read at 16000 skips that campaign.
                        if (System.currentTimeMillis() - widgetData.timestamp > ttl) { // Data Expired; Do Not Use
                            DebugHelper.log("Widget Data Expired; Not used");
                        } else {
                            if (CampaignEligibilityTask.isEligible(wc.userFilters) && wc.content.hasStories) {
                                List<Story> eligibleStories = new ArrayList<>();

                                for (Story story : wc.content.stories) {
                                    if (CampaignEligibilityTask.isEligible(story.userFilters)) {
                                        eligibleStories.add(story);
                                    }
                                }

                                // Filtering is done in place. With stories A (ineligible), B and
                                // C, a search for C gives foundStories [B, C] and storyIndex 1.
                                wc.content.stories.clear();
                                wc.content.stories.addAll(eligibleStories);
                                if (wc.content.stories.size() != 0) {
                                    // The scan does not stop at a match, so a later match in this
                                    // or another campaign overwrites the story fields. slideIndex
                                    // is overwritten only when the later story also contains the
                                    // slide.
                                    for (Story story : wc.content.stories) {
                                        if (story.storyId.equals(storyId)) {
                                            foundStories = wc.content.stories;
                                            storyInfo = wc.content.settings;
                                            storyIndex = foundStories.indexOf(story);
                                            if (slideId != null) {
                                                for (Slide slide : story.slides) {
                                                    if (slide.slideId.equals(slideId)) {
                                                        slideIndex = story.slides.indexOf(slide);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (listener != null) {
            // With no match, the listener gets null stories and settings, with both indexes at 0.
            listener.onSearchComplete(foundStories, storyInfo, storyIndex, slideIndex);
        }
    }

    public interface StorySearchListener {
        void onSearchComplete(List<Story> foundStories, StorySettings storySettings, int storyIndex, int slideIndex);
    }
}
