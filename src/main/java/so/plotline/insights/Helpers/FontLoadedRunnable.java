/*
 * Hands a loaded typeface to the listener held by a FontRequestCallback when posted; if that call
 * throws, the listener is called again with null.
 */
package so.plotline.insights.Helpers;

import android.graphics.Typeface;

public class FontLoadedRunnable implements Runnable {
  public final Typeface typeface;
  public final FontRequestCallback callback;

  public FontLoadedRunnable(FontRequestCallback callback, Typeface typeface) {
    this.callback = callback;
    this.typeface = typeface;
  }

  @Override
  public void run() {
    try {
      callback.fontListener.onFontLoaded(typeface);
    } catch (Exception e) {
      DebugHelper.logException(e);
      callback.fontListener.onFontLoaded(null);
    }
  }
}
