package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * Reward settings (rewardSettings) of a REWARD node: the reward image that must load before the
 * revealed layout replaces the hidden one, and whether that has happened.
 */
public class RevealLayer {
    public boolean revealed = false;
    public String imageUrl = "";

    public RevealLayer() {}

    public RevealLayer(JSONObject json) {
        revealed = json.optBoolean("revealed", false);
        imageUrl = json.optString("imageUrl", "");
    }
}
