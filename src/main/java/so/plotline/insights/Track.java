/*
 * Routes each tracked event through the Plotline singleton and its flow, study and journey stores.
 * trackEvent cleans the properties and widens the single name into a set with any matching
 * composite events. It then shows flows, uploads metrics, records the event locally and gathers
 * the campaigns triggered by any name in the set. The list passes through evaluateCampaigns,
 * triggerCampaigns and the asynchronous eligibility check to showCampaigns. That method asks the
 * server which campaign to show and acts on the returned campaignType. findActivity and
 * getDisplayActivity supply the foreground Activity that a study dialog is shown on.
 */
package so.plotline.insights;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.TrackEvent;
import so.plotline.insights.Database.WidgetsSaveTask;
import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.JsonUtils;
import so.plotline.insights.Helpers.MapBuilder;
import so.plotline.insights.Helpers.ResourceLoader;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Models.JourneyCampaign;
import so.plotline.insights.Models.MetricEvent;
import so.plotline.insights.Models.StudyCampaign;
import so.plotline.insights.Models.SurveyQuestion;
import so.plotline.insights.Modal.StudyDialog;
import so.plotline.insights.Network.EventsCallback;
import so.plotline.insights.Network.InsightsApi;
import so.plotline.insights.Tasks.CompositeEventMatcher;
import so.plotline.insights.Tasks.DelayedTask;
import so.plotline.insights.Tasks.EventsBatchUploader;
import so.plotline.insights.Tasks.TaskRunner;

public class Track {

    public static void trackEvent(String eventName, JSONObject eventProperties, Context context) {
        // Properties are sanitized first, so the pre-init queue below also stores the cleaned
        // object.
        eventProperties = JsonUtils.sanitizeProperties(eventProperties);
        // Before initialization the event is only queued through addPreInitEvent; nothing is
        // registered, uploaded or triggered for it here.
        if (!Plotline.getInstance().getInitialized()) {
            Plotline.getInstance().addPreInitEvent(eventName, eventProperties);
            return;
        }
        // The set starts with the raw name and later gains composite-event names; being a HashSet,
        // a composite name equal to the raw name collapses into one entry.
        Set<String> eventNames = new HashSet<>();
        eventNames.add(eventName);

        // register unknown events together with their property keys
        if (Plotline.getInstance().shouldRegisterAttributesEvents() && !Plotline.getInstance().getEvents().contains(eventName)) {
            // Registration sends the property keys as the event's attributes; with null properties
            // an empty list is sent.
            List<String> chartAttributes = new ArrayList<>();
            if (eventProperties != null) {
                Iterator<String> keys = eventProperties.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    chartAttributes.add(key);
                }
            }
            InsightsApi.sendEventRegistration(eventName, chartAttributes, null, null);
        }

        // add composite events to eventNames
        if (eventProperties != null && Plotline.getInstance().getCompositeCodeEventsMap().size() > 0) {
            // The composite map is keyed by the base event name, and matching is only attempted
            // when properties exist, since composite conditions are evaluated against them.
            List<JSONObject> compositeCodeEvents = Plotline.getInstance().getCompositeCodeEventsMap().get(eventName);
            if (compositeCodeEvents != null && compositeCodeEvents.size() > 0) {
                eventNames.addAll(CompositeEventMatcher.getMatchingEvents(compositeCodeEvents, eventProperties));
            }
        }
        // Flows are shown for the whole name set before any metric upload or campaign lookup;
        // launchedManually is false for tracked events.
        Plotline.getInstance().getFlowStore().showFlow(context, eventNames, false);

