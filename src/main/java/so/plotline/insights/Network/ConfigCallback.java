package so.plotline.insights.Network;

import org.json.JSONObject;

/**
 * Receives the JSON object the backend answered with: the init config, the triggered campaign or
 * the page-capture upload result.
 */
public interface ConfigCallback {
    void onConfigReceived(JSONObject data);
}
