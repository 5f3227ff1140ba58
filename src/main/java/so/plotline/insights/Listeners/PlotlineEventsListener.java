package so.plotline.insights.Listeners;

import org.json.JSONObject;

/**
 * Host-app callback that receives every event the SDK tracks, on the main thread.
 */
public interface PlotlineEventsListener {
    void onEvent(String eventName, JSONObject properties);
}
