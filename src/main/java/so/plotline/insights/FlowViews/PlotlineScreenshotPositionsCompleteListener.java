package so.plotline.insights.FlowViews;

import org.json.JSONArray;

public interface PlotlineScreenshotPositionsCompleteListener {
    // Items hold clientElementId, clientFragmentId, isWidget and position {x, y, width, height}
    void onPositionsReady(JSONArray positions);
}
