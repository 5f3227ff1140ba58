/*
 * Routes a coachmark's dismissal back through the ViewPositionListener that built it: the step is
 * reported to its action listener as dismissed by the user, like a touch outside a tooltip, and
 * the flow controller then dismisses the coachmark's flow view and runs the step's dismiss action.
 */
package so.plotline.insights;

public class CoachmarkDismissListener {
    public final ViewPositionListener owner;

    public CoachmarkDismissListener(ViewPositionListener owner) {
        this.owner = owner;
    }

    public void onDismiss() {
        if (owner.actionListener != null) {
            owner.actionListener.onAction(owner.flowStep.stepId, null, null, null, null, true, true);
        }
    }
}
