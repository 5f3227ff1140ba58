/*
 * Presents a CoachmarkView as a flow step: show adds it over the window's decor view with the
 * given layout params, dismiss removes it again, and step actions go to the action listener of
 * the ViewPositionListener that built it.
 */
package so.plotline.insights;

import android.view.ViewGroup;

import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkView;
import so.plotline.insights.Helpers.DebugHelper;

public class CoachmarkFlowView implements FlowController.FlowView {
    public final ViewPositionListener owner;
    public final ViewGroup rootView;
    public final CoachmarkView coachmarkView;
    public final ViewGroup.LayoutParams layoutParams;

    public CoachmarkFlowView(ViewPositionListener owner, ViewGroup rootView, CoachmarkView coachmarkView, ViewGroup.LayoutParams layoutParams) {
        this.owner = owner;
        this.rootView = rootView;
        this.coachmarkView = coachmarkView;
        this.layoutParams = layoutParams;
    }

    @Override
    public void show() {
        if (coachmarkView.getParent() == null) {
            rootView.addView(coachmarkView, layoutParams);
        }
    }

    @Override
    public void dismiss() {
        try {
            rootView.removeView(coachmarkView);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public boolean isShowing() {
        return coachmarkView.getParent() != null;
    }

    @Override
    public void handleAction(String stepId, String action, String effect, String target, String platform, Boolean requireDismiss, Boolean isDismissed) {
        if (owner.actionListener != null) {
            owner.actionListener.onAction(stepId, action, effect, target, platform, requireDismiss, isDismissed);
        }
    }
}