        // send metric event to server
        String metricEventsType = Plotline.getInstance().getMetricEventsType();
        // Metrics are handled when the type is ALL or SELECTED, or when explicit metric events
        // exist; with any other type and no metric events this whole block is skipped.
        if (metricEventsType.equals("ALL") || metricEventsType.equals("SELECTED") || Plotline.getInstance().getMetricEvents().size() > 0) {
            JSONArray eventJsonArray = new JSONArray();
            try {
                for (String eventNameItr : eventNames) {
                    JSONObject eventJson = new JSONObject();
                    eventJson.put("eventName", eventNameItr);
                    // Only the original event carries the properties; composite names are sent
                    // with the name alone.
                    if (eventProperties != null && eventName.equals(eventNameItr)) {
                        eventJson.put("properties", eventProperties);
                    }
                    // Example: type SELECTED, metric events {a}, stored events {b}, names {a, b,
                    // c}: a goes in the direct batch, b is enqueued, c is dropped. A name that is
                    // an explicit metric event is never also enqueued.
                    if (Plotline.getInstance().getMetricEvents().contains(eventNameItr)) {
                        // for explicit metric events, send them to server directly
                        eventJsonArray.put(eventJson);
                    } else {
                        // for 'all metric events' and events across stored events,
                        // hand them to the batch uploader.
                        if (metricEventsType.equals("ALL")) {
                            EventsBatchUploader.enqueue(new MetricEvent(eventJson));
                        } else if (metricEventsType.equals("SELECTED")) {
                            if (Plotline.getInstance().getStoredEvents().contains(eventNameItr)) {
                                EventsBatchUploader.enqueue(new MetricEvent(eventJson));
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A JSON failure stops the loop, but entries already added to the array are still
                // sent below.
                DebugHelper.logException(e);
            }
            if (eventJsonArray.length() > 0) {
                InsightsApi.sendEventsBatch(eventJsonArray, new EventsCallback() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A response without "data" throws inside the try and is ignored, so
                            // no widgets are saved.
                            JSONObject data = response.getJSONObject("data");
                            JSONArray widgetsData = data.optJSONArray("updatedWidgets");
                            if (widgetsData != null && widgetsData.length() > 0) {
                                TaskRunner.execute(new WidgetsSaveTask(widgetsData, true, true));
                            }
                        } catch (Exception e) {
                            // silent fail
                        }
                    }

                    @Override
                    public void onError() {
                        // silent fail
                    }
                });
            }
        }

        // The local record gets the original name, the expanded set and the properties on the task
        // runner, after the metric handling above.
        TaskRunner.execute(new TrackEvent(eventName, eventNames, eventProperties));

        // get list of relevant campaigns
        Set<String> studyIds = new HashSet<>();
        // Campaign ids are collected per name from three indexes: studies, flows and journeys.
        // Sets remove duplicates when several names trigger the same campaign.
        for (String eventNameItr : eventNames) {
            if (Plotline.getInstance().getStudyStore().eventStudyIds.containsKey(eventNameItr)) {
                Set<String> tempStudyIds = Plotline.getInstance().getStudyStore().eventStudyIds.get(eventNameItr);
                if (tempStudyIds != null)
                    studyIds.addAll(tempStudyIds);
            }
        }

        Set<String> flowIds = new HashSet<>();
        for (String eventNameItr : eventNames) {
            if (Plotline.getInstance().getFlowStore().flowIdsByTrigger.containsKey(eventNameItr)) {
                Set<String> tempFlowIds = Plotline.getInstance().getFlowStore().flowIdsByTrigger.get(eventNameItr);
                if (tempFlowIds != null)
                    flowIds.addAll(tempFlowIds);
            }
        }

        Set<String> journeyIds = new HashSet<>();
        for (String eventNameItr : eventNames) {
            if (Plotline.getInstance().getJourneyStore().eventJourneyIds.containsKey(eventNameItr)) {
                Set<String> tempJourneyIds = Plotline.getInstance().getJourneyStore().eventJourneyIds.get(eventNameItr);
                if (tempJourneyIds != null)
                    journeyIds.addAll(tempJourneyIds);
            }
        }

        List<Campaign> campaigns = new ArrayList<>();
        if (flowIds.size() > 0) {
            for (String flowId : flowIds) {
                // An id without a stored flow is skipped rather than failing the lookup.
                Flow campaign = Plotline.getInstance().getFlowStore().flows.get(flowId);
                if (campaign == null)
                    continue;

                // Only flows with an empty client element id and no valid element selector are
                // queued here; element-bound flows are left out of this list.
                if (campaign.clientElementId.isEmpty() && !ClientElementSelector.isValid(campaign.clientElementSelector))
                    campaigns.add(campaign);
            }
        }
        // The list holds flows, then studies, then journeys; order within each group follows
        // HashSet iteration and is not stable.
        if (studyIds.size() > 0) {
            for (String studyId : studyIds) {
                StudyCampaign campaign = Plotline.getInstance().getStudyStore().studies.get(studyId);
                if (campaign != null) {
                    campaigns.add(campaign);
                }
            }
        }
        if (journeyIds.size() > 0) {
            for (String journeyId : journeyIds) {
                JourneyCampaign campaign = Plotline.getInstance().getJourneyStore().journeys.get(journeyId);
                if (campaign != null) {
                    campaigns.add(campaign);
                }
            }
        }

        // check if we are in the middle of showing a campaign, if yes, resolve that
        evaluateCampaigns(campaigns, eventName, eventNames, eventProperties, context);
    }

