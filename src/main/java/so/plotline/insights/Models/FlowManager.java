/*
 * Holds every loaded flow, indexed by id and by trigger event, and runs one active flow at a time
 * as a list of steps with a cursor. loadFlows fills both indexes; startFlow replaces the step list
 * for a chosen flow; showFlow checks whether the current step may appear now; showStep hands it to
 * FlowController, whose listener callbacks advance, reset or move the cursor. steps, stepIndex and
 * activeFlowId are shared by all of these and by those callbacks, and getCurrentStep returning
 * null means no steps are loaded or the last one has been passed.
 */
package so.plotline.insights.Models;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;

import so.plotline.insights.FlowController;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineViewPositionCompleteListener;
import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.MapBuilder;
import so.plotline.insights.Network.InsightsApi;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.DecisionTask;
import so.plotline.insights.Track;

public class FlowManager {
    public Map<String, Flow> flows;
    /**
     * Maps a trigger event name to the ids of flows it can start; a flow id sits under each of its
     * trigger events.
     */
    public Map<String, Set<String>> flowIdsByTrigger;
    public ArrayList<FlowStep> steps;
    /**
     * Index into steps of the step to show next; it equals steps.size() once the last step is
     * done.
     */
    public Integer stepIndex;
    public String activeFlowId;
    public String activeJourneyId;

    public FlowManager() {
        this.flows = new ConcurrentHashMap<>();
        this.flowIdsByTrigger = new HashMap<>();
        this.steps = new ArrayList<>();
        this.stepIndex = 0;
        this.activeFlowId = "";
        this.activeJourneyId = "";
    }

    public FlowStep getCurrentStep() {
        // An index at or past the end means the flow is finished: with 3 steps, stepIndex 3
        // returns null.
        if(this.steps == null || this.stepIndex == null || this.steps.size() <= this.stepIndex) {
            return null;
        }
        return this.steps.get(this.stepIndex);
    }

    /**
     * Returns the step that was current and moves the cursor past it; once finished it returns
     * null and leaves the cursor alone.
     */
    public FlowStep advanceStep() {
        FlowStep currentStep = getCurrentStep();
        if(currentStep == null) {
            return null;
        }
        this.stepIndex++;
        return currentStep;
    }

    public void clearSteps() {
        this.steps.clear();
        this.stepIndex = 0;
    }

    public void clearFlows() {
        // Only flows is emptied; flowIdsByTrigger keeps its entries.
        if(this.flows != null && this.flows.size() > 0) {
            this.flows.clear();
        }
    }

    public boolean isFirstStep(String stepId) {
        if(this.steps == null || this.steps.isEmpty()) {
            return false;
        }
        return this.steps.get(0).stepId.equals(stepId);
    }

    public Flow getFlow(String campaignId) {
        return this.flows.get(campaignId);
    }

    /**
     * Unlinks the flow from every trigger set so its events no longer point at it. The Flow itself
     * stays in flows, and getFlow still finds it, unless it has no trigger events at all; emptied
     * trigger sets stay in the map.
     */
    public void markJourneyFlow(String flowId) {
        if(flowId != null && this.flows.containsKey(flowId)) {
            Flow flowToBeRemoved = this.flows.get(flowId);
            if(flowToBeRemoved != null && flowToBeRemoved.triggerEvents != null) {
                for(String triggerEvent: flowToBeRemoved.triggerEvents) {
                    if(this.flowIdsByTrigger.containsKey(triggerEvent) && this.flowIdsByTrigger.get(triggerEvent).contains(flowToBeRemoved.campaignId)) {
                        this.flowIdsByTrigger.get(triggerEvent).remove(flowToBeRemoved.campaignId);
                    }
                }
                if(flowToBeRemoved.triggerEvents.size() == 0) {
                    this.flows.remove(flowId);
                }
            }
        } else {
            return;
        }
    }

