/*
 * Indexes the config's studies by id and by trigger event, so an event name leads to the ids of
 * the studies it can start. load adds to whatever is already there without clearing it, so
 * replacing a config means calling clear before load, or studies from the old config stay.
 */
package so.plotline.insights.Models;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;

import so.plotline.insights.Helpers.DebugHelper;

/**
 * The studies of the config, by id, and an index from trigger event to study ids.
 */
public class StudyStore {
    public Map<String, StudyCampaign> studies;
    public Map<String, Set<String>> eventStudyIds;

    public StudyStore() {
        this.studies = new ConcurrentHashMap<>();
        this.eventStudyIds = new ConcurrentHashMap<>();
    }

    public void clear() {
        this.studies.clear();
        this.eventStudyIds.clear();
    }

    /**
     * Studies without an id are skipped.
     */
    public void load(JSONArray studies) {
        for (int i = 0; i < studies.length(); i++) {
            try {
                StudyCampaign study = new StudyCampaign(studies.getJSONObject(i));
                if (study.campaignId.isEmpty()) {
                    continue;
                }
                // A duplicate id replaces the earlier study here, while the event index keeps the
                // id under the trigger events of both.
                this.studies.put(study.campaignId, study);
                for (String e : study.triggerEvents) {
                    // Each event gets its own set on first use; a study listing the same event
                    // twice is stored once, as sets hold no duplicates.
                    if (!this.eventStudyIds.containsKey(e)) {
                        this.eventStudyIds.put(e, new HashSet<String>());
                    }
                    this.eventStudyIds.get(e).add(study.campaignId);
                }
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
    }
}
