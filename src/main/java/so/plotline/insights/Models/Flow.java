/*
 * Builds a flow campaign from server JSON on top of what the Campaign constructor reads, marking
 * it as type FLOW and taking its id from flowId. Required keys are read with getters that throw,
 * so the first missing one ends parsing in the catch, and fields read after it keep their defaults
 * or earlier values; FlowManager.loadFlows filters out flows left with null required fields.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.JsonUtils;

public class Flow extends Campaign{
    public String flowType;
    public String clientElementId;
    /**
     * Stays empty unless the JSON provides clientFragmentId.
     */
    public String clientFragmentId = "";
    public String journeyId;
    public Boolean shouldSendOnlyTrue = false;
    public ClientElementSelector clientElementSelector;
    public Boolean repeatTrigger = false;
    public JSONArray marginFilter;

    public Flow(JSONObject json) {
        super(json);
        try {
            campaignType = "FLOW";
            triggerEvents = JsonUtils.toStringList(json.getJSONArray("triggerEvents"));
            campaignId = json.getString("flowId");
            flowType = json.getString("flowType");
            clientElementId = json.getString("clientElementId");
            // The literal string "null" is treated as no element id and stored as empty, so later
            // checks only need isEmpty.
            if (clientElementId.equals("null")) {
                clientElementId = "";
            }
            if (json.has("clientFragmentId")) {
                clientFragmentId = json.getString("clientFragmentId");
            }
            if (json.has("journeyId")) {
                journeyId = json.getString("journeyId");
            }
            if (json.has("shouldSendOnlyTrue")) {
                shouldSendOnlyTrue = json.getBoolean("shouldSendOnlyTrue");
            }
            // An absent repeatTrigger reads as false.
            repeatTrigger = json.optBoolean("repeatTrigger", false);

            userFilters = UserFilter.parseUserFilters(json.getJSONArray("userFilters"));
            if(json.has("marginFilter")) {
                marginFilter = json.getJSONArray("marginFilter");
            }
            if(json.has("clientElementSelector")) {
                this.clientElementSelector = new ClientElementSelector(json.getJSONObject("clientElementSelector"));
            }
        } catch (JSONException e) {
            DebugHelper.logException(e);
            DebugHelper.log("Error parsing Flow JSON: " + e.getMessage());
        }
    }
}
