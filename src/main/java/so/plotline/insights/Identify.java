package so.plotline.insights;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.AttributeEntry;
import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.JsonUtils;
import so.plotline.insights.Models.DeviceInfo;
import so.plotline.insights.Network.InsightsApi;

/**
 * Records user attributes. Every value is kept in table attributes, where user filters, campaign
 * requests and {{liquid}} texts read it back. Only some are sent with sendAttributes: attributes
 * the config does not know yet (while registration is on), realtime attributes, and those the
 * metric type uploads (ALL, or SELECTED with storedAttributes). The device and app details go
 * with every call; values given by the app replace them. Before init the attributes are only
 * buffered, and SdkInitTask replays them.
 */
public class Identify {
    // Attribute writes run one after another, in call order; readers wait for the last one
    // (awaitWrites), so a filter or request made right after identify sees its values.
    public static final ExecutorService writes = Executors.newSingleThreadExecutor();
    public static volatile Future<?> lastWrite;

    public static void identify(JSONObject attributes) {
        Plotline plotline = Plotline.getInstance();
        final UserDatabase db = plotline.getDb();
        if (!plotline.getInitialized() || db == null) {
            plotline.addPreInitAttributes(attributes);
            return;
        }
        try {
            DeviceInfo device = plotline.getDefaultAttributes();
            JSONObject values = new JSONObject()
                    .put("appVersion", device.getAppVersion())
                    .put("appVersionCode", device.getAppVersionCode())
                    .put("androidVersion", device.getAndroidVersion())
                    .put("sdkVersion", device.getSdkVersion())
                    .put("deviceModel", device.getDeviceModel())
                    .put("deviceManufacturer", device.getDeviceManufacturer())
                    .put("platform", device.getPlatform());
            JsonUtils.mergeJson(values, attributes);

            final List<AttributeEntry> entries = new ArrayList<>();
            JSONArray sentAttributes = new JSONArray();
            Iterator<String> keys = values.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = values.get(key);
                if (value == JSONObject.NULL) {
                    continue;
                }
                AttributeEntry entry = new AttributeEntry();
                entry.key = key;
                entry.value = String.valueOf(value);
                entries.add(entry);
                if (shouldSend(plotline, key)) {
                    sentAttributes.put(new JSONObject().put("key", key).put("value", value));
                }
            }

            // Room refuses the main thread, and watchers of the table are told after the write.
            lastWrite = writes.submit(() -> {
                try {
                    db.getAttributeDao().insertAll(entries);
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            });

            if (sentAttributes.length() > 0) {
                InsightsApi.sendAttributes(sentAttributes);
            }
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Called off the main thread before attributes are read.
     */
    public static void awaitWrites() {
        Future<?> write = lastWrite;
        if (write == null) {
            return;
        }
        try {
            write.get();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static boolean shouldSend(Plotline plotline, String key) {
        String metricEventsType = plotline.getMetricEventsType();
        return (plotline.shouldRegisterAttributesEvents() && !plotline.getAttributes().contains(key))
                || plotline.getRealtimeAttributes().contains(key)
                || metricEventsType.equals("ALL")
                || (metricEventsType.equals("SELECTED") && plotline.getStoredAttributes().contains(key));
    }
}
