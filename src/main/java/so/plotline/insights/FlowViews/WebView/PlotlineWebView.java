/*
 * Hosts a step's web content in a WebView and links the page to the flow controller. The
 * constructor enables JavaScript and DOM storage, installs ChromeClient, loads the step value as a
 * URL or as HTML with a base URL, and registers a JsBridge under the JavaScript name "Plotline". A
 * click from the page goes through JsBridge.onClick, then the anonymous ActionListener, then
 * dispatchAction, and reaches actionListener only when one is set. ChromeClient shows fullscreen
 * video in a dialog and puts the activity's UI flags and orientation back when it ends.
 */
package so.plotline.insights.FlowViews.WebView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import so.plotline.insights.FlowController;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;
import so.plotline.insights.Track;

public class PlotlineWebView extends WebView {
  // Forwards actions to Plotline, if set
  public FlowController.ActionListener actionListener;
  // Save the current activity for fullscreen dialog
  public Activity activity;
  public ChromeClient chromeClient;

  @SuppressLint("SetJavaScriptEnabled")
  public PlotlineWebView(@NonNull Context context, Layout stepLayout) {
    super(context);
    // Resolved once here; ChromeClient reads and changes this activity's window flags and
    // orientation during fullscreen.
    activity = Track.findActivity(context);

    getSettings().setJavaScriptEnabled(true);
    getSettings().setDomStorageEnabled(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      getSettings().setMediaPlaybackRequiresUserGesture(false);
    }

    chromeClient = new ChromeClient();

    getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    setWebChromeClient(chromeClient);

    // Both tags must be present for the value to count as a page; a value with "<html>" but no
    // "</html>", or with upper-case tags, is loaded as a URL.
    if (!stepLayout.value.contains("<html>") || !stepLayout.value.contains("</html>")) {
      // If the value is not HTML, load it as a URL
      loadUrl(stepLayout.value);
    } else {
      // If value is HTML, load data with base url
      loadDataWithBaseURL(stepLayout.webViewSettings.baseUrl, stepLayout.value, "text/html", "UTF-8", null);
    }

    // WebView's debugging switch is static, so turning it on here enables remote inspection for
    // every WebView in the process.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Plotline.getInstance().getShouldEnableDebug())
      WebView.setWebContentsDebuggingEnabled(true);
    // Add a JS-bridge to get access to the methods
    addJavascriptInterface(new JsBridge(context, new ActionListener() {
      @Override
      public void onAction(String stepId, String action, String effect, String target, String platform, boolean requireDismiss, boolean isDismissed) {
        dispatchAction(stepId, action, effect, target, platform, requireDismiss, isDismissed);
      }
    }), "Plotline");
  }

  // Attach the listener that receives the web view's actions
  public void setActionListener(FlowController.ActionListener actionListener) {
    this.actionListener = actionListener;
  }

  /**
   * Actions that arrive while no listener is attached are dropped, not queued.
   */
  public void dispatchAction(String stepId, String action, String effect, String target, String platform, Boolean requireDismiss, Boolean isDismissed) {
    if (actionListener != null) {
      actionListener.onAction(stepId, action, effect, target, platform, requireDismiss, isDismissed);
    }
  }

  /**
   * Its fields hold the fullscreen state that onShowCustomView fills and onHideCustomView clears.
   */
  public class ChromeClient extends WebChromeClient {
    public View customView;
    public CustomViewCallback customViewCallback;

    public int savedOrientation;
    public int savedUiVisibility;

    public AlertDialog fullscreenDialog;

    @Override
    public void onHideCustomView() {
      try {
        // The dialog goes first so the video leaves the screen before the activity's flags and
        // orientation come back.
        if (fullscreenDialog != null) {
          fullscreenDialog.dismiss();
          fullscreenDialog = null;
        }

        activity.getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
        activity.setRequestedOrientation(savedOrientation);

        customViewCallback.onCustomViewHidden();
        // The saved orientation is set once more after the callback, so the activity's own
        // setting, a fixed orientation too, holds after exit.
        activity.setRequestedOrientation(savedOrientation);

        // Cleared last so the next onShowCustomView opens a fresh session instead of taking the
        // close branch.
        customView = null;
      } catch (Exception e) {
        DebugHelper.logException(e);
      }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
      try {
        // A show while one is already active acts as a toggle: it closes the current fullscreen
        // view and ignores the new view and callback.
        if (customView != null) {
          onHideCustomView();
          return;
        }

        customView = view;
        savedUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        savedOrientation = activity.getRequestedOrientation();
        customViewCallback = callback;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.FullScreenDialogStyle);
        // Not cancelable, so the back key cannot dismiss the dialog; it closes through
        // onHideCustomView, which also restores the activity.
        builder.setCancelable(false);
        this.fullscreenDialog = builder.create();

        FrameLayout decor = (FrameLayout) fullscreenDialog.getWindow().getDecorView();
        decor.addView(customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        Window window = fullscreenDialog.getWindow();
        if (window != null) {
          WindowManager.LayoutParams lp = window.getAttributes();
          lp.width = WindowManager.LayoutParams.MATCH_PARENT;
          lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        }

        fullscreenDialog.show();

        // Applied after show(), on the dialog's own window, to hide the status and navigation bars
        // and lay the video out beneath them.
        fullscreenDialog.getWindow().getDecorView().getRootView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // Lets the video rotate as the user's rotation setting allows, whatever orientation the
        // activity had requested.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
      } catch (Exception e) {
        DebugHelper.logException(e);
      }
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
      // A new ARGB bitmap has every pixel transparent, so WebView draws an empty poster before a
      // video starts.
      return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
    }
  }

  public interface ActionListener {
    void onAction(String stepId, String action, String effect, String target, String platform, boolean requireDismiss, boolean isDismissed);
  }

  public class JsBridge {
    public Context context;
    public ActionListener listener;

    public JsBridge(Context context, ActionListener plotlineWebViewListener) {
      this.context = context;
      this.listener = plotlineWebViewListener;
    }

    /**
     * Exposed to page scripts as Plotline.onClick(...); WebView calls it on its own background
     * thread, not the UI thread, and exceptions are logged rather than thrown back to the page.
     */
    @JavascriptInterface
    public void onClick(String action, String effect, String target, String platform, boolean requireDismiss, boolean isDismissed) {
      try {
        if (listener != null) {
          // The step id is not supplied by the page; it is read from FlowController when the click
          // arrives.
          listener.onAction(FlowController.getCurrentStepId(), action, effect, target, platform, requireDismiss, isDismissed);
        }
      } catch (Exception e) {
        DebugHelper.logException(e);
      }
    }
  }
}