    public void loadFlows(JSONArray flows) {
        for (int i = 0; i < flows.length(); i++) {
            try {
                Flow flow = new Flow(flows.getJSONObject(i));
                // A flow is dropped when parsing left a required field null; for the element, a
                // non-null clientElementId or a valid selector is enough.
                if (flow.campaignId == null || flow.triggerEvents == null || flow.userFilters == null || flow.flowType == null
                        || (flow.clientElementId == null && !ClientElementSelector.isValid(flow.clientElementSelector))) {
                    continue;
                }
                // Flows with an empty id are skipped. A repeated id replaces the stored Flow, and
                // because trigger sets are HashSets the id is listed once per event.
                if (!flow.campaignId.equals("")) {
                    this.flows.put(flow.campaignId, flow);
                    for (String e : flow.triggerEvents) {
                        if (!this.flowIdsByTrigger.containsKey(e)) {
                            this.flowIdsByTrigger.put(e, new HashSet<String>());
                        }
                        this.flowIdsByTrigger.get(e).add(flow.campaignId);
                    }
                    // DECISION flows are also handed to DecisionTask, after they are indexed.
                    if (flow.flowType.equals("DECISION")) {
                        DecisionTask.onDecisionFlow(flow);
                    }
                }
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
    }

    public void startFlow(String flowId, String journeyId, JSONArray json) {
        // Nothing starts while another campaign is on screen.
        if (Plotline.getInstance().getStudyShown()) {
            DebugHelper.sendDebugEvent(DebugCode.PL_E_ACTIVE_CAMPAIGN_SHOWING, MapBuilder.createMapFromPairs("flowId", flowId, "journeyId", journeyId));
            return;
        }
        // Restarting the same flow is refused only while it has unshown steps: flow A with 3 steps
        // at index 1 is ignored, at index 3 it reloads. A different flow id replaces the running
        // one at any point.
        if(this.steps.size() > this.stepIndex && this.activeFlowId.equals(flowId)) {
            DebugHelper.sendDebugEvent(DebugCode.PL_E_FLOW_ALREADY_ACTIVE, MapBuilder.createMapFromPairs("flowId", flowId, "journeyId", journeyId));
            return;
        }
        // Resetting first puts the cursor at 0 for the new list; invalid or unparsable steps are
        // left out, so indexes refer only to kept steps.
        this.clearSteps();
        this.activeFlowId = flowId;
        this.activeJourneyId = journeyId;
        for (int i = 0; i < json.length(); i++) {
            try {
                FlowStep step = new FlowStep(json.getJSONObject(i));
                if(!step.valid) {
                    continue;
                }
                this.steps.add(step);
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
    }

    public void showFlow(final Context ctx, Set<String> triggers, final boolean launchFromStart) {
        final Activity activity = Track.getDisplayActivity(ctx);
        if(activity == null || Plotline.getInstance().getStudyShown()) {
            DebugHelper.sendDebugEvent(DebugCode.PL_E_NULL_ACTIVITY_OR_ACTIVE_CAMPAIGN, null);
            return;
        }
        final FlowStep currentStep = this.getCurrentStep();
        if (currentStep == null || currentStep.triggerEvents.size() == 0) {
            // A step without triggers is only shown directly when it has no element to anchor to and no triggers were passed
            if(currentStep == null || !(currentStep.clientElementId.isEmpty() && !ClientElementSelector.isValid(currentStep.clientElementSelector) && triggers == null)) {
                DebugHelper.sendDebugEvent(DebugCode.PL_E_EMPTY_STEP_OR_EMPTY_TRIGGERS, null);
                return;
            }
        }
        // A step with triggers has three routes: launchFromStart shows it at once, passed triggers
        // must overlap the step's triggers, and no triggers means the step is tied to a view on
        // the current page.
        if(currentStep.triggerEvents.size() != 0) {
            if(launchFromStart) {
                this.showStep(activity);
            } else if (triggers != null) {
                // Passed triggers must match the step's triggers; such steps have no element anchor
                if(!currentStep.clientElementId.isEmpty() || ClientElementSelector.isValid(currentStep.clientElementSelector)) {
                    DebugHelper.sendDebugEvent(DebugCode.PL_E_NON_ELEMENT_HAS_ELEMENT_IDS, MapBuilder.createMapFromPairs("stepId", FlowStep.getStepId(currentStep), "flowId", this.activeFlowId));
                    return;
                }
                // Example: step triggers {cart, checkout} with passed {cart} leave {cart}, so the
                // step shows; passed {home} leaves nothing and the step is not shown.
                HashSet intersection = new HashSet(currentStep.triggerEvents);
                intersection.retainAll(triggers);
                if(intersection.isEmpty()) {
                    DebugHelper.sendDebugEvent(DebugCode.PL_E_TRIGGER_EVENT_MISMATCH, MapBuilder.createMapFromPairs("stepId", FlowStep.getStepId(currentStep), "flowId", this.activeFlowId));
                    return;
                }
                this.showStep(activity);
            } else {
                // Here triggers is always null, since the branch above takes the non-null case.
                if(triggers == null) {
                    if(currentStep.clientElementId.isEmpty() && !ClientElementSelector.isValid(currentStep.clientElementSelector)) {
                        DebugHelper.sendDebugEvent(DebugCode.PL_E_MISSING_ELEMENT_ID_OR_SELECTOR, MapBuilder.createMapFromPairs("stepId", FlowStep.getStepId(currentStep), "flowId", this.activeFlowId));
                        return;
                    }
                    if(!currentStep.triggerEvents.contains(Plotline.getInstance().getCurrentPage())) {
                        // The current page must be one of the step's triggers
                        DebugHelper.sendDebugEvent(DebugCode.PL_E_PAGE_NOT_IN_STEP_TRIGGERS, MapBuilder.createMapFromPairs("stepId", FlowStep.getStepId(currentStep), "flowId", this.activeFlowId));
                        return;
                    }
                    // Show the step once its anchor view is found
                    PlotlineInternal.getInstance().getPositionCallback().getViewPosition(activity, currentStep.clientFragmentId, currentStep.clientElementId, currentStep.clientElementSelector,
                            new PlotlineViewPositionCompleteListener() {
                                @Override
                                public void onViewReady(ViewPosition position) {
                                    // showStep reads the cursor again when called, so after this
                                    // asynchronous lookup it shows whatever step is current by
                                    // then.
                                    if(position != null) {
                                        FlowManager.this.showStep(activity);
                                    } else {
                                        DebugHelper.sendDebugEvent(DebugCode.PL_E_ELEMENT_NOT_VISIBLE, MapBuilder.createMapFromPairs("stepId", FlowStep.getStepId(currentStep), "flowId", FlowManager.this.activeFlowId));
                                    }
                                }
                            });
                }
            }
        } else {
            // Step without triggers and without an element anchor
            this.showStep(activity);
        }
    }

    public void showStep(Activity activity) {
        // Displays the step under the cursor without moving it; the cursor only changes through
        // the listener callbacks below.
        FlowStep currentStep = this.getCurrentStep();
        if(currentStep == null) {
            DebugHelper.sendDebugEvent(DebugCode.PL_E_NO_ACTIVE_STEP, null);
            return;
        }
        DebugHelper.log( "Showing Flow Step " + currentStep.stepId);

        FlowController.displayStudy(activity, currentStep, new FlowController.StepListener() {
            @Override
            public void onStepDone(String stepId) {
                if(FlowManager.this.isFirstStep(stepId)) {
                    // Showing the first step of a flow counts as a session
                    Plotline.getInstance().incrementSessionCount();
                }
                // The cursor moves before the show action is sent so the last-step flag compares
                // the advanced index: with 3 steps, finishing index 2 makes stepIndex 3 and the
                // flag true.
                FlowManager.this.advanceStep();

                DebugHelper.log("Shown Flow Step " + stepId);
                InsightsApi.sendFlowAction(FlowManager.this.activeFlowId, stepId, FlowManager.this.activeJourneyId, "show",
                        "", FlowManager.this.steps.size() == FlowManager.this.stepIndex, null, null, null);
            }

            @Override
            public void onStepCompleted(String stepId) {
                // Empties the list and resets the cursor, so getCurrentStep returns null and the
                // same flow id may be started again; activeFlowId is kept.
                FlowManager.this.clearSteps();
            }

            @Override
            public void onStepAction(String stepId, String nextStepId) {
                // Moves the cursor to the first step whose id matches nextStepId; an unknown id
                // leaves the cursor where it is.
                for(int i=0;i<FlowManager.this.steps.size();i++) {
                    if(FlowManager.this.steps.get(i).stepId.equals(nextStepId)) {
                        FlowManager.this.stepIndex = i;
                        return;
                    }
                }
            }
        });
    }
}
