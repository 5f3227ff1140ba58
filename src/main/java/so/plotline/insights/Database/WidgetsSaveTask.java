/*
 * Groups a synced JSON array of widget campaigns by client element id and writes one WidgetData
 * row per element to the database. doInBackground rebuilds Plotline's preloaded heights from this
 * sync and posts the grouped rows to the main thread for Plotline and its widgets data listener.
 * It then replaces the widget table with either those rows or, in append mode, a merge of stored
 * and synced rows. The posted list holds only this sync's elements, even in append mode. If reload
 * was requested, onPostExecute fires and clears the widgets-ready callbacks.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.WidgetCampaign;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineWidget;

public class WidgetsSaveTask extends AsyncTask<Void, Void, Void> {

    /**
     * Receives the grouped rows on the main thread through Plotline's registered listener, called
     * from the runnable posted in doInBackground.
     */
    public interface WidgetsDataListener {
        public void onWidgetsData(List<WidgetData> widgetsData);
    }
    public final JSONArray mWidgetsData;
    /**
     * When true, onPostExecute runs and then clears Plotline's widgets-ready callbacks.
     */
    public boolean shouldReloadWidgets = false;
    /**
     * When true, stored elements are merged with the synced ones instead of being replaced
     * outright.
     */
    public boolean shouldAppendWidgets = false;
    public WidgetsSaveTask(JSONArray widgetsData) {
        this.mWidgetsData = widgetsData;
    }

    public WidgetsSaveTask(JSONArray widgetsData, boolean shouldReloadWidgets) {
        this.mWidgetsData = widgetsData;
        this.shouldReloadWidgets = shouldReloadWidgets;
    }

    public WidgetsSaveTask(JSONArray widgetsData, boolean shouldReloadWidgets, boolean shouldAppendWidgets) {
        this.mWidgetsData = widgetsData;
        this.shouldReloadWidgets = shouldReloadWidgets;
        this.shouldAppendWidgets = shouldAppendWidgets;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // This runs whether or not the save succeeded, since doInBackground catches its own
        // exceptions.
        if (shouldReloadWidgets) {
            for (PlotlineWidget.LoadCallback loadCallback: Plotline.getInstance().getWidgetsReadyCallbacks()) {
                loadCallback.onLoaded();
            }
            Plotline.getInstance().clearWidgetReadyCallBacks();
        }
    }

    /**
     * A linear search that returns the first row whose element id matches, or null.
     * clientElementId must not be null because equals is called on it.
     */
    public WidgetData findWidgetByElementId(String clientElementId, List<WidgetData> widgetsDataList) {
        for (WidgetData widgetData: widgetsDataList) {
            if (clientElementId.equals(widgetData.clientElementId)) {
                return widgetData;
            }
        }
        return null;
    }

    @Override
    public Void doInBackground(Void... voids) {

        // Save widget data
        List<WidgetData> widgetsData = new ArrayList<>();

        Map<String, JSONArray> widgetsByElementId = new HashMap<>();
        try {
            // Heights are cleared before the loop so that only this sync's campaigns set them, in
            // append mode as well.
            Plotline.getInstance().getPreloadedHeights().clear();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        for (int i = 0; i < mWidgetsData.length(); i++) {
            try {
                WidgetCampaign widgetCampaign = new WidgetCampaign(mWidgetsData.getJSONObject(i));
                // A campaign that is in the target group with no valid step and no stories is left
                // out of storage entirely.
                if (((widgetCampaign.widgetStep != null && widgetCampaign.widgetStep.valid) || (widgetCampaign.content.hasStories || !widgetCampaign.inTargetGroup))) {
                    // Each element id gets one array that collects its campaigns' raw JSON in
                    // input order.
                    if (!widgetsByElementId.containsKey(widgetCampaign.clientElementId)) {
                        widgetsByElementId.put(widgetCampaign.clientElementId, new JSONArray());
                    }
                    if (widgetCampaign.preloadHeight > 0) {
                        // The first eligible campaign with a positive height claims the element,
                        // and later ones for the same element are ignored. Eligibility affects
                        // only the height, not whether the campaign is stored.
                        if (!Plotline.getInstance().getPreloadedHeights().containsKey(widgetCampaign.clientElementId) && CampaignEligibilityTask.isEligible(widgetCampaign.userFilters)) {
                            Plotline.getInstance().getPreloadedHeights().put(widgetCampaign.clientElementId,  widgetCampaign.preloadHeight);
                        }
                    }

                    JSONArray widgetsArr = widgetsByElementId.get(widgetCampaign.clientElementId);
                    // The original JSON object is stored as is, not rebuilt from the
                    // WidgetCampaign.
                    widgetsArr.put(mWidgetsData.getJSONObject(i));
                }

            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
        try {
            for (String key : widgetsByElementId.keySet()) {
                WidgetData widgetData = new WidgetData();

                widgetData.clientElementId = key;
                widgetData.widgetsJson = widgetsByElementId.get(key).toString();
                // Every row of this sync gets the same save time, which WidgetLoadTask later
                // compares against each campaign's ttl.
                widgetData.timestamp = System.currentTimeMillis();
                widgetsData.add(widgetData);
            }

            // Captured before the append merge reassigns widgetsData, so the main thread sees only
            // this sync's rows.
            final List<WidgetData> widgetsDataF = widgetsData;
            Handler mainHandler = new Handler(Looper.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        Plotline.getInstance().setWidgetsData(widgetsDataF);
                        if (Plotline.getInstance().getWidgetsDataListener() != null) {
                            Plotline.getInstance().getWidgetsDataListener().onWidgetsData(widgetsDataF);
                        }
                    } catch (Exception e) {
                    }
                }
            };
            mainHandler.post(myRunnable);
            WidgetDao widgetDao = Plotline.getInstance().getDb().getWidgetDao();
            if (shouldAppendWidgets) {
                // Stored elements absent from this sync are kept, and an element that appears only
                // in this sync is added.
                List<WidgetData> oldWidgetsData = widgetDao.getAll();
                // Stored rows are edited in place, and oldWidgetsData then becomes the list
                // written back.
                for (WidgetData widgetData: oldWidgetsData) {
                    WidgetData newWidgetData = findWidgetByElementId(widgetData.clientElementId, widgetsData);
                    if (newWidgetData != null) {
                        // widgetData: stored in the DB
                        // newWidgetData: freshly synced; its widgets replace stored ones with the same widgetId
                        widgetData.timestamp = newWidgetData.timestamp;
                        JSONArray syncedWidgetsJson = new JSONArray(newWidgetData.widgetsJson);
                        JSONArray storedWidgetsJson = new JSONArray(widgetData.widgetsJson);
                        JSONArray mergedWidgetsJson = new JSONArray();
                        Map<String, JSONObject> elementWidgetsMap = new HashMap<>();
                        for (int i = 0; i < storedWidgetsJson.length(); i++) {
                            JSONObject widgetObj = storedWidgetsJson.getJSONObject(i);
                            elementWidgetsMap.put(widgetObj.optString("widgetId"), widgetObj);
                        }
                        for (int i = 0; i < syncedWidgetsJson.length(); i++) {
                            JSONObject widgetObj = syncedWidgetsJson.getJSONObject(i);
                            // New ids are appended to the stored array, so the final pass, which
                            // walks that array, emits them after the stored widgets.
                            if (!elementWidgetsMap.containsKey(widgetObj.optString("widgetId"))) {
                                storedWidgetsJson.put(widgetObj);
                            }
                            elementWidgetsMap.put(widgetObj.optString("widgetId"), widgetObj);
                        }
                        // The output keeps the stored widgets' order and ids, each replaced by the
                        // synced version when ids match. Synced widgets with new ids follow. For
                        // example, stored A,B with synced B',C gives A,B',C.
                        for (int i = 0; i < storedWidgetsJson.length(); i++) {
                            JSONObject widgetObj = storedWidgetsJson.getJSONObject(i);
                            String widgetId = widgetObj.optString("widgetId");
                            if (elementWidgetsMap.containsKey(widgetId)) {
                                mergedWidgetsJson.put(elementWidgetsMap.get(widgetId));
                            }
                        }
                        widgetData.widgetsJson = mergedWidgetsJson.toString();
                    }
                }
                for (WidgetData newWidgetData: widgetsData) {
                    if (findWidgetByElementId(newWidgetData.clientElementId, oldWidgetsData) == null) {
                        oldWidgetsData.add(newWidgetData);
                    }
                }
                widgetsData = oldWidgetsData;
            }
            WidgetData[] widgetsDataArr = widgetsData.toArray(new WidgetData[widgetsData.size()]);

            // The table is wiped and rewritten in full. Without append mode, any element missing
            // from this sync is dropped from storage.
            widgetDao.deleteAll();
            DebugHelper.log("Inserting widgets into DB: " + widgetsData.size());
            widgetDao.insertAll(widgetsDataArr);
        } catch (Exception e) {
            // The delete comes after the merge, so an error during the merge leaves the stored
            // rows as they were and is only logged.
            DebugHelper.logException(e);
        }
        return null;
    }
}
