package so.plotline.insights.Models;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;

import so.plotline.insights.Helpers.DebugHelper;

/**
 * The journeys of the config, by id, and an index from trigger event to the ids of the journeys
 * the user has not entered yet.
 */
public class JourneyStore {
    public Map<String, JourneyCampaign> journeys;
    public Map<String, Set<String>> eventJourneyIds;

    public JourneyStore() {
        this.journeys = new ConcurrentHashMap<>();
        this.eventJourneyIds = new ConcurrentHashMap<>();
    }

    public void clear() {
        this.journeys.clear();
        this.eventJourneyIds.clear();
    }

    /**
     * Journeys without an id are skipped.
     */
    public void load(JSONArray journeys) {
        for (int i = 0; i < journeys.length(); i++) {
            try {
                JourneyCampaign journey = new JourneyCampaign(journeys.getJSONObject(i));
                if (journey.campaignId.isEmpty()) {
                    continue;
                }
                this.journeys.put(journey.campaignId, journey);
                for (String e : journey.triggerEvents) {
                    if (!this.eventJourneyIds.containsKey(e)) {
                        this.eventJourneyIds.put(e, new HashSet<String>());
                    }
                    this.eventJourneyIds.get(e).add(journey.campaignId);
                }
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
    }

    /**
     * Once the server has put the user in a journey, its trigger events no longer ask for it. The
     * journey itself stays, so its labels can still be read.
     */
    public void enterJourney(String journeyId) {
        for (Set<String> journeyIds : this.eventJourneyIds.values()) {
            journeyIds.remove(journeyId);
        }
    }
}
