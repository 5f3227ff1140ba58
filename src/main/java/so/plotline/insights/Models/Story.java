/*
 * Parses one story from JSON, and parseStories builds the list by handing each array entry to the
 * constructor. Slides and user filters are parsed by Slide.parseSlides and
 * UserFilter.parseUserFilters; when a key is absent the field keeps its empty list.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

/**
 * One story of a STORIES widget: its thumbnail row entry, its slides and the user filters that
 * decide who sees it. storyId is required; without it parsing stops and the rest keep their
 * defaults.
 */
public class Story {
    public String storyId = "";
    public String title = "";
    public String thumbnailUrl = "";
    public String backgroundImageUrl = "";
    public boolean isFavourite = false;
    public List<Slide> slides = new ArrayList<>();
    public List<UserFilter> userFilters = new ArrayList<>();

    public Story(JSONObject json) {
        try {
            this.storyId = json.getString("storyId");
            this.title = json.optString("title", "");
            this.thumbnailUrl = json.optString("thumbnailUrl", "");
            this.backgroundImageUrl = json.optString("backgroundImageUrl", "");
            this.isFavourite = json.optBoolean("isFavourite", false);
            if (json.has("slides")) {
                // getJSONArray throws when "slides" is present but not an array, and then
                // userFilters is never read and both lists stay empty.
                this.slides = Slide.parseSlides(json.getJSONArray("slides"));
            }
            if (json.has("userFilters")) {
                this.userFilters = UserFilter.parseUserFilters(json.getJSONArray("userFilters"));
            }
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * A story missing storyId is still added, with an empty id, because the constructor catches
     * its own exception; only an entry that is not an object is dropped.
     */
    public static List<Story> parseStories(JSONArray jsonArray) {
        List<Story> stories = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                stories.add(new Story(jsonArray.getJSONObject(i)));
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
        return stories;
    }
}
