package so.plotline.insights.Network;

import org.json.JSONObject;

/**
 * Outcome of an events batch: the response when its status is "success", onError otherwise.
 */
public interface EventsCallback {
    void onResponse(JSONObject response);

    void onError();
}
