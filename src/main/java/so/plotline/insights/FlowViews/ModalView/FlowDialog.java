/*
 * Shows one flow step as a dialog with a transparent theme. create stores the step and listener,
 * makes the dialog non-cancelable when dismissAfter is -1, builds the step's view and hands it to
 * attachContent. attachContent puts the view into the layout's dialog container, styled with the
 * step's background colour and corner radius. It then finds the first WebView in that view and
 * records its on-screen bounds once laid out. dispatchTouchEvent uses those bounds to send touches
 * inside them straight to the WebView, and a cancel is reported to the action listener.
 */
package so.plotline.insights.FlowViews.ModalView;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.FlowViews.FlowViewUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.R;
import so.plotline.insights.FlowController.ActionListener;

public class FlowDialog extends Dialog {

    public FlowStep currentStep;
    public ActionListener actionListener;
    public WebView webView;
    public RectF webViewBounds;

    public FlowDialog(@NonNull Context context) {
        super(context, R.style.plotline_dialog_transparent);
        View content = LayoutInflater.from(context).inflate(R.layout.plotline_dialog_layout, null);
        setContentView(content);
        // Relies on currentStep having been set, as create does, before the user can cancel.
        setOnCancelListener(dialogInterface -> {
            if(actionListener != null) {
                actionListener.onAction(currentStep.stepId, null, null, null, null, false, true);
            }
        });
    }

    public static FlowDialog create(Activity activity, FlowStep step, ActionListener actionListener) {
        FlowDialog dialog = new FlowDialog(activity);
        dialog.setCurrentStep(step);
        dialog.setActionListener(actionListener);
        // dismissAfter of -1 turns off back-press and outside-touch cancelling, so the dialog only
        // closes through code.
        if (step != null && step.dismissAfter.equals(-1)) {
            dialog.setCancelable(false);
        }
        View content = FlowViewBuilder.createFlowView(activity, step, actionListener);
        // A null view means the step could not be built; the caller gets null and the dialog is
        // dropped without being shown.
        if(content == null) {
            return null;
        }
        dialog.attachContent(content);
        return dialog;
    }

    /**
     * Depth-first, pre-order search: returns the first WebView met, checking the view itself
     * before its children, or null if the tree has none.
     */
    public static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView web = findWebView(group.getChildAt(i));
                if (web != null) return web;
            }
        }
        return null;
    }

    public void setCurrentStep(FlowStep currentStep) { this.currentStep = currentStep; }

    public void setActionListener(ActionListener actionListener) { this.actionListener = actionListener; }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // Before the posted measurement in attachContent has run, webViewBounds is not set;
            // any exception here is logged and the event falls back to normal dispatch.
            if (webView != null && webViewBounds.contains(ev.getRawX(), ev.getRawY())) {
                // Shifts the event so x becomes rawX minus the WebView's screen left, and likewise
                // for y; for example rawX 300, x 280 and left 50 give a new x of 250, relative to
                // the WebView.
                ev.offsetLocation(ev.getRawX() - ev.getX() - webViewBounds.left, ev.getRawY() - ev.getY() - webViewBounds.top);
                return webView.dispatchTouchEvent(ev);
            }
        } catch (Exception err) {
            DebugHelper.logException(err);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Logs any exception from dismiss instead of letting it reach the caller.
     */
    public void dismissSafely() {
        try {
            dismiss();
        } catch (Exception err) {
            DebugHelper.logException(err);
        }
    }

    public void attachContent(View content) {
        // currentStep must be set before this call, because styling and the null check read it
        // rather than taking a step argument.
        LinearLayout dialogLayout = this.findViewById(R.id.ll_dialog_layout);

        FlowStep step = currentStep;

        if (step != null) {
            if (StyleHelper.isValidHexColor(step.layout.styles.bgColor))
                dialogLayout.setBackgroundColor(Color.parseColor(step.layout.styles.bgColor));
            // Set corner radius if any
            if (step.layout.styles.borderRadius != 0 && StyleHelper.isValidHexColor(step.layout.styles.bgColor)) {
                // All eight radii are equal, giving the same rounding on each corner; this
                // drawable replaces the plain colour set just above.
                float radius = FlowViewUtils.dpToPx(step.layout.styles.borderRadius);
                float[] outerR = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};

                ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
                shapeDrawable.getPaint().setColor(Color.parseColor(step.layout.styles.bgColor));
                dialogLayout.setBackground(shapeDrawable);
            }
            dialogLayout.addView(content);
            webView = findWebView(content);

            if (webView != null) {
                // Posting waits until after layout, so the screen location and size are real
                // rather than zero; the bounds are captured once and not refreshed if the view
                // moves later.
                webView.post(() -> {
                    try {
                        int[] location = new int[2];
                        webView.getLocationOnScreen(location);
                        webViewBounds = new RectF(location[0], location[1], location[0] + webView.getWidth(), location[1] + webView.getHeight());
                    } catch (Exception err) {
                        DebugHelper.logException(err);
                    }
                });
            }
        } else {
            // Without a step there is nothing to show, so the dialog closes itself.
            dismissSafely();
        }
    }
}
