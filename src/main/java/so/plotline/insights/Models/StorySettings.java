/*
 * Holds the look of a STORIES widget, read from a storySettings object. Every field starts with
 * the default its key falls back to, so a missing key and the no-argument constructor agree.
 * Scalars are read first with opt calls, which never throw; only titleStyle and header can stop
 * parsing, and the fields already read keep their values. isValidUrl is a separate check for
 * border image URLs.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

/**
 * Look of a STORIES widget (storySettings) and of its story viewer. Sizes are in dp, colours hex
 * strings. thumbnailType "THUMBNAIL_TYPE_RECT" shows rect cards, any other value round
 * thumbnails inside a border ring of borderSize with a borderWidth stroke. padding is [top,
 * right, bottom, left]. header, when given and valid, is shown above the row.
 */
public class StorySettings {
    public String thumbnailType = "";
    public float rectHeight = 160f;
    public float rectWidth = 100f;
    public float rectCornerRadius = 8f;
    public float thumbnailSize = 64f;
    public float borderSize = 72f;
    public float borderWidth = 2f;
    public float itemSpacing = 8f;
    public float favouriteIconSize = 16f;
    public String favouriteIconUrl = "";
    public boolean useBorderImage = false;
    public String unseenBorderImageUrl = "";
    public String seenBorderImageUrl = "";
    public String unseenBorderColor = "";
    public String seenBorderColor = "";
    public Styles titleStyle = new Styles();
    public String closeButtonUrl = "";
    public String loadingLottie = "";
    public float loaderSize = 80f;
    /**
     * Four slots in the order top, right, bottom, left, each 0 until set.
     */
    public float[] padding = new float[4];
    public Layout header = null;

    /**
     * Buffer durations in ms, read with optInt and their defaults.
     */
    public int minBufferMs = 2000;
    public int maxBufferMs = 6000;
    public int bufferForPlaybackMs = 500;
    public int bufferForPlaybackAfterRebufferMs = 1000;

    public StorySettings() {}

    public StorySettings(JSONObject json) {
        // Only getJSONObject can throw here: if titleStyle is present but not an object, header is
        // never read.
        try {
            thumbnailType = json.optString("thumbnailType", "");
            rectHeight = (float) json.optDouble("rectHeight", 160);
            rectWidth = (float) json.optDouble("rectWidth", 100);
            rectCornerRadius = (float) json.optDouble("rectCornerRadius", 8);
            thumbnailSize = (float) json.optDouble("thumbnailSize", 64);
            borderSize = (float) json.optDouble("borderSize", 72);
            borderWidth = (float) json.optDouble("borderWidth", 2);
            itemSpacing = (float) json.optDouble("itemSpacing", 8);
            favouriteIconSize = (float) json.optDouble("favouriteIconSize", 16);
            favouriteIconUrl = json.optString("favouriteIconUrl", "");
            useBorderImage = json.optBoolean("useBorderImage", false);
            unseenBorderImageUrl = json.optString("unseenBorderImageUrl", "");
            seenBorderImageUrl = json.optString("seenBorderImageUrl", "");
            unseenBorderColor = json.optString("unseenBorderColor", "");
            seenBorderColor = json.optString("seenBorderColor", "");
            closeButtonUrl = json.optString("closeButtonUrl", "");
            loadingLottie = json.optString("loadingLottie", "");
            loaderSize = (float) json.optDouble("loaderSize", 80);
            minBufferMs = json.optInt("minBufferMs", 2000);
            maxBufferMs = json.optInt("maxBufferMs", 6000);
            bufferForPlaybackMs = json.optInt("bufferForPlaybackMs", 500);
            bufferForPlaybackAfterRebufferMs = json.optInt("bufferForPlaybackAfterRebufferMs", 1000);
            JSONArray paddingArray = json.optJSONArray("padding");
            if (paddingArray != null) {
                // Only the first four entries are read and any missing ones stay 0: [8, 12] gives
                // top 8, right 12, bottom 0, left 0.
                for (int i = 0; i < paddingArray.length() && i < 4; i++) {
                    // A non-numeric entry gives 0 rather than failing.
                    padding[i] = (float) paddingArray.optDouble(i, 0);
                }
            }
            // The isNull check keeps the default empty Styles when the key is given as an explicit
            // null.
            if (json.has("titleStyle") && !json.isNull("titleStyle")) {
                titleStyle = new Styles(json.getJSONObject("titleStyle"));
            }
            if (json.has("header") && !json.isNull("header")) {
                Layout headerLayout = new Layout(json.getJSONObject("header"));
                // A header that parses but is not valid is dropped, so header stays null.
                if (headerLayout.valid) header = headerLayout;
            }
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Only http(s) URLs are loaded as border images.
     */
    public static boolean isValidUrl(String url) {
        if (url == null) return false;
        String trimmed = url.trim();
        return trimmed.startsWith("http://") || trimmed.startsWith("https://");
    }
}
