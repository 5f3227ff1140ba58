/*
 * Parses a campaign definition from JSON into public fields, each left at its default when its key
 * is absent. It also hands lists of campaigns to CampaignEligibilityTask through TaskRunner for
 * eligibility checks. FeatureFlag and WidgetCampaign extend this class, call this constructor
 * first, then overwrite their own type-specific fields.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.CampaignEligibilityTask;
import so.plotline.insights.Database.EligibilityCallback;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.JsonUtils;
import so.plotline.insights.Tasks.TaskRunner;

public class Campaign {
    public String campaignId = "";

    public List<String> triggerEvents = new ArrayList<>();
    /**
     * Unlike the list fields, this stays null when the JSON has no "userFilters" key.
     */
    public List<UserFilter> userFilters;
    public List<String> userAttributes = new ArrayList<>();
    public JSONObject eventAttributes = new JSONObject();
    public String campaignType = "";

    public JSONObject labels = null;

    public Boolean shouldIgnoreFreqCap = false;

    public LoaderSettings loaderSettings  = new LoaderSettings();

    public Set<String> dismissEvents = new HashSet<>();
    /**
     * The same default serves as the optString fallback in the constructor, so an absent key
     * leaves "FE".
     */
    public String triggerSource = "FE";

    public Campaign(JSONObject json) {
        // Keys are read in order, and any get call that throws ends parsing, so the fields after
        // it keep their defaults.
        try {
            if (json.has("triggerEvents"))
            triggerEvents = JsonUtils.toStringList(json.getJSONArray("triggerEvents"));
            if (json.has("userFilters"))
            userFilters = UserFilter.parseUserFilters(json.getJSONArray("userFilters"));
            if (json.has("userAttributes"))
            userAttributes = JsonUtils.toStringList(json.getJSONArray("userAttributes"));
            if (json.has("eventAttributes"))
            eventAttributes = json.getJSONObject("eventAttributes");
            shouldIgnoreFreqCap = json.optBoolean("shouldIgnoreFreqCap",false);
            if(json.has("loaderSettings"))
            loaderSettings = new LoaderSettings(json.getJSONObject("loaderSettings"));
            labels = json.optJSONObject("labels");

            triggerSource =  json.optString("triggerSource","FE");

            // Read with getJSONArray, so a missing or non-array "dismissEvents" throws. Because
            // this is the last step, every field above is already set, and the only effect is a
            // log entry.
            JSONArray dismissEventList = json.getJSONArray("dismissEvents");
            for(int i=0;i<dismissEventList.length();i++){
                this.dismissEvents.add(dismissEventList.getString(i));
            }

        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Results arrive only through callback; this method just passes the list and callback to
     * TaskRunner and returns nothing.
     */
    public static void checkEligibility(List<Campaign> campaigns, EligibilityCallback callback){
        TaskRunner.execute(new CampaignEligibilityTask(campaigns, callback));
    }
}
