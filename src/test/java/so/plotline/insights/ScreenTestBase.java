package so.plotline.insights;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import androidx.fragment.app.FragmentActivity;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.Helpers.WebViewHelper;
import so.plotline.insights.Modal.TestOverlay;
import so.plotline.insights.Models.ViewPosition;

/** For tests with a started activity: process-wide singletons reset, views placed, positions asked. */
public abstract class ScreenTestBase extends SdkTestBase {
  protected FrameLayout content;

  @Before
  @After
  public void resetSingletons() {
    PlotlineInternal.instance = null;
    WebViewHelper.instance = null;
    FlowController.instance = null;
    FlowController.focusListener = null;
    TestOverlay.instance = null;
  }

  /** A flow that the page inspector triggers once the element is on the page. */
  protected static String elementFlow(String flowId, String page, String elementId) {
    return "{\"flowId\":\"" + flowId + "\",\"flowType\":\"ELEMENT\",\"triggerEvents\":[\"" + page
        + "\"],\"clientElementId\":\"" + elementId + "\",\"userFilters\":[],\"dismissEvents\":[]}";
  }

  protected static String withConfig(String extra) {
    return MIN_CONFIG.substring(0, MIN_CONFIG.length() - 1) + "," + extra + "}";
  }

  /**
   * Starts and resumes an activity whose content is an empty FrameLayout, and gives its window
   * what a device gives a resumed activity: app visibility (Robolectric's window session on SDK 35
   * leaves it off, so every view would report window visibility GONE) and window focus.
   */
  protected FragmentActivity startActivity() {
    ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
    FragmentActivity activity = controller.get();
    content = new FrameLayout(activity);
    activity.setContentView(content);
    activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    controller.windowFocusChanged(true);
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  protected <V extends View> V place(V view, int left, int top, int width, int height) {
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
    params.leftMargin = left;
    params.topMargin = top;
    content.addView(view, params);
    shadowOf(Looper.getMainLooper()).idle();
    return view;
  }

  /** What the current position callback reports for the element (null: not visible). */
  protected ViewPosition positionOf(Activity activity, String elementId) {
    AtomicReference<ViewPosition[]> result = new AtomicReference<>();
    PlotlineInternal.getInstance().getPositionCallback()
        .getViewPosition(activity, "", elementId, null, p -> result.set(new ViewPosition[] {p}));
    waitFor(() -> result.get() != null);
    return result.get()[0];
  }

  /** Like waitFor, but also moves the main looper's clock on, so the page inspector polls again. */
  protected void pumpUntil(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in 10 s");
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
