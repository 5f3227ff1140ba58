/*
 * Does its reads on a background thread and keeps the results in its own fields, which
 * onPostExecute then hands over on the main thread. Identify.awaitWrites is called just before
 * user attributes are read, and only when there are keys to read. An exception stops the reads
 * where it happened, and the listener still gets whatever was gathered before it.
 */
package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import so.plotline.insights.Database.AttributeEntry;
import so.plotline.insights.Database.EventData;
import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Identify;
import so.plotline.insights.Plotline;

/**
 * Looks up the stored values of the named user attributes, and of the named properties of the
 * last occurrence of each event, and hands them to the listener on the main thread. Event values
 * come back as {eventName: {property: value}}; events never tracked are left out.
 */
public class AttributesTask extends AsyncTask<Void, Void, Void> {

    /**
     * Called on the main thread even when a read failed, so its lists and maps may be empty but
     * are not left unset by this task.
     */
    public interface AttributesListener {
        void onAttributesLoaded(List<AttributeEntry> userAttributes, Map<String, Object> eventAttributes);
    }

    public final List<String> userAttributeKeys;
    public final Map<String, Set<String>> eventAttributeKeys;
    public final AttributesListener listener;
    /**
     * Starts as an empty list so the listener still gets a list when no keys were asked for or the
     * read failed.
     */
    public List<AttributeEntry> userAttributes = new ArrayList<>();
    public final Map<String, Object> eventAttributes = new HashMap<>();

    public AttributesTask(List<String> userAttributeKeys, Map<String, Set<String>> eventAttributeKeys, AttributesListener listener) {
        this.userAttributeKeys = userAttributeKeys;
        this.eventAttributeKeys = eventAttributeKeys;
        this.listener = listener;
    }

    @Override
    public Void doInBackground(Void... voids) {
        try {
            UserDatabase db = Plotline.getInstance().getDb();
            if (userAttributeKeys != null && !userAttributeKeys.isEmpty()) {
                Identify.awaitWrites();
                userAttributes = db.getAttributeDao().getByKeys(userAttributeKeys);
            }
            if (eventAttributeKeys != null) {
                for (Map.Entry<String, Set<String>> entry : eventAttributeKeys.entrySet()) {
                    EventData event = db.getEventDao().find(entry.getKey());
                    // An event never tracked, or tracked without properties, gets no entry at all
                    // rather than an empty object.
                    if (event == null || event.properties == null) {
                        continue;
                    }
                    JSONObject properties = new JSONObject(event.properties);
                    JSONObject values = new JSONObject();
                    for (String property : entry.getValue()) {
                        // putOpt skips null, so a property the event lacks is left out; e.g.
                        // asking for amount and coupon of an event stored as {"amount":5} gives
                        // {"amount":5}.
                        values.putOpt(property, properties.opt(property));
                    }
                    eventAttributes.put(entry.getKey(), values);
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (listener != null) {
            listener.onAttributesLoaded(userAttributes, eventAttributes);
        }
    }
}
