/*
 * Parses a widget campaign. Campaign's constructor reads the shared fields, then this one sets
 * type WIDGET, reads the widget fields and builds content for the widget type. "STORIES" fills
 * content from "content", and "DEFAULT" builds widgetStep from "widgetStep". Any other type leaves
 * content as an empty StoriesData and widgetStep null.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class WidgetCampaign extends Campaign {
    public FlowStep widgetStep;
    public boolean shouldRefreshWidget;
    public int refreshInterval;
    public StoriesData content = new StoriesData();
    public String widgetType = "DEFAULT";
    public Long ttl = 86400000L; // 24 hours
    public String clientElementId;

    /**
     * Defaults to true here, unlike FeatureFlag, so a widget without the key counts as in the
     * target group.
     */
    public Boolean inTargetGroup = true;

    public Double preloadHeight = 0.0;

    public String widgetLoaderUrl = "";


    public WidgetCampaign(JSONObject parentJson) {
        super(parentJson);
        try {
            campaignType = "WIDGET";
            if(parentJson.has("widgetId"))
            campaignId = parentJson.getString("widgetId");
            // Required: if "clientElementId" is missing, parsing stops here and every later field
            // keeps its default.
            clientElementId = parentJson.getString("clientElementId");
            // An absent "userFilters" becomes an empty list rather than the null Campaign would
            // leave.
            if(parentJson.has("userFilters"))
            userFilters = UserFilter.parseUserFilters(parentJson.getJSONArray("userFilters"));
            else
                userFilters = new ArrayList<>();

            if(parentJson.has("widgetType"))
                widgetType = parentJson.getString("widgetType");

            if(parentJson.has("ttl"))
                ttl = parentJson.getLong("ttl");

            preloadHeight = parentJson.optDouble("preloadHeight", 0.0);
            widgetLoaderUrl = parentJson.optString("widgetLoaderUrl");
            shouldRefreshWidget = parentJson.optBoolean("shouldRefreshWidget",false);
            // refreshInterval defaults to 1000 when absent, and it is read even when
            // shouldRefreshWidget is false.
            refreshInterval = parentJson.optInt("refreshInterval",1000);

            inTargetGroup = parentJson.optBoolean("inTargetGroup", true);

            switch (widgetType) {
                case "STORIES":
                    content = new StoriesData(parentJson.getJSONObject("content"));
                    break;
                case "DEFAULT":
                    widgetStep = new FlowStep(parentJson.getJSONObject("widgetStep"));
                    break;
            }

        }catch (JSONException jsonException){
            DebugHelper.logException(jsonException);
        }
    }
}
