/*
 * Presents a flow step inside a Material bottom sheet dialog. create() builds the dialog and
 * stores the step and listener. It blocks cancelling for steps that must be acted on, then asks
 * FlowViewBuilder for the step's content and hands it to populate(). populate() styles the inner
 * container and adds the content. Cancelling by back press or outside tap reports the step as
 * dismissed through the listener, so flowStep must be set before the dialog can be cancelled.
 */
package so.plotline.insights.FlowViews.BottomSheetViews;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import so.plotline.insights.FlowController.ActionListener;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.FlowViews.FlowViewUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;

public class BottomSheetView extends BottomSheetDialog {
    public FlowStep flowStep;
    public ActionListener actionListener;

    /*
    * Constructor passes the context to BottomSheetDialog class and sets up the content view and cancel listener.
    * Parameters : context - context of the activity with which the dialog is associated.
    * */
    public BottomSheetView(@NonNull Context context) {
        // The transparent modal style and the inflated plotline_dialog_layout supply the
        // ll_dialog_layout container that populate() later fills.
        super(context, R.style.plotline_modal_transparent);
        // Setting the content view as our custom layout.
        setContentView(LayoutInflater.from(context).inflate(R.layout.plotline_dialog_layout, null));

        // Sets a listener to call when the dialog is canceled.(hardware/back button)
        setOnCancelListener(dialog -> {
            if (null != actionListener) {
                // flowStep is read when the cancel fires, so setFlowStep() must have been called
                // by then; the call passes false for requireDismiss and true for isDismissed.
                actionListener.onAction(flowStep.stepId, null, null, null, null, false, true);
            }
        });
    }

    /*
    * static method to instantiate class
    * Parameters : activity - activity with which the dialog is associated,
    *              flowStep - FlowStep object that will be associated with the dialog,
    *              actionListener - an implementation of ActionListener,
    * Return value : BottomSheetView object, or null if no content view could be built,
    * */
    public static BottomSheetView create(Activity activity, FlowStep flowStep, ActionListener actionListener) {
        BottomSheetView bottomSheet = new BottomSheetView(activity);
        bottomSheet.setFlowStep(flowStep);
        bottomSheet.setActionListener(actionListener);

        // if not dismiss after any time, this means user has to take action necessarily to dismiss/delete the flow
        // we disable the other action for dismiss, like tapping outside and back button
        if (null != flowStep && flowStep.dismissAfter.equals(-1)) {
            bottomSheet.setCancelable(false);
        }

        View view = FlowViewBuilder.createFlowView(
                activity,
                flowStep,
                actionListener
        );
        // The dialog built above is dropped and callers get null, so they must check before
        // calling show().
        if (null == view) {
            return null;
        }
        bottomSheet.populate(view);
        return bottomSheet;
    }

    public void setFlowStep(FlowStep flowStep) {
        this.flowStep = flowStep;
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Dismissal failures are logged instead of thrown.
     */
    public void dismissSafely() {
        try {
            this.dismiss();
        } catch (Exception ex) {
            DebugHelper.logException(ex);
        }
    }

    /**
     * Expects the content layout to be set and flowStep assigned; with no step the dialog
     * dismisses itself and adds nothing.
     */
    public void populate(View view) {
        LinearLayout linearLayout = findViewById(R.id.ll_dialog_layout);

        if (null == flowStep) {
            dismissSafely();
            return;
        } else {
            // static styling
            if (StyleHelper.isValidHexColor(flowStep.layout.styles.bgColor)) {
                linearLayout.setBackgroundColor(
                        Color.parseColor(flowStep.layout.styles.bgColor)
                );
            }
            // A non-zero radius replaces the plain background with a shape rounded only on top.
            // The eight values are x/y radius pairs starting at top-left and going clockwise, so
            // the last four zeros keep the bottom corners square. The fill reuses backgroundColor.
            if (flowStep.layout.styles.borderRadius != 0 && StyleHelper.isValidHexColor(flowStep.layout.styles.bgColor)) {
                float rad = FlowViewUtils.dpToPx(flowStep.layout.styles.borderRadius);
                float[] outerR = new float[] {rad, rad, rad, rad, 0, 0, 0, 0};
                RoundRectShape roundRectShape = new RoundRectShape(
                        outerR, null, null
                );
                ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
                shapeDrawable.getPaint().setColor(
                        Color.parseColor(flowStep.layout.styles.bgColor)
                );
                linearLayout.setBackground(shapeDrawable);
            }
        }

        linearLayout.addView(view);

        // show fully expanded and cap the width in landscape
        try {
            // In non-legacy mode the sheet opens fully expanded instead of collapsed at peek
            // height, and in landscape its width is capped at landscapeWidth dp converted to
            // pixels. Any failure here is logged and leaves the sheet's default behaviour in
            // place.
            if (!Plotline.getInstance().getShouldUseLegacyMaterial()) {
                this.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

                int orientation = this.getContext().getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    int landscapeWidth = (int) FlowViewUtils.dpToPx(flowStep.layout.landscapeWidth);
                    this.getBehavior().setMaxWidth(landscapeWidth);
                }
            }
        } catch (Exception ex) {
            DebugHelper.logException(ex);
        }
    }
}
