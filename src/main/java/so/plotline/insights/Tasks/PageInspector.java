/*
 * Polls the current page on the main thread to decide when element- and page-triggered flows
 * should show, and to dismiss an anchored step whose view has moved. Each inspectPage run either
 * returns for good (flows disabled, page data missing, page changed or stopped) or reschedules
 * itself through scheduleInspect, directly or from the views-presence callback. While no study is
 * shown and the user has not scrolled within the scroll interval, it builds search objects for the
 * current step and the page's triggered flows. It then asks the position callback which views are
 * present and shows either the active step or the eligible campaigns. triggeredSearchIds keeps
 * one-shot searches from repeating across runs, and the scroll listener feeds lastScrollTime to
 * hold searching back while scrolling.
 */
package so.plotline.insights.Tasks;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

import so.plotline.insights.FlowController;
import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.FlowViewUtils;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineViewsPresenceListener;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Models.FlowManager;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Plotline;
import so.plotline.insights.Track;

public class PageInspector {
  public String page;
  /**
   * Search ids that already led to a flow showing; non-active search objects with these ids are
   * skipped, and clearTriggeredSearchIds resets them.
   */
  public HashSet<String> triggeredSearchIds = new HashSet<>();

  /**
   * Registers the scroll listener on the decor view of the activity resumed at construction; with
   * no resumed activity nothing is registered and lastScrollTime stays 0.
   */
  public PageInspector(String _page) {
    page = _page;
    scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
      public void onScrollChanged() {
        PageInspector.this.onScrolled();
      }
    };
    Activity activity = Plotline.getInstance().getResumedActivity();
    if (activity != null) {
      try {
        activity.getWindow()
            .getDecorView()
            .getViewTreeObserver()
            .addOnScrollChangedListener(scrollListener);
      } catch (Exception e) {
        DebugHelper.logException(e);
      }
    }
  }

  public boolean stopped = false;
  public ViewTreeObserver.OnScrollChangedListener scrollListener;
  /**
   * Starts at 0, so the scroll-interval test in inspectPage passes on the first run. Example: with
   * a 500 ms scroll interval, a scroll at t=1000 blocks a run at t=1300 (300 < 500) but not one at
   * t=1600 (600 >= 500).
   */
  public long lastScrollTime = 0;

  /**
   * Takes effect on the next inspectPage run, which then detaches the scroll listener and stops
   * rescheduling.
   */
  public void setStopped(boolean shouldStop) {
    this.stopped = shouldStop;
  }

  public void removeScrollListener(Activity activity) {
    try {
      activity.getWindow().getDecorView().getViewTreeObserver()
          .removeOnScrollChangedListener(scrollListener);
    } catch (Exception e) {
      DebugHelper.logException(e);
    }
  }

  public void onScrolled() {
    lastScrollTime = System.currentTimeMillis();
    DebugHelper.log("Scrolled");
  }

  public void inspectPage(Context context) {
    if (!Plotline.getInstance().getInitialized()) {
      scheduleInspect(context);
      return;
    }

    // Unlike the not-initialized case above, returning here posts no further run, so polling for
    // this inspector ends.
    if (!Plotline.getInstance().getShouldEnableFlows()) {
      return;
    }
    String pageName = Plotline.getInstance().getCurrentPage();
    Activity activity = Plotline.getInstance().getResumedActivity();
    List<?> fragments = Plotline.getInstance().getCurrentFragments();
    DebugHelper.log("Inspect Page: " + pageName);

    // A missing page name, activity or fragment list also ends polling, since nothing is
    // rescheduled.
    if (pageName == null || activity == null || fragments == null) {
      return;
    }

    // A stale inspector for a page no longer current stops itself here and detaches its scroll
    // listener.
    if (!pageName.equals(page)) {
      removeScrollListener(activity);
      return;
    }

    // While Plotline is disabled the inspector keeps polling without searching, so it resumes once
    // that flag clears.
    if (Plotline.getInstance().getShouldDisablePlotline()) {
      scheduleInspect(context);
      return;
    }

    if (stopped) {
      removeScrollListener(activity);
      return;
    }

    FlowManager flowStore = Plotline.getInstance().getFlowStore();

    List<ElementSearchObject> searchObjects = new ArrayList<>();

    // If the scroll interval has not passed, searchObjects stays empty but the views-presence call
    // below still runs, so untriggered PAGE flows are still considered.
    if (!Plotline.getInstance().getStudyShown() &&
        System.currentTimeMillis() - lastScrollTime >=
        Plotline.getInstance().getScrollIntervalMillis()) {
      DebugHelper.log("Searching for Elements: " + pageName);
      FlowStep flow = flowStore.getCurrentStep();
      // A current step with no trigger events and no element target needs no search, so it is
      // shown at once and the page is polled again.
      if (flow != null
          && flow.triggerEvents.size() == 0
          && flow.clientElementId.isEmpty()
          && !ClientElementSelector.isValid(flow.clientElementSelector)) {
        Plotline.getInstance().getFlowStore().showFlow(context, null, false);
        scheduleInspect(context);
        return;
      }

      // The current step, when triggered by this page and anchored to an element, is searched as
      // the active flow; it is not filtered by triggeredSearchIds.
      if (flow != null && flow.triggerEvents.contains(pageName) &&
          (!flow.clientElementId.isEmpty() ||
           ClientElementSelector.isValid(flow.clientElementSelector))) {
        ElementSearchObject searchObject = new ElementSearchObject(flow.stepId, pageName,
            flow.clientFragmentId, flow.clientElementId, flow.marginFilter,
            flow.clientElementSelector);
        searchObject.setActiveFlow(true);
        searchObjects.add(searchObject);
      }

      Set<String> flowIds = new HashSet<>();
      // flowIdsByTrigger maps a page name to the ids of flows it triggers; a stored null value is
      // caught by the check below.
      if (flowStore.flowIdsByTrigger.containsKey(pageName)) {
        flowIds = flowStore.flowIdsByTrigger.get(pageName);
      }
      if (flowIds != null && flowIds.size() > 0) {
        for (String flowId : flowIds) {
          Flow remoteFlow = flowStore.flows.get(flowId);
          if (remoteFlow != null)
            if (!remoteFlow.clientElementId.isEmpty() ||
                ClientElementSelector.isValid(remoteFlow.clientElementSelector)) {
            ElementSearchObject searchObject = new ElementSearchObject(remoteFlow.campaignId,
                pageName, remoteFlow.clientFragmentId, remoteFlow.clientElementId,
                remoteFlow.marginFilter, remoteFlow.clientElementSelector);
            if (remoteFlow.repeatTrigger) {
              searchObject.setRepeatTrigger(true);
            }
            // Already triggered searches are dropped; repeat-trigger searches are not added to the
            // set when their campaign is shown, so they are searched again on later runs.
            if (!triggeredSearchIds.contains(searchObject.getSearchId())) {
              searchObjects.add(searchObject);
            }
          }
        }
      }
    } else if (Plotline.getInstance().getStudyShown()) {
      FlowStep flow = FlowController.getInstance().currentFlowStep;
      // For an element step that is not sticky or shows a backdrop, any change of its anchor
      // rectangle from lastAnchorRect dismisses it; nothing is compared if no previous rectangle
      // was recorded.
      if (flow != null && FlowStep.TYPES_ELEMENT.contains(flow.stepType) &&
          (!flow.isSticky || flow.showBackdrop)) {
        PlotlineInternal.getInstance().getPositionCallback().
            getViewPosition(Plotline.getInstance().getResumedActivity(),
                        flow.clientFragmentId, flow.clientElementId,
                            flow.clientElementSelector,
                        viewPosition -> {
          try {
            RectF previousRect = FlowController.getInstance().lastAnchorRect;
            if (previousRect == null) return;
            RectF currentRect = null;
            // A missing view leaves currentRect null, which fails the equality test below, so the
            // step is dismissed.
            if (viewPosition != null) {
              Layout layout = flow.layout;
              currentRect = viewPosition.getAnchorRect(layout.offsetX, layout.offsetY);
            }
            if (currentRect != null && currentRect.equals(previousRect)) {
              return;
            }
            DebugHelper.log("FlowStep out of place, dismissing");
            // handleAction is invoked only while the active view is showing, so a step already
            // closed is not dismissed again.
            if (FlowController.getInstance().activeView.isShowing()) {
              FlowController.getInstance().activeView.handleAction(
                  flow.stepId, null, null, null,
                  null, true, true);
            }
          } catch (Exception e) {
            DebugHelper.logException(e);
          }
        });
      } else if (flow != null && (
        !flow.clientElementId.isEmpty() ||
             ClientElementSelector.isValid(flow.clientElementSelector))) {
        // Other element-anchored steps (sticky without backdrop, or a non-element type with a
        // target) may move with the page and are dismissed only when the view is gone or falls
        // outside the screen under the step's margin filter.
        PlotlineInternal.getInstance().getPositionCallback().getViewPosition(Plotline.getInstance().getResumedActivity(),
              flow.clientFragmentId, flow.clientElementId, flow.clientElementSelector, (viewPosition) -> {
                try {
                  RectF currentRect = null;
                  if (viewPosition != null) {
                    Layout layout = flow.layout;
                    currentRect = viewPosition.getAnchorRect(layout.offsetX, layout.offsetY);
                  }

                  if (currentRect == null || !FlowViewUtils
                    .isWithinScreen(Track.findActivity(context),
                      currentRect, flow.marginFilter)) {
                    DebugHelper.log("FlowStep out of place, dismissing");
                    if (FlowController.getInstance().activeView.isShowing()) {
                      FlowController.getInstance().activeView.handleAction(
                        flow.stepId, null, null, null,
                        null, true, true);
                    }
                  }
                } catch (Exception e) {
                  DebugHelper.logException(e);
                }
              });
      }
    }

    // While a study is shown no presence search runs; the page is only polled again.
    if (Plotline.getInstance().getStudyShown()) {
      scheduleInspect(context);
      return;
    }

    if (searchObjects.size() > 0) {
      JSONArray objects = new JSONArray();
      for (ElementSearchObject obj : searchObjects) {
        objects.put(obj.clientElementId + "," + obj.clientFragmentId);
      }
      DebugHelper.log("Inspect Element:" + objects.toString());
    }
    // Every search object handed to the listener is treated as found; the next inspection is
    // scheduled from inside it, so polling continues only once it is invoked.
    PlotlineInternal.getInstance().getPositionCallback().areViewsPresent(activity, searchObjects, new PlotlineViewsPresenceListener() {
      @Override
      public void onViewsPresent(List<ElementSearchObject> searchObjects) {
        boolean hasActive = false;
        List<Campaign> eligibleFlowCandidates = new ArrayList<>();
        // PAGE flows with no trigger events are candidates on every run if they belong to a
        // journey or have triggerSource "BE", independent of any element search.
        for (Map.Entry<String, Flow> entry : flowStore.flows.entrySet()) {
          Flow flow = entry.getValue();
          if (flow == null) continue;
          if (flow.flowType.equals("PAGE")) {
            if (flow.triggerEvents.size() == 0) {
              if (flow.journeyId != null || flow.triggerSource.equals("BE")) {
                eligibleFlowCandidates.add(flow);
              }
            }
          }
        }
        for (ElementSearchObject object : searchObjects) {
          // A found active step marks its search id as triggered and takes priority below, so the
          // eligibility check is skipped for this run.
          if (object.getActiveFlow()) {
            hasActive = true;
            triggeredSearchIds.add(object.getSearchId());
          } else {
            Flow foundFlow = Plotline.getInstance().getFlowStore().flows.get(object.flowId);
            if (foundFlow != null) {
              eligibleFlowCandidates.add(foundFlow);
            }
          }
        }

        if (hasActive) {
          Plotline.getInstance().getFlowStore().showFlow(context, null, false);
        } else if (eligibleFlowCandidates.size() > 0) {
          DebugHelper.log("Eligibility check start with " + eligibleFlowCandidates.size() +
                          " campaigns");
          // Eligibility logic for the campaigns. Find those which are eligible and show them
          Campaign.checkEligibility(eligibleFlowCandidates, (eligibleFlows, rejectedCampaigns) -> {
            DebugHelper.log("Found Eligible campaigns: " + eligibleFlows.size());
            if (eligibleFlows.size() == 0) return;
            try {
              List<String> flowIds = new ArrayList<>();
              // Only FLOW campaigns still in the store mark their search objects as triggered;
              // every eligible campaign is still passed to Track.showCampaigns.
              for (Campaign campaign : eligibleFlows) {
                if (campaign.campaignType.equals("FLOW")) {
                  Flow flow = Plotline.getInstance().getFlowStore().flows
                    .get(campaign.campaignId);
                  if (flow != null) {
                    flowIds.add(flow.campaignId);
                  }
                }
              }
              // Example: if flows A (one-shot) and B (repeat trigger) are both eligible, A's
              // search id is recorded and skipped on later runs while B's is not, so B is searched
              // for again.
              for (ElementSearchObject searchObject : searchObjects) {
                if (flowIds.contains(searchObject.flowId)) {
                  // If it is not a retriggering campaign, prevent it from being
                  // searched for in the future
                  if (!searchObject.getRepeatTrigger()) {
                    triggeredSearchIds.add(searchObject.getSearchId());
                  }
                }
              }
              Track.showCampaigns(eligibleFlows, null,
                null, null, context, false);
            } catch (Exception e) {
              DebugHelper.logException(e);
            }
          });
        }
        scheduleInspect(context);

        if (searchObjects.size() > 0) {
          JSONArray objects = new JSONArray();
          for (ElementSearchObject obj : searchObjects) {
            objects.put(obj.clientElementId + "," + obj.clientFragmentId);
          }
          DebugHelper.log("Elements Found:" + objects.toString());
        }
      }
    });
  }


  /**
   * Lets one-shot searches that already triggered be found and shown again on later runs.
   */
  public void clearTriggeredSearchIds() {
    try {
      triggeredSearchIds.clear();
    } catch (Exception e) {
      DebugHelper.logException(e);
    }
  }



  /**
   * Each call posts a single delayed inspectPage on the main looper after the search interval, so
   * inspectPage runs on the main thread.
   */
  public void scheduleInspect(Context context) {
    Handler handler = new Handler(Looper.getMainLooper());
    handler.postDelayed(() -> { inspectPage(context); },
        Plotline.getInstance().getSearchIntervalMillis());
  }
}
