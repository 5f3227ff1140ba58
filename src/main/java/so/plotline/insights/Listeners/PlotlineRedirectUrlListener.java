package so.plotline.insights.Listeners;

/**
 * Host-app callback for REDIRECT actions, handing over the URL instead of opening it.
 */
public interface PlotlineRedirectUrlListener {
    void onPlotlineRedirectUrl(String url);
}
