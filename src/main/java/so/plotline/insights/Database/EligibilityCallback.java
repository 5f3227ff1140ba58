package so.plotline.insights.Database;

import java.util.List;

import so.plotline.insights.Models.Campaign;

/**
 * Result of CampaignEligibilityTask, delivered on the main thread: the campaigns whose user
 * filters the user meets, and the others, each in the order they were given.
 */
public interface EligibilityCallback {
    void onEligibilityChecked(List<Campaign> eligibleCampaigns, List<Campaign> ineligibleCampaigns);
}
