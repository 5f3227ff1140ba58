package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * Campaign loader settings (loaderSettings): whether a loader shows while the campaign loads.
 */
public class LoaderSettings {
    public boolean isEnabled = false;

    public LoaderSettings() {}

    public LoaderSettings(JSONObject json) {
        isEnabled = json.optBoolean("isEnabled", false);
    }
}
