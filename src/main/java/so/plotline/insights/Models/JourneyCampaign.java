package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

/**
 * Journey campaign from the config's journeys; campaignId comes from "journeyId". Its flows are
 * not in the config: the server hands them out one by one as nextFlow.
 */
public class JourneyCampaign extends Campaign {

    public JourneyCampaign(JSONObject json) {
        super(json);
        campaignType = "JOURNEY";
        try {
            campaignId = json.getString("journeyId");
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }
}
