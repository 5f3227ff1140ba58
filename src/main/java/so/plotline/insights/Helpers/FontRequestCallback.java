package so.plotline.insights.Helpers;

import android.graphics.Typeface;
import android.os.Handler;

import androidx.core.provider.FontsContractCompat;

/**
 * Hands the font that the downloadable-fonts provider returns, or null when the request fails, to
 * the listener on the handler's thread. Only the first result is delivered.
 */
public class FontRequestCallback extends FontsContractCompat.FontRequestCallback {
  public final Handler handler;
  public FontLoader.FontListener fontListener;
  public boolean delivered = false;

  public FontRequestCallback(Handler handler, FontLoader.FontListener fontListener) {
    this.handler = handler;
    this.fontListener = fontListener;
  }

  @Override
  public void onTypefaceRetrieved(Typeface typeface) {
    deliver(typeface);
  }

  @Override
  public void onTypefaceRequestFailed(int reason) {
    DebugHelper.log("Font request failed with reason " + reason);
    deliver(null);
  }

  public void deliver(Typeface typeface) {
    synchronized (this) {
      if (delivered || fontListener == null) return;
      delivered = true;
    }
    FontLoadedRunnable runnable = new FontLoadedRunnable(this, typeface);
    if (handler == null || !handler.post(runnable)) {
      runnable.run();
    }
  }
}
