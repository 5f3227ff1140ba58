package so.plotline.insights.Activities;

import org.json.JSONObject;

/**
 * Host-app callback receiving the customData of a clicked Plotline notification.
 */
public interface PlotlineNotificationListener {
    void onNotificationClickedPayloadReceived(JSONObject customData);
}