    /**
     * If the active flow lists any of the names among its dismiss events, triggering is posted to
     * the main thread, after refreshing the active flow when a campaign is marked as shown;
     * otherwise triggering runs at once on the caller's thread.
     */
    public static void evaluateCampaigns(List<Campaign> campaigns, String eventName, Set<String> eventNames, JSONObject eventProperties, Context context) {
        try {
            String activeCampaignId = Plotline.getInstance().getFlowStore().activeFlowId;
            Campaign activeCampaign = Plotline.getInstance().getFlowStore().getFlow(activeCampaignId);
            // Example: active flow dismiss events {close}, names {close, close_composite}: the
            // sets are not disjoint, so the posted path runs.
            if (activeCampaign != null && !Collections.disjoint(activeCampaign.dismissEvents, eventNames)) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        if (Plotline.getInstance().getStudyShown())
                            ActivityCallback.refreshActiveFlow();
                        // Triggering goes through the Handler whenever a dismiss event matched,
                        // even when the refresh is skipped.
                        triggerCampaigns(campaigns, eventName, eventNames, eventProperties, context);
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                });
            } else {
                triggerCampaigns(campaigns, eventName, eventNames, eventProperties, context);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * An empty list skips the eligibility check entirely; the callback below also returns early
     * when nothing is eligible.
     */
    public static void triggerCampaigns(List<Campaign> campaigns, String eventName, Set<String> eventNames, JSONObject eventProperties, Context context) {
        // for each of these campaigns, check whether eligible
        if (campaigns.size() > 0) {
            DebugHelper.log("Eligibility check start with " + campaigns.size() + " campaigns");
            Campaign.checkEligibility(campaigns, (eligibleCampaigns, invalidCampaigns) -> {
                //callback for campaigns checks
                if (eligibleCampaigns.size() == 0) {
                    return;
                }
                try {
                    DebugHelper.log("Campaign Trigger start with " + eligibleCampaigns.size() + " campaigns");
                    showCampaigns(eligibleCampaigns, eventName, eventNames, eventProperties, context, false);
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            });
        }
    }

    /**
     * Nothing is requested while a campaign is marked as shown, so a second campaign cannot start
     * over one already showing.
     */
    public static void showCampaigns(List<Campaign> eligibleCampaigns, String eventName, Set<String> eventNames, JSONObject eventProperties, Context context, boolean launchedManually) {
        if (eligibleCampaigns.isEmpty() || Plotline.getInstance().getStudyShown())
            return;

        // apply flowSessionLimit here
        if (Plotline.getInstance().hasExceededFlowsLimit()) {
            DebugHelper.log("Exceeded Session Campaign Limit");
            // Once the session limit is exceeded, only campaigns flagged to ignore frequency
            // capping survive. Example: three eligible, one flagged, leaves a list of one; none
            // flagged leaves an empty list and the method returns.
            List<Campaign> ignoreFreqCappingCampaigns = new ArrayList<>();
            for (Campaign campaign : eligibleCampaigns) {
                if (campaign.shouldIgnoreFreqCap) {
                    ignoreFreqCappingCampaigns.add(campaign);
                }
            }
            eligibleCampaigns = ignoreFreqCappingCampaigns;
        }

        if (eligibleCampaigns.isEmpty()) {
            return;
        }

        // Both calls get the filtered list, and they run before the server request is made.
        JsonUtils.showFirstModal(eligibleCampaigns);
        JsonUtils.recordCampaignLoadStart(eligibleCampaigns);

        // The parameter was reassigned above, so an effectively final copy is needed for the
        // lambda to capture it.
        List<Campaign> finalEligibleCampaigns = eligibleCampaigns;
        InsightsApi.requestTriggeredCampaigns(eligibleCampaigns, eventName, eventProperties, response -> {
            try {
                final JSONObject data = response.getJSONObject("data");
                final String campaignType = data.getString("campaignType");

                DebugHelper.log("Campaign trigger response received with " + campaignType);

                // Control-group events are emitted for every listed journey and flow id, before
                // and regardless of which campaignType follows.
                if (data.has("newJourneysNotEntered")) {
                    JSONArray newJourneysNotEntered = data.getJSONArray("newJourneysNotEntered");
                    for (int i = 0; i < newJourneysNotEntered.length(); i++) {
                        JSONObject properties = new JSONObject();
                        properties.put("journeyId", newJourneysNotEntered.getString(i));
                        JsonUtils.trackEvent("Plotline Control Group Assigned", properties, null);
                    }
                }

                if (data.has("newFlowsNotShown")) {
                    JSONArray newFlowsNotShown = data.getJSONArray("newFlowsNotShown");
                    for (int i = 0; i < newFlowsNotShown.length(); i++) {
                        JSONObject properties = new JSONObject();
                        properties.put("flowId", newFlowsNotShown.getString(i));
                        JsonUtils.trackEvent("Plotline Control Group Assigned", properties, null);
                    }
                }

                switch (campaignType) {
                    case "NONE":
                        // nothing to show: release journey flows among the requested campaigns
                        try {
                            // With nothing to show, each requested campaign that is a stored flow
                            // with a non-empty journeyId is passed to markJourneyFlow.
                            for (Campaign eligibleCampaign : finalEligibleCampaigns) {
                                Flow flow = Plotline.getInstance().getFlowStore().getFlow(eligibleCampaign.campaignId);
                                if (flow != null) {
                                    String flowJourneyId = flow.journeyId;
                                    if (flowJourneyId != null && !flowJourneyId.isEmpty()) {
                                        Plotline.getInstance().getFlowStore().markJourneyFlow(eligibleCampaign.campaignId);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                        break;
                    case "JOURNEY": {
                        // The journey id comes from the next flow's data, and that flow is loaded
                        // into the store as a one-element array after the journey is entered.
                        final JSONObject nextFlow = data.getJSONObject("journeyData").getJSONObject("nextFlow");
                        final String nextJourneyId = nextFlow.getString("journeyId");
                        DebugHelper.sendDebugEvent(DebugCode.PL_I_RESPONSE_RECEIVED,
                                MapBuilder.createMapFromPairs("journeyId", nextJourneyId));
                        Plotline.getInstance().getJourneyStore().enterJourney(nextJourneyId);
                        JourneyCampaign journeyCampaign = Plotline.getInstance().getJourneyStore().journeys.get(nextJourneyId);
                        JSONObject journeyLabels = null;
                        if (journeyCampaign != null) {
                            // The labels stay null when the journey is not in the store, and the
                            // event is tracked without them.
                            journeyLabels = journeyCampaign.labels;
                        }
                        JsonUtils.trackEvent("Plotline Target Group Assigned",
                                new JSONObject().put("journeyId", nextJourneyId), journeyLabels);
                        JSONArray nextFlows = new JSONArray();
                        nextFlows.put(nextFlow);
                        Plotline.getInstance().getFlowStore().loadFlows(nextFlows);
                        break;
                    }
                    case "FLOW":
                        final JSONObject flowData = data.getJSONObject("flowData");
                        final String flowId = flowData.getString("flowId");
                        JsonUtils.recordCampaignLoadEnd(flowId);
                        String journeyId = null;
                        // A missing triggerSource counts as "FE". With "BE" and no journeyId key,
                        // optString yields an empty string, so journeyId is "" (not null) and is
                        // still added to the properties below.
                        String triggerSource = flowData.optString("triggerSource", "FE");
                        if (flowData.has("journeyId") || triggerSource.equals("BE")) {
                            journeyId = flowData.optString("journeyId");
                            Plotline.getInstance().getFlowStore().markJourneyFlow(flowId);
                        }

                        DebugHelper.sendDebugEvent(DebugCode.PL_I_RESPONSE_RECEIVED,
                                MapBuilder.createMapFromPairs("journeyId", journeyId, "flowId", flowId));
                        JSONArray flowSteps = flowData.getJSONArray("flowSteps");
                        // The flow is started with its steps before showFlow runs, using the
                        // original name set and the caller's launchedManually flag.
                        Plotline.getInstance().getFlowStore().startFlow(flowId, journeyId, flowSteps);
                        Plotline.getInstance().getFlowStore().showFlow(context, eventNames, launchedManually);
                        JSONObject labels = new JSONObject();
                        // Server labels are stored on the flow and sent with the event only if the
                        // flow exists locally; otherwise an empty labels object is sent.
                        if (flowData.has("labels")) {
                            Campaign flowCampaign = Plotline.getInstance().getFlowStore().flows.get(flowId);
                            if (flowCampaign != null) {
                                labels = flowData.getJSONObject("labels");
                                flowCampaign.labels = labels;
                            }
                        }
                        JSONObject properties = new JSONObject().put("flowId", flowId);
                        if (journeyId != null) {
                            properties.put("journeyId", journeyId);
                        }
                        JsonUtils.trackEvent("Plotline Target Group Assigned", properties, labels);
                        break;
                    case "STUDY":
                        final JSONObject studyData = data.getJSONObject("studyData");
                        final String studyId = studyData.getString("studyId");
                        JsonUtils.recordCampaignLoadEnd(studyId);
                        DebugHelper.sendDebugEvent(DebugCode.PL_I_RESPONSE_RECEIVED,
                                MapBuilder.createMapFromPairs("studyId", studyId));

                        // showThankYouScreen, questions and delay are required: a missing one
                        // throws a JSONException, which is logged, and no study is shown, though
                        // control-group events were already tracked.
                        final Boolean showThankYouScreen = studyData.getBoolean("showThankYouScreen");
                        // The thank-you text is read only when the screen is enabled; otherwise a
                        // fixed default is used.
                        final String thankYouScreenText = showThankYouScreen ? studyData.getString("thankYouScreenText") : "Thanks for your input!";

                        List<SurveyQuestion> questions = SurveyQuestion.parseQuestions(studyData.getJSONArray("questions"));

                        // A study whose questions parse to an empty list is dropped without
                        // showing anything.
                        if (questions.size() == 0) {
                            break;
                        }
                        // hidePlotline defaults to false when the key is absent.
                        final Boolean hidePlotline = studyData.has("hidePlotline") && studyData.getBoolean("hidePlotline");

                        Integer delay = studyData.getInt("delay");

                        if (studyData.has("labels")) {
                            StudyCampaign studyCampaign = Plotline.getInstance().getStudyStore().studies.get(studyId);
                            if (studyCampaign != null) {
                                studyCampaign.labels = studyData.getJSONObject("labels");
                            }
                        }

                        // The activity and the shown flag are checked again when the delayed task
                        // runs, since the foreground activity or another campaign may have changed
                        // during the delay.
                        TaskRunner.execute(new DelayedTask(() -> {
                            Activity activity = getDisplayActivity(context);
                            if (activity != null && !Plotline.getInstance().getStudyShown()) {
                                // The session count is incremented before the dialog is built, so
                                // it is counted even if building or loading fails.
                                Plotline.getInstance().incrementSessionCount();
                                try {
                                    FlowController.getInstance().dismissLoader();
                                    final StudyDialog studyDialog = StudyDialog.create(activity, studyId, questions, showThankYouScreen, thankYouScreenText, hidePlotline);
                                    // The shown flag is set before resources load, so
                                    // showCampaigns rejects new campaigns while loading; onError
                                    // clears it again.
                                    Plotline.getInstance().setStudyShown(true);
                                    ResourceLoader.loadQuestions(activity, questions, new ResourceLoader.LoadListener() {
                                        @Override
                                        public void onComplete() {
                                            try {
                                                studyDialog.show();
                                                StudyCampaign studyCampaign = Plotline.getInstance().getStudyStore().studies.get(studyId);
                                                JSONObject studyLabels = null;
                                                if (studyCampaign != null) {
                                                    studyLabels = studyCampaign.labels;
                                                }
                                                String eventName = "Plotline Study Shown";
                                                JSONObject properties = new JSONObject();
                                                properties.put("studyId", studyId);
                                                // for API and load time
                                                Pair<Long, Long> apiAndLoadTimes = JsonUtils.takeCampaignTiming(studyId);
                                                // API and load times are added only when a timing
                                                // pair exists, and each half only when non-null.
                                                if (apiAndLoadTimes != null) {
                                                    if (apiAndLoadTimes.first != null) {
                                                        properties.put("apiTime", apiAndLoadTimes.first);
                                                    }
                                                    if (apiAndLoadTimes.second != null) {
                                                        properties.put("loadTime", apiAndLoadTimes.second);
                                                    }
                                                }
                                                // The "Plotline Study Shown" event carries the study
                                                // id, any timings and the study's labels, which are
                                                // null when the study is not stored.
                                                JsonUtils.trackEvent(eventName, properties, studyLabels);
                                            } catch (Exception e) {
                                                DebugHelper.logException(e);
                                            }
                                        }

                                        @Override
                                        public void onError(String error) {
                                            DebugHelper.log("Failed to load campaign: " + error);
                                            DebugHelper.sendDebugEvent(DebugCode.PL_E_RESOURCE_LOADING_FAILED,
                                                    MapBuilder.createMapFromPairs("studyId", studyId));
                                            Plotline.getInstance().setStudyShown(false);
                                        }
                                    });
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }

                            } else {
                                // Reached when no displayable activity was found or a campaign was
                                // already marked as shown.
                                DebugHelper.sendDebugEvent(DebugCode.PL_E_ACTIVE_CAMPAIGN_SHOWING,
                                        MapBuilder.createMapFromPairs("studyId", studyId));
                            }
                        }, delay));
                        break;
                }
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        });
    }

    public static void track(String eventName) {
        // Both convenience overloads pass a null context, so a study dialog falls back to the
        // resumed activity in getDisplayActivity.
        trackEvent(eventName, null, null);
    }

    public static void track(String eventName, JSONObject eventProperties) {
        trackEvent(eventName, eventProperties, null);
    }

    // unwraps context wrappers until an Activity is found
    public static Activity findActivity(Context context) {
        // A null context fails instanceof and returns null; a chain that reaches a non-wrapper
        // context without passing an Activity also yields null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * A null context falls back to the activity Plotline records as resumed. Only a
     * FragmentActivity has its lifecycle checked; it must be STARTED or RESUMED, or null is
     * returned. Other Activity types are returned without a state check.
     */
    public static Activity getDisplayActivity(Context context){
        Activity activity;
        if (context != null) {
            activity = findActivity(context);
        } else {
            activity = findActivity(Plotline.getInstance().getResumedActivity());
        }
        if (activity != null && activity instanceof FragmentActivity) {
            Lifecycle.State currentState = ((FragmentActivity) activity).getLifecycle().getCurrentState();
            if (currentState != Lifecycle.State.RESUMED && currentState != Lifecycle.State.STARTED) {
                // activity is not in foreground, don't show anything
                return null;
            }
        }
        return activity;
    }
}
