/*
 * Loads the stored widget campaigns for one client element id, picks the first one that can be
 * shown, and hands it, or null, to a listener on the main thread. The constructor initializes the
 * database before the task runs. doInBackground reads the element's WidgetDao row, parses its JSON
 * array and walks the campaigns in stored order, skipping invalid, expired and ineligible ones.
 * Along the way it makes tracking calls, recorded in two static sets that outlive a single task,
 * so each campaign id is reported at most once across tasks. onPostExecute forwards the result.
 */
package so.plotline.insights.Database;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.JsonUtils;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.WidgetCampaign;
import so.plotline.insights.Network.InsightsApi;
import so.plotline.insights.Plotline;

public class WidgetLoadTask extends AsyncTask<Void, Void, WidgetCampaign> {
    public final String elementId;
    public final WidgetLoadedListener widgetDataListener;
    public WidgetLoadTask(Context context, String clientElementId, WidgetLoadedListener widgetDataListener) {
        this.elementId = clientElementId;
        this.widgetDataListener = widgetDataListener;
        // The database is set up here on the caller's thread because doInBackground reads the
        // widget DAO straight from Plotline's db.
        Plotline.getInstance().initializeDb(context);
    }
    /**
     * Campaign ids whose control-group exposure has already been sent; shared by all instances.
     */
    public static final HashSet<String> sentWidgetIds = new HashSet<String>();

    public interface WidgetLoadedListener {
        public void onWidgetLoaded(WidgetCampaign widgetCampaign);
    }

    /**
     * Campaign ids for which the target-group-assigned event has already been tracked; shared by
     * all instances.
     */
    public static final HashSet<String> targetGroupAssignedIds = new HashSet<String>();

    @Override
    public WidgetCampaign doInBackground(Void... voids) {
        try {
            WidgetDao widgetDao = Plotline.getInstance().getDb().getWidgetDao();
            WidgetData data = widgetDao.getByElementId(elementId);
            // When no row is stored for this element, the listener receives null.
            if (data == null) {
                return null;
            } else {
                JSONArray widgetsDataArr = new JSONArray(data.widgetsJson);
                for (int j = 0; j < widgetsDataArr.length(); j++) {
                    WidgetCampaign widgetCampaign = new WidgetCampaign(widgetsDataArr.getJSONObject(j));
                    // This is the same validity rule WidgetsSaveTask applies when saving: a valid
                    // widget step, stories, or control-group membership.
                    if (((widgetCampaign.widgetStep != null && widgetCampaign.widgetStep.valid) || (widgetCampaign.content.hasStories || !widgetCampaign.inTargetGroup))) {
                        // The row's timestamp is when the whole element was last saved, so each
                        // campaign's ttl counts from the last sync. Saved at 1,000,000 ms with a
                        // ttl of 60,000, a read at 1,070,000 gives 70,000 > 60,000 and the
                        // campaign is skipped.
                        if (System.currentTimeMillis() - data.timestamp > widgetCampaign.ttl) {
                            DebugHelper.log("Widget Data Expired; Not used");
                        } else {
                            DebugHelper.log("Loaded Widget Data Successfully, " + widgetCampaign.campaignId);
                            if (CampaignEligibilityTask.isEligible(widgetCampaign.userFilters)) {
                                // Fires only for DEFAULT widgets in the target group, and only the
                                // first time this campaign id is seen.
                                if (widgetCampaign.inTargetGroup && Objects.equals(widgetCampaign.widgetType, "DEFAULT") && !targetGroupAssignedIds.contains(widgetCampaign.campaignId)) {
                                    JsonUtils.trackEvent("Plotline Target Group Assigned", new JSONObject().put("widgetId", widgetCampaign.campaignId), widgetCampaign.labels);
                                    targetGroupAssignedIds.add(widgetCampaign.campaignId);
                                }

                                // Stories are filtered in place by their own eligibility. A story
                                // campaign is returned whenever any story survives, whatever its
                                // inTargetGroup value; otherwise the loop moves on.
                                if (widgetCampaign.content.hasStories) {
                                    List<Story> validStories = new ArrayList<>();
                                    for (Story story: widgetCampaign.content.stories) {
                                        if (CampaignEligibilityTask.isEligible(story.userFilters)) {
                                            validStories.add(story);
                                        }
                                    }
                                    widgetCampaign.content.stories.clear();
                                    widgetCampaign.content.stories.addAll(validStories);
                                    if (widgetCampaign.content.stories.size() == 0) {
                                        continue;
                                    } else {
                                        return widgetCampaign;
                                    }
                                } else {
                                    // A target-group campaign without stories is returned at once.
                                    // A control-group one is reported once and the loop goes on,
                                    // so a later campaign can still be shown.
                                    if (widgetCampaign.inTargetGroup) {
                                        return widgetCampaign;
                                    } else {
                                        if (!sentWidgetIds.contains(widgetCampaign.campaignId)) {
                                            InsightsApi.trackControlGroup(widgetCampaign.campaignId);
                                            sentWidgetIds.add(widgetCampaign.campaignId);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Reached when no campaign qualified, including when only control-group ones were
                // found.
                return null;
            }
        } catch (Exception e) {
            // Any parse or database error also ends in null.
            DebugHelper.logException(e);
        }
        return null;
    }

    @Override
    public void onPostExecute(WidgetCampaign widgetCampaign) {
        super.onPostExecute(widgetCampaign);
        // The listener is called with null too, so it must handle the case where there is no
        // widget.
        if (widgetDataListener != null) {
            widgetDataListener.onWidgetLoaded(widgetCampaign);
        }
    }
}
