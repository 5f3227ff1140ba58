/*
 * Builds a tree of layout nodes from a JSON description, each node holding box geometry,
 * alignment, styles, an action, child layouts and optional settings for specific widget kinds. The
 * JSON constructor reads fields in a fixed order and recurses into "layouts", so each child is
 * parsed fully before its parent continues. It ends by setting valid to true. Any thrown
 * exception, an invalid child or invalid styles leaves valid false, and the early returns skip
 * every setting read after that point.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class Layout {
    /**
     * Only the JSON constructor sets this true, and only after every step succeeds; the
     * no-argument constructor leaves it false.
     */
    public Boolean valid = false;

    public Integer offsetX = 0;
    public Integer offsetY = 0;

    /**
     * Four slots are filled in JSON array order; a margin or padding array with more than four
     * entries throws out of range, and the catch below marks the layout invalid.
     */
    public float[] margin = new float[4];
    public float[] padding = new float[4];

    public Float width = 0f;
    public Float height = 0f;

    public Integer landscapeWidth = 400;

    public String alignX = "";
    public String alignY = "";

    public String layoutDirection = "";
    public String value = "";
    public String layoutType = "";
    public static String EQUAL_LABEL = "EQUAL";
    public static String UNEQUAL_LABEL = "UNEQUAL";
    public String distribution = UNEQUAL_LABEL;
    public Styles styles = new Styles();
    public Integer weight = 1;

    public List<Layout> layouts = new ArrayList<>();

    public ActionData action = new ActionData();

    public PlayerSettings videoSettings = new PlayerSettings();
    public FlipperConfig carouselSettings = new FlipperConfig();
    public GridSettings gridSettings = new GridSettings();
    public FloaterSettings floaterSettings = new FloaterSettings();
    public RevealLayer rewardSettings = new RevealLayer();
    public UrlConfig webViewSettings = new UrlConfig();
    public LottieSettings lottie = new LottieSettings();
    public TimerSettings timerSettings = new TimerSettings();
    public boolean preloadWebview = false;

    public so.plotline.insights.FlowViews.WebView.PlotlineWebView webView;

    public Layout(){}

    /**
     * optInt returns 0 and optString returns an empty string for absent keys, so unguarded fields
     * are overwritten with those values rather than keeping their initializers.
     */
    public Layout(JSONObject layout) {
        try {
            offsetX = layout.optInt("offsetX");
            offsetY = layout.optInt("offsetY");
            JSONArray marginArray = layout.optJSONArray("margin");
            margin = new float[4];
            if (marginArray != null) {
                for (int i = 0; i < marginArray.length(); i++) {
                    margin[i] = (float) marginArray.optDouble(i);
                }
            }
            // Padding is required: getJSONArray throws when the key is missing or is not an array,
            // which lands in the catch and leaves the layout invalid.
            JSONArray paddingArray = layout.getJSONArray("padding");
            padding = new float[4];
            for (int i = 0; i < paddingArray.length(); i++) {
                padding[i] = (float) paddingArray.optDouble(i);
            }
            // optDouble yields NaN for a missing key, so an absent width or height becomes NaN
            // rather than 0.
            width = (float) layout.optDouble("width");
            height = (float) layout.optDouble("height");
            // Guarded by has(), so a missing key keeps the default of 400 instead of getting
            // optInt's 0.
            if (layout.has("landscapeWidth")) {
                landscapeWidth = layout.optInt("landscapeWidth");
            }
            alignX = layout.optString("alignX");
            alignY = layout.optString("alignY");
            layoutDirection = layout.optString("layoutDirection");
            value = layout.optString("value");
            layoutType = layout.optString("layoutType");
            weight = layout.optInt("layoutWeight");

            JSONArray layouts = layout.optJSONArray("layouts");
            if (layout.has("onAction")) {
                try {
                    action = new ActionData(layout.getJSONObject("onAction"));
                } catch (JSONException ignored) {
                    // A malformed onAction keeps the default action
                }
            }

            // Clears any previous contents before children are appended.
            this.layouts.clear();
            if (layouts != null) {
                for (int i = 0; i < layouts.length(); i++) {
                    // Recursive parse; an entry that is not a JSON object makes getJSONObject
                    // throw into the catch.
                    Layout innerLayout = new Layout(layouts.getJSONObject(i));
                    if (innerLayout.valid) {
                        this.layouts.add(innerLayout);
                    } else {
                        // One invalid child invalidates the whole node and stops parsing; children
                        // already added stay in the list, and the later settings keep their
                        // defaults.
                        valid = false;
                        return;
                    }
                }
            }

            // Different layout specific parameters
            if (layout.has("videoSettings"))
                videoSettings = new PlayerSettings(layout.getJSONObject("videoSettings"));

            // Without a styles key, the default Styles is marked valid by hand, because its
            // no-argument constructor leaves valid false and the check below would otherwise
            // reject every unstyled layout.
            if (layout.has("styles"))
                styles = new Styles(layout.getJSONObject("styles"));
            else
                styles.valid = true;
            if (!styles.valid) {
                valid = false;
                return;
            }

            if (layout.has("carouselSettings"))
                carouselSettings = new FlipperConfig(layout.getJSONObject("carouselSettings"));

            if (layout.has("gridSettings"))
                gridSettings = new GridSettings(layout.getJSONObject("gridSettings"));

            if (layout.has("floaterSettings"))
                floaterSettings = new FloaterSettings(layout.getJSONObject("floaterSettings"));

            if (layout.has("rewardSettings"))
                rewardSettings = new RevealLayer(layout.getJSONObject("rewardSettings"));

            if (layout.has("webViewSettings"))
                webViewSettings = new UrlConfig(layout.getJSONObject("webViewSettings"));

            if (layout.has("distribution"))
                distribution = layout.optString("distribution");

            // Checking isNull as well means an explicit JSON null keeps the default settings
            // object instead of making getJSONObject throw.
            if (layout.has("lottieSettings") && !layout.isNull("lottieSettings"))
                lottie = new LottieSettings(layout.getJSONObject("lottieSettings"));

            if (layout.has("timerSettings") && !layout.isNull("timerSettings"))
                timerSettings = new TimerSettings(layout.getJSONObject("timerSettings"));

            // A missing key falls back to false.
            preloadWebview = layout.optBoolean("preloadWebview", false);

            valid = true;

        } catch (Exception e) {
            valid = false;
            DebugHelper.logException(e);
        }
    }
}
