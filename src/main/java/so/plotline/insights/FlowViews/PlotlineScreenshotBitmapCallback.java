package so.plotline.insights.FlowViews;

import android.graphics.Bitmap;

public interface PlotlineScreenshotBitmapCallback {
    // A null bitmap means the capture failed
    void onBitmap(Bitmap bitmap);
}
