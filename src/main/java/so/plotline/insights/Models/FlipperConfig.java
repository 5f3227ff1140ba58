/*
 * Holds the carousel settings read from a carouselSettings object. Each key is read with the same
 * default its field starts with, so the no-argument constructor and a JSON object missing that key
 * give the same value. Values are taken as given, with no range checks: a startIndex past the last
 * page or a ratio above 1 passes through unchanged.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * Carousel settings (carouselSettings). Sizes, margins and paddings are in dp, intervals in ms,
 * colours hex strings; pageWidthRatio is the share of the pager width one page takes when
 * neighbouring pages peek in. flipInterval drives the notification flipper.
 */
public class FlipperConfig {
    public boolean interceptScroll = false;
    public boolean adjustHeight = false;
    public boolean showPeek = false;
    /**
     * 1 gives each page the whole pager width; 0.8 on a 400 px pager makes a page 320 px wide and
     * leaves 80 px for the neighbours that peek in.
     */
    public float pageWidthRatio = 1f;
    public float pageMargin = 0f;
    public boolean infiniteLoop = false;
    public int startIndex = 0;
    public boolean showIndicators = true;
    public boolean overlayIndicators = false;
    public int activeIndicatorSize = 8;
    public int inactiveIndicatorSize = 8;
    public String activeIndicatorColor = "";
    public String inactiveIndicatorColor = "";
    public float indicatorSpacing = 4f;
    public float indicatorPaddingTop = 0f;
    public float indicatorPaddingBottom = 0f;
    public boolean autoScroll = false;
    public long autoScrollInterval = 3000;
    public int flipInterval = 3000;

    public FlipperConfig() {}

    public FlipperConfig(JSONObject json) {
        interceptScroll = json.optBoolean("interceptScroll", false);
        adjustHeight = json.optBoolean("adjustHeight", false);
        showPeek = json.optBoolean("showPeek", false);
        // optDouble falls back to the default when the key is missing or its value is not a
        // number, and the double is then narrowed to float.
        pageWidthRatio = (float) json.optDouble("pageWidthRatio", 1);
        pageMargin = (float) json.optDouble("pageMargin", 0);
        infiniteLoop = json.optBoolean("infiniteLoop", false);
        // optInt truncates a fractional value, so 2.7 gives start index 2.
        startIndex = json.optInt("startIndex", 0);
        showIndicators = json.optBoolean("showIndicators", true);
        overlayIndicators = json.optBoolean("overlayIndicators", false);
        activeIndicatorSize = json.optInt("activeIndicatorSize", 8);
        inactiveIndicatorSize = json.optInt("inactiveIndicatorSize", 8);
        activeIndicatorColor = json.optString("activeIndicatorColor", "");
        inactiveIndicatorColor = json.optString("inactiveIndicatorColor", "");
        indicatorSpacing = (float) json.optDouble("indicatorSpacing", 4);
        indicatorPaddingTop = (float) json.optDouble("indicatorPaddingTop", 0);
        indicatorPaddingBottom = (float) json.optDouble("indicatorPaddingBottom", 0);
        autoScroll = json.optBoolean("autoScroll", false);
        // autoScrollInterval is read as a long and flipInterval as an int, both defaulting to 3000
        // ms.
        autoScrollInterval = json.optLong("autoScrollInterval", 3000);
        flipInterval = json.optInt("flipInterval", 3000);
    }
}
