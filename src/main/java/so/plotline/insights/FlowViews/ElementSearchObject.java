package so.plotline.insights.FlowViews;

import org.json.JSONArray;

import so.plotline.insights.Models.ClientElementSelector;

/**
 * One element that PageInspector looks for on a page: the flow (or, for the active flow, the
 * step) it triggers, and where to find the element.
 */
public class ElementSearchObject {
    public String flowId;
    public String page;
    public String clientFragmentId;
    public String clientElementId;
    public JSONArray marginFilter;
    public ClientElementSelector clientElementSelector;
    public boolean activeFlow = false;
    public boolean repeatTrigger = false;

    public ElementSearchObject(String flowId, String page, String clientFragmentId, String clientElementId,
                               JSONArray marginFilter, ClientElementSelector clientElementSelector) {
        this.flowId = flowId;
        this.page = page;
        this.clientFragmentId = clientFragmentId;
        this.clientElementId = clientElementId;
        this.marginFilter = marginFilter;
        this.clientElementSelector = clientElementSelector;
    }

    public void setActiveFlow(boolean activeFlow) {
        this.activeFlow = activeFlow;
    }

    public boolean getActiveFlow() {
        return activeFlow;
    }

    public void setRepeatTrigger(boolean repeatTrigger) {
        this.repeatTrigger = repeatTrigger;
    }

    public boolean getRepeatTrigger() {
        return repeatTrigger;
    }

    // Same flow, page and element give the same id, so a triggered element is not searched again
    public String getSearchId() {
        return flowId + "|" + page + "|" + clientFragmentId + "|" + clientElementId;
    }
}
