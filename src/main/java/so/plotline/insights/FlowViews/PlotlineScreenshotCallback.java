package so.plotline.insights.FlowViews;

import android.app.Activity;

/**
 * Takes a screenshot of the activity for page capture. PlotlineInternal holds the default one; an
 * app can replace it through PlotlineInternal.setScreenshotCallback.
 */
public interface PlotlineScreenshotCallback {
    void onScreenshot(Activity activity, PlotlineScreenshotBitmapCallback screenshotCompleteListener);
}
