/*
 * Parses one story slide from JSON and picks which URL its media loads from. Defaults for overlay,
 * gradient and HLS URL are set before parsing, so a slide whose required keys fail still has them.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class Slide {
    public String slideId;
    public Integer duration;
    public String slideType;
    public String backgroundUrl;
    public String hlsUrl;
    public Layout overlayLayout;
    public String slideBackgroundColor;
    public Boolean gradient;

    public Slide(JSONObject json) {
        this.overlayLayout = new Layout();
        this.gradient = true;
        this.hlsUrl = "";
        try {
            this.slideId = json.getString("slideId");
            this.duration = json.getInt("duration");
            this.slideType = json.getString("slideType");
            this.backgroundUrl = json.getString("backgroundUrl");
            this.hlsUrl = json.optString("hlsUrl", "");
            this.overlayLayout = new Layout(json.getJSONObject("overlayLayout"));
            if(json.has("slideBackgroundColor")) {
                this.slideBackgroundColor = json.getString("slideBackgroundColor");
            }
            // Read from the slideGradient key; absent means true.
            this.gradient = json.optBoolean("slideGradient", true);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }

    public static List<Slide> parseSlides(JSONArray jsonArray) {
        List<Slide> slides = new ArrayList<>();
        for(int i=0;i<jsonArray.length();i++) {
            try {
                // The constructor catches its own JSON errors, so a slide with missing keys is
                // still added; only an element that is not an object is skipped.
                Slide slide = new Slide(jsonArray.getJSONObject(i));
                slides.add(slide);
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
        return slides;
    }

    public String getMediaUrl() {
        // A VIDEO slide with a non-empty hlsUrl uses it; every other case, including a VIDEO
        // without hlsUrl, uses backgroundUrl.
        if(this.slideType != null && this.slideType.equals("VIDEO") && this.hlsUrl != null && !this.hlsUrl.isEmpty()) {
            return this.hlsUrl;
        } else {
            return this.backgroundUrl;
        }
    }


}
