/*
 * Shows a numbered Material badge pinned to the top-end corner of an anchor view, styled and
 * offset from a flow step's layout, and passes step actions on to the listener. show() builds the
 * drawable and queues its attachment on the anchor's message queue. dismiss() queues detachment of
 * that same drawable, so it relies on show() having run first. isShowing() reads only the attached
 * flag, which changes as soon as the work is posted.
 */
package so.plotline.insights.FlowViews.BadgeView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.badge.BadgeUtils;

import so.plotline.insights.FlowController.ActionListener;
import so.plotline.insights.FlowController.FlowView;
import so.plotline.insights.FlowViews.FlowViewUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.R;

public class BadgeFlowView implements FlowView {
    public FlowStep flowStep;
    public ActionListener actionListener;
    public Activity activity;
    public BadgeDrawable badgeDrawable;
    public boolean attached = false;
    public View anchorView;

    public BadgeFlowView(Activity activity, View anchorView, FlowStep flowStep, ActionListener actionListener) {
        this.activity = activity;
        this.flowStep = flowStep;
        this.actionListener = actionListener;
        this.anchorView = anchorView;
    }

    @SuppressLint("UnsafeExperimentalUsageError")
    @Override
    public void show() {
        if (anchorView == null) {
            return;
        }

        // Badge attributes are resolved against the plotline_modal style wrapped around the
        // activity.
        Context context = new ContextThemeWrapper(activity, R.style.plotline_modal);
        badgeDrawable = BadgeDrawable.create(context);

        badgeDrawable.setBadgeGravity(BadgeDrawable.TOP_END);
        // Offsets are stored in dp and truncated to whole pixels after conversion.
        badgeDrawable.setHorizontalOffset(
                (int) FlowViewUtils.dpToPx(flowStep.layout.offsetX)
        );
        badgeDrawable.setVerticalOffset(
                (int) FlowViewUtils.dpToPx(flowStep.layout.offsetY)
        );

        if (StyleHelper.isValidHexColor(flowStep.layout.styles.bgColor)) {
            badgeDrawable.setBackgroundColor(
                    Color.parseColor(flowStep.layout.styles.bgColor)
            );
        }

        // An empty value, or one that is not a whole number, leaves the badge without a number.
        if (!flowStep.layout.value.equals("")) {
            try {
                badgeDrawable.setNumber(Integer.parseInt(flowStep.layout.value));
            } catch (NumberFormatException ignored) {
                // not a whole number: no number is shown
            }
        }

        if (StyleHelper.isValidHexColor(flowStep.layout.styles.fontColor)) {
            badgeDrawable.setBadgeTextColor(
                    Color.parseColor(flowStep.layout.styles.fontColor)
            );
        }

        // A dismissAfter of zero reports the step to the listener as dismissed (last flag true)
        // before the badge is even attached.
        if (flowStep.dismissAfter == 0) {
            handleAction(flowStep.stepId, null, null, null, null, false, true);
        }

        try {
            // Attachment runs later on the anchor's UI thread, so attached becomes true once the
            // post is queued, not once the badge is drawn.
            anchorView.post(() -> {
                BadgeUtils.attachBadgeDrawable(badgeDrawable, anchorView);
            });
            attached = true;
        } catch (Exception ex) {
            DebugHelper.logException(ex);
        }
    }

    @SuppressLint("UnsafeExperimentalUsageError")
    @Override
    public void dismiss() {
        if (anchorView == null) {
            return;
        }

        try {
            // Detaches the drawable created in show(); posting to the same queue keeps this after
            // any pending attach.
            anchorView.post(() -> {
                BadgeUtils.detachBadgeDrawable(badgeDrawable, anchorView);
            });
            attached = false;
        } catch (Exception ex) {
            DebugHelper.logException(ex);
        }
    }

    @Override
    public boolean isShowing() {
        return attached;
    }

    @Override
    public void handleAction(String stepId, String type, String value, String target, String expiryTime, Boolean requireDismiss, Boolean isDismissed) {
        // Every argument is forwarded unchanged; with no listener the action is dropped.
        if (null != this.actionListener) {
            this.actionListener.onAction(stepId, type, value, target, expiryTime, requireDismiss, isDismissed);
        }
    }
}
