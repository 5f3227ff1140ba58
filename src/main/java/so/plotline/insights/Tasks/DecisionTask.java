/*
 * Queues decision campaigns and periodically reports whether each one is currently eligible. A
 * one-thread scheduler calls evaluateDecisions at a fixed rate. That method snapshots the queue
 * under the lock and runs Campaign.checkEligibility on the snapshot. For each outcome it removes
 * the campaign and sends a "decision" flow action of "yes" or "no". The lock guards every add and
 * remove done through this class on the shared list.
 */
package so.plotline.insights.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Network.InsightsApi;
import so.plotline.insights.Plotline;

public class DecisionTask {
  public final ScheduledExecutorService scheduler;
  public final int intervalSeconds;

  public final ReentrantLock lock = new ReentrantLock();

  /**
   * Holds each queued decision flow at most once per campaignId, as addDecisionFlow enforces;
   * entries are dropped through removeDecisionFlow once a decision is sent.
   */
  public List<Campaign> decisionFlows = new ArrayList<>();

  /**
   * The interval is both initial delay and period, so the first evaluation comes one full interval
   * after construction; scheduleAtFixedRate rejects a period of zero or less with
   * IllegalArgumentException.
   */
  public DecisionTask(int _interval) {
    intervalSeconds = _interval;
    scheduler = Executors.newScheduledThreadPool(1);
    DebugHelper.log("DecisionTask initialized with intervalTime:" + intervalSeconds);
    schedule();
  }

  /**
   * Does nothing when no decision task exists, so decision flows arriving before one is created or
   * after stopDecisionTask are dropped.
   */
  public static void onDecisionFlow(Flow flow) {
    if(Plotline.getInstance().getDecisionTask() != null) {
      // Queue the flow on the decision task if it is a decision flow
      if (flow.flowType != null && flow.flowType.equals("DECISION")) {
        (Plotline.getInstance().getDecisionTask()).addDecisionFlow(flow);
      }
    }
  }

  public static void stopDecisionTask() {
    if(Plotline.getInstance().getDecisionTask() != null) {
      try {
        (Plotline.getInstance().getDecisionTask()).stop();
        // A stopped scheduler cannot run again, so the next init creates a new task.
        Plotline.getInstance().setDecisionScheduler(null);
      } catch (Exception e) {
        DebugHelper.logException(e);
      }
    }
  }

  /**
   * Failures are caught inside the task because an exception escaping a periodic task cancels all
   * its later runs.
   */
  public final void schedule() {
    scheduler.scheduleAtFixedRate(() -> {
      try {
        DebugHelper.log("Scheduled Decision Flows: " + decisionFlows.size());
        if (!decisionFlows.isEmpty()) {
          evaluateDecisions();
        }
      } catch (Exception e) {
        DebugHelper.logException(e);
      }
    }, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
  }

  public final void stop() {
    scheduler.shutdown();
  }

  /**
   * Duplicates are detected by campaignId, so adding a flow whose campaign is already queued does
   * nothing.
   */
  public void addDecisionFlow(Flow flow) {
    lock.lock();

    boolean contains = false;
    for (Campaign decisionFlow: decisionFlows) {
      if (decisionFlow.campaignId.equals(flow.campaignId)) {
        contains = true;
      }
    }
    try {
      if (flow.flowType.equals("DECISION") && !contains) {
        DebugHelper.log("Adding Decision Flow: " + flow.campaignId);
        decisionFlows.add(flow);
      }
    } finally {
      lock.unlock();
    }
  }

  public void removeDecisionFlow(Campaign campaign) {
    lock.lock();
    DebugHelper.log("Removing Decision Flow: " + campaign.campaignId);
    try {
      // Breaking right after remove keeps the for-each iterator from advancing over a modified
      // list, which would throw ConcurrentModificationException.
      for (Campaign decisionFlow: decisionFlows) {
        if (decisionFlow.campaignId.equals(campaign.campaignId)) {
          decisionFlows.remove(decisionFlow);
          break;
        }
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * Evaluating a copy lets the eligibility check run without holding the lock, while removals made
   * by its callback go through removeDecisionFlow and take the lock themselves.
   */
  public void evaluateDecisions() {
    lock.lock();
    List<Campaign> posCampaigns;
    try {
      posCampaigns = new ArrayList<>(decisionFlows); // clone the list
    } finally {
      lock.unlock();
    }

    Campaign.checkEligibility(posCampaigns, (eligibleCampaigns, ineligibleCampaigns) -> {
      for (Campaign flow : eligibleCampaigns) {
        // An eligible campaign is dequeued even if the flow store no longer holds it; the "yes"
        // action is sent only when it does.
        removeDecisionFlow(flow);
        Flow plotlineFlow = Plotline.getInstance().getFlowStore().flows.get(flow.campaignId);
        if (plotlineFlow != null) {
          InsightsApi.sendFlowAction(flow.campaignId, null, plotlineFlow.journeyId, "decision",
              "yes", false, null, null, null);
        }
      }
      for (Campaign flow : ineligibleCampaigns) {
        Flow plotlineFlow = Plotline.getInstance().getFlowStore().flows.get(flow.campaignId);
        // An ineligible flow marked shouldSendOnlyTrue stays queued and is checked again on the
        // next tick, so it can later resolve to "yes"; other ineligible flows found in the store
        // are dequeued with "no".
        if (plotlineFlow != null && !plotlineFlow.shouldSendOnlyTrue) {
          removeDecisionFlow(flow);
          InsightsApi.sendFlowAction(flow.campaignId, null, plotlineFlow.journeyId,"decision",
              "no", false, null, null, null);
        }
      }
    });
  }
}
