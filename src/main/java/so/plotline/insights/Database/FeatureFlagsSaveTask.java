/*
 * Turns a JSON array of feature flags into the locally active set, stores it, reports changes to
 * the server and then signals waiting listeners. doInBackground filters the parsed flags by
 * campaign id, user filters and eligibility. It writes the in-target-group flags to
 * FeatureFlagPrefs by key. It then compares each non-test-user flag with its FeatureFlagDao row,
 * found by campaign id, and inserts or updates rows as needed. The changed flags and a summary of
 * enabled keys and control-group campaign ids go to InsightsApi in one call. onPostExecute then
 * runs on the main thread, calls every registered loaded listener, clears them and marks flags as
 * loaded.
 */
package so.plotline.insights.Database;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Listeners.FeatureFlagsLoadedListener;
import so.plotline.insights.Models.FeatureFlag;
import so.plotline.insights.Network.InsightsApi;
import so.plotline.insights.Plotline;

public class FeatureFlagsSaveTask extends AsyncTask<Void, Void, Void> {

    public final Context mContext;
    public final JSONArray mFeatureFlagsData;

    public FeatureFlagsSaveTask(Context context, JSONArray featureFlagsData) {
        // Keeping the application context instead of the caller's means a short-lived Activity
        // passed in is not retained while the task runs.
        this.mContext = context.getApplicationContext();
        this.mFeatureFlagsData = featureFlagsData;
    }

    /**
     * Decides whether a stored row already matches an incoming flag. A null in any of the five
     * compared fields, on either side, returns false, so the caller treats the row as changed and
     * rewrites it. Otherwise the fields are checked in turn and the first mismatch returns false.
     */
    public Boolean isFlagEqual(FeatureFlagData featureFlagDataObj, FeatureFlag featureFlagObj){
        if (featureFlagDataObj.inTargetGroup == null || featureFlagDataObj.key == null || featureFlagDataObj.experimentType == null || featureFlagDataObj.variantId == null || featureFlagDataObj.payload == null) {
            return false;
        } else if (featureFlagObj.inTargetGroup == null || featureFlagObj.key == null || featureFlagObj.experimentType == null || featureFlagObj.variantId == null || featureFlagObj.payload == null) {
            return false;
        } else if (featureFlagDataObj.inTargetGroup != featureFlagObj.inTargetGroup) {
            return false;
        } else if (!featureFlagDataObj.key.equals(featureFlagObj.key)) {
            return false;
        } else if (!featureFlagDataObj.experimentType.equals(featureFlagObj.experimentType)) {
            return false;
        } else if (!featureFlagDataObj.variantId.equals(featureFlagObj.variantId)) {
            return false;
        } else if (!featureFlagDataObj.payload.equals(featureFlagObj.payload)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // This runs even when doInBackground hit an error, because that method catches its own
        // exceptions, so listeners hear that flags are loaded either way.
        try {
            for (final FeatureFlagsLoadedListener listener : Plotline.getInstance().getFeatureFlagsLoadedListeners()) {
                // Each listener is wrapped separately so that one throwing does not stop the rest
                // from being called.
                try {
                    listener.onLoaded();
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }
            // Clearing after the loop means each registered listener fires once per task, and the
            // loaded state is set only after all of them ran.
            Plotline.getInstance().clearFeatureFlagsLoadedListeners();
            Plotline.getInstance().setIsFeatureFlagsLoaded(true);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public Void doInBackground(Void... voids) {
        try {
            List<FeatureFlag> featureFlags = new ArrayList<>();
            // Holds only in-target-group flags by key, so the first enabled flag for a key wins
            // and later entries with that key are dropped. Control-group flags are not recorded
            // here, so they never block a later flag with the same key.
            Map<String, FeatureFlag> enabledFlags = new HashMap<>();
            for (int i = 0; i < mFeatureFlagsData.length(); i++) {
                // A malformed entry is logged and skipped without aborting the rest of the array.
                try{
                    FeatureFlag featureFlag = new FeatureFlag(mFeatureFlagsData.getJSONObject(i));
                    // Entries with a null or empty campaign id, null user filters, an
                    // already-enabled key or failed eligibility are dropped.
                    if (featureFlag.campaignId != null && featureFlag.userFilters != null && !featureFlag.campaignId.equals("") && !enabledFlags.containsKey(featureFlag.key) && CampaignEligibilityTask.isEligible(featureFlag.userFilters)) {
                        // Both branches keep the flag; only an enabled flag claims its key.
                        if (!featureFlag.inTargetGroup) {
                            featureFlags.add(featureFlag);
                        } else {
                            featureFlags.add(featureFlag);
                            enabledFlags.put(featureFlag.key, featureFlag);
                        }
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }
            JSONObject enabledFlagsObject = new JSONObject();
            JSONArray disabledFlags = new JSONArray();
            JSONArray updatedFlags = new JSONArray();
            Map<String, String> mapData = new HashMap<>();
            for (FeatureFlag flag: featureFlags) {
                if (flag.inTargetGroup) {
                    // Enabled flags are stored as their string form under their key, while control
                    // flags add only their campaign id to a separate list.
                    enabledFlagsObject.put(flag.key, flag.toString());
                    mapData.put(flag.key, flag.toString());
                } else {
                    disabledFlags.put(flag.campaignId);
                }
            }
            FeatureFlagPrefs.saveFlags(mContext, mapData);
            // This is added after the prefs were saved, so the control list goes only to the
            // server payload and never into the prefs.
            enabledFlagsObject.put("plotlineControlFlags", disabledFlags);

            FeatureFlagDao featureFlagDao = Plotline.getInstance().getDb().getFeatureFlagDao();
            for (FeatureFlag flag: featureFlags) {
                // Test-user flags are neither stored in the DAO nor reported as updated, though
                // they still appear in the prefs and the summary above.
                if (!flag.isTestUser) {
                    FeatureFlagData localFeatureFlagObj = featureFlagDao.find(flag.campaignId);

                    // A flag seen for the first time is inserted and reported as updated.
                    if(localFeatureFlagObj == null) {
                        updatedFlags.put(flag.toJson());

                        FeatureFlagData featureFlagDataObj = new FeatureFlagData();
                        featureFlagDataObj.flagId = flag.campaignId;
                        featureFlagDataObj.inTargetGroup = flag.inTargetGroup;
                        featureFlagDataObj.key = flag.key;
                        featureFlagDataObj.variantId = flag.variantId;
                        featureFlagDataObj.experimentType = flag.experimentType;
                        featureFlagDataObj.payload = flag.payload;
                        featureFlagDao.insert(featureFlagDataObj);
                    } else {
                        // An existing row is rewritten and reported only when isFlagEqual finds a
                        // difference, so a sync with no changes sends an empty updatedFlags array.
                        Boolean areFlagsEqual = isFlagEqual(localFeatureFlagObj, flag);
                        if (!areFlagsEqual) {
                            updatedFlags.put(flag.toJson());
                            featureFlagDao.update(flag.campaignId, flag.key, flag.inTargetGroup, flag.experimentType, flag.variantId, flag.payload);
                        }
                    }
                }
            }
            // Called even when nothing changed; the summary object still carries the current
            // enabled keys and control campaign ids.
            InsightsApi.sendFeatureFlagsUpdate(updatedFlags, enabledFlagsObject);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }
}
