package so.plotline.insights.Tasks;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.UserFilter;

/**
 * Derives composite events from a tracked event. Each definition of config compositeCodeEvents
 * names the tracked event ("codeEventName"), the composite event ("compositeEventName") and the
 * conditions its properties must meet ("filters", in the UserFilter form, keyed by property).
 */
public class CompositeEventMatcher {

    /**
     * The names of the composite events whose conditions all hold for the properties. A definition
     * that cannot be read is skipped.
     */
    public static List<String> getMatchingEvents(List<JSONObject> compositeEvents, JSONObject eventProperties) {
        List<String> matchingEvents = new ArrayList<>();
        for (JSONObject compositeEvent : compositeEvents) {
            try {
                String compositeEventName = compositeEvent.getString("compositeEventName");
                boolean matched = true;
                for (UserFilter filter : UserFilter.parseUserFilters(compositeEvent.getJSONArray("filters"))) {
                    Object value = eventProperties.opt(filter.key);
                    if (!filter.matches(value == null || value == JSONObject.NULL ? null : String.valueOf(value))) {
                        matched = false;
                        break;
                    }
                }
                if (matched) {
                    matchingEvents.add(compositeEventName);
                }
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
        return matchingEvents;
    }
}
