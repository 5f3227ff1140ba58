package so.plotline.insights.Models;

/**
 * Notification settings the host app passes to PlotlinePush.setPlotlineNotificationMetaData:
 * the drawable resource used as the notifications' small icon.
 */
public class PlotlineNotificationConfig {
    public int smallIcon;

    public PlotlineNotificationConfig(int smallIconResId) {
        this.smallIcon = smallIconResId;
    }
}
