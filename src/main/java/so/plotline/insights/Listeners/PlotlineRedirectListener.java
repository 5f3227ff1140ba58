package so.plotline.insights.Listeners;

import java.util.Map;

/**
 * Host-app callback for CALLBACK actions; params are the key/value pairs of the action target.
 */
public interface PlotlineRedirectListener {
    void onPlotlineRedirect(Map<String, String> params);
}
