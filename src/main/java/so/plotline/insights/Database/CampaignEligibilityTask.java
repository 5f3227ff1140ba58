package so.plotline.insights.Database;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.UserFilter;
import so.plotline.insights.Identify;
import so.plotline.insights.Plotline;

/**
 * Splits campaigns into those whose user filters the user meets and the others, reading the
 * stored attribute values in the background; the callback gets both lists on the main thread.
 */
public class CampaignEligibilityTask extends AsyncTask<Void, Void, Void> {
    public final List<Campaign> campaigns;
    public final EligibilityCallback callback;
    public final List<Campaign> eligibleCampaigns = new ArrayList<>();
    public final List<Campaign> ineligibleCampaigns = new ArrayList<>();

    public CampaignEligibilityTask(List<Campaign> campaigns, EligibilityCallback callback) {
        this.campaigns = campaigns;
        this.callback = callback;
    }

    /**
     * True when the user meets every filter; no filters at all means everyone. The values are read
     * from table attributes on the calling thread, which must not be the main thread. A read that
     * fails counts as not eligible.
     */
    public static boolean isEligible(List<UserFilter> userFilters) {
        if (userFilters == null || userFilters.isEmpty()) {
            return true;
        }
        try {
            List<String> keys = new ArrayList<>();
            for (UserFilter userFilter : userFilters) {
                keys.add(userFilter.key);
            }
            Map<String, String> values = new HashMap<>();
            Identify.awaitWrites();
            for (AttributeEntry entry : Plotline.getInstance().getDb().getAttributeDao().getByKeys(keys)) {
                values.put(entry.key, entry.value);
            }
            for (UserFilter userFilter : userFilters) {
                if (!userFilter.matches(values.get(userFilter.key))) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            DebugHelper.logException(e);
            return false;
        }
    }

    @Override
    public Void doInBackground(Void... voids) {
        for (Campaign campaign : campaigns) {
            if (isEligible(campaign.userFilters)) {
                eligibleCampaigns.add(campaign);
            } else {
                ineligibleCampaigns.add(campaign);
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (callback != null) {
            callback.onEligibilityChecked(eligibleCampaigns, ineligibleCampaigns);
        }
    }
}
