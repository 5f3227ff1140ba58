/*
 * Wraps the parsed stories and their settings, starting empty so callers get a usable object even
 * when parsing fails.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class StoriesData {
    public List<Story> stories;
    public StorySettings settings;
    public boolean hasStories;

    public StoriesData() {
        this.stories = new ArrayList<>();
        this.settings = new StorySettings();
        this.hasStories = false;
    }

    public StoriesData(JSONObject json) {
        this.stories = new ArrayList<>();
        this.settings = new StorySettings();
        this.hasStories = false;

        try {
            // Both keys must be present to parse either; hasStories turns true only when at least
            // one story was parsed.
            if (json.has("storiesData") && json.has("storySettings")) {
                this.stories = Story.parseStories(json.getJSONArray("storiesData"));
                this.settings = new StorySettings(json.getJSONObject("storySettings"));
                if(this.stories.size() > 0) {
                    this.hasStories = true;
                }
            }
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }
}
