/*
 * Turns a feature-flag record into a Campaign of type FEATURE_FLAG and back into a reduced JSON
 * form. The constructor runs Campaign's parsing first, then reads the flag fields. toJson writes
 * the flag fields under their read keys, with campaignId written as "featureFlagId".
 */
package so.plotline.insights.Models;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class FeatureFlag extends Campaign{
    public Boolean inTargetGroup = false;
    public String key = "";
    public String experimentType = "";
    public String variantId = "";
    public String payload = "";
    public Boolean isTestUser = false;

    /**
     * isTestUser and the inherited targeting fields are not written to this JSON.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("key", key);
            json.put("inTargetGroup", inTargetGroup);
            json.put("featureFlagId", campaignId);
            json.put("experimentType", experimentType);
            json.put("variantId", variantId);
            json.put("payload", payload);
        } catch (JSONException ignored) {}
        return json;
    }

    @NonNull
    @Override
    public String toString() {
        return toJson().toString();
    }

    public FeatureFlag(JSONObject parentJson) {
        super(parentJson);
        try {
            campaignType = "FEATURE_FLAG";
            // getString throws when "featureFlagId" is absent, which skips every later line. Such
            // a flag keeps inTargetGroup false and empty strings for experimentType, payload,
            // variantId and key.
            campaignId = parentJson.getString("featureFlagId");
            experimentType = parentJson.optString("experimentType","");
            inTargetGroup = parentJson.optBoolean("inTargetGroup",false);
            payload = parentJson.optString("payload","");
            variantId = parentJson.optString("variantId","");
            key = parentJson.optString("key","");
            // Required here: a missing "userFilters" throws after the flag fields are set, so only
            // isTestUser is left at its default.
            userFilters = UserFilter.parseUserFilters(parentJson.getJSONArray("userFilters"));
            isTestUser = parentJson.optBoolean("isTestUser",false);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }
}
