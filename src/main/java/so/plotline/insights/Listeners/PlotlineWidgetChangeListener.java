package so.plotline.insights.Listeners;

/**
 * Tells whether the stored widget of an element differs from the one being shown.
 */
public interface PlotlineWidgetChangeListener {
    void didWidgetChange(boolean changed);
}
