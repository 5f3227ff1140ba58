package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

/**
 * Study (survey) campaign from the config's studies; campaignId comes from "studyId". The
 * questions are not in the config: they come with the trigger reply.
 */
public class StudyCampaign extends Campaign {

    public StudyCampaign(JSONObject json) {
        super(json);
        campaignType = "STUDY";
        try {
            campaignId = json.getString("studyId");
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }
}
