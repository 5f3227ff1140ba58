package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * Lottie node settings (lottieSettings). loop stays null unless given; speed 1 is normal speed.
 */
public class LottieSettings {
    public boolean useAssetFonts = false;
    public Boolean loop = null;
    public float speed = 1f;

    public LottieSettings() {}

    public LottieSettings(JSONObject json) {
        useAssetFonts = json.optBoolean("useAssetFonts", false);
        if (json.has("loop") && !json.isNull("loop"))
            loop = json.optBoolean("loop");
        speed = (float) json.optDouble("speed", 1);
    }
}
