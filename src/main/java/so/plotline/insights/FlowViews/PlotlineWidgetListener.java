package so.plotline.insights.FlowViews;

/**
 * Host-app callback with the size in dp of the widget shown in a PlotlineWidget; (0, 0) means
 * nothing is shown.
 */
public interface PlotlineWidgetListener {
    void onWidgetReady(int width, int height);
}
