package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * Floating picture-in-picture settings (floaterSettings): whether the window can be dragged, and
 * an optional floater image of width x height dp in its top end corner.
 */
public class FloaterSettings {
    public boolean dragDisabled = false;
    public boolean showFloater = false;
    public String imageUrl = "";
    public float width = 0f;
    public float height = 0f;

    public FloaterSettings() {}

    public FloaterSettings(JSONObject json) {
        dragDisabled = json.optBoolean("dragDisabled", false);
        showFloater = json.optBoolean("showFloater", false);
        imageUrl = json.optString("imageUrl", "");
        width = (float) json.optDouble("width", 0);
        height = (float) json.optDouble("height", 0);
    }
}
