package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * One event waiting in the batch uploader: the {"eventName", "properties"} object that goes into
 * the eventsData array of sendEvents.
 */
public class MetricEvent {
    public final JSONObject eventJson;

    public MetricEvent(JSONObject eventJson) {
        this.eventJson = eventJson;
    }
}
