package so.plotline.insights.Database;

import android.os.AsyncTask;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

/**
 * Records a tracked event: one stored_events row for the event itself, and for the event and
 * each name derived from it, one more count, the time and the latest properties in table events.
 */
public class TrackEvent extends AsyncTask<Void, Void, Void> {
    public final String eventName;
    public final Set<String> eventNames;
    public final JSONObject properties;

    public TrackEvent(String eventName, Set<String> eventNames, JSONObject properties) {
        this.eventName = eventName;
        this.eventNames = eventNames;
        this.properties = properties;
    }

    @Override
    public Void doInBackground(Void... voids) {
        try {
            final long now = System.currentTimeMillis();
            final String propertiesJson = properties != null ? properties.toString() : null;
            final UserDatabase db = Plotline.getInstance().getDb();
            final EventDao eventDao = db.getEventDao();
            // One transaction, so events tracked at the same time do not lose each other's counts.
            db.runInTransaction(() -> {
                for (String name : eventNames) {
                    EventData event = eventDao.find(name);
                    if (event == null) {
                        event = new EventData();
                        event.eventName = name;
                    }
                    event.count++;
                    try {
                        event.timestamps = new JSONArray(event.timestamps != null ? event.timestamps : "[]").put(now).toString();
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                    event.properties = propertiesJson;
                    eventDao.insertEvent(event);
                }
                StoredEvent storedEvent = new StoredEvent();
                storedEvent.eventName = eventName;
                storedEvent.eventProperties = propertiesJson;
                storedEvent.timestamp = now;
                eventDao.insertStoredEvent(storedEvent);
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }
}
