/*
 * Robolectric tests of CarouselLayout's automatic scrolling. One test runs a full modal flow whose
 * only content is a three-page carousel and checks that it starts on page one and moves on after
 * one interval; the other builds the carousel directly, removes it from its parent and adds it
 * back, checking that scrolling waits while it is off the screen. Time passes only when the main
 * looper is idled.
 */
package so.plotline.insights.FlowViews.Carousel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import java.time.Duration;
import java.util.ArrayList;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Plotline;
import so.plotline.insights.SdkTestBase;

@RunWith(RobolectricTestRunner.class)
public class CarouselLayoutTest extends SdkTestBase {

  private static String page(String text) {
    // Each page is a TEXT node 100 high.
    return "{\"layoutType\":\"TEXT\",\"padding\":[4,4,4,4],\"value\":\"" + text + "\",\"width\":-1,\"height\":100}";
  }

  private static <T extends View> T find(View root, Class<T> type, String text) {
    // With a text given, the cast assumes the type is a TextView or one of its subclasses; a null
    // text matches by type alone.
    if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) return type.cast(root);
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        T found = find(((ViewGroup) root).getChildAt(i), type, text);
        if (found != null) return found;
      }
    }
    return null;
  }

  @Test
  public void carouselOfThreePagesShowsPageOneThenMovesToPageTwo() {
    // The config is written out in full here instead of being built from MIN_CONFIG.
    initSdk("{\"events\":[\"E\"],\"attributes\":[],\"studies\":[],\"compositeCodeEvents\":[],\"flows\":[{\"flowId\":\"f1\","
        + "\"flowType\":\"EVENT\",\"triggerEvents\":[\"E\"],\"clientElementId\":\"\",\"userFilters\":[],\"dismissEvents\":[]}]}");
    // The carousel is set to scroll every 1000 ms across three pages.
    triggered = "{\"data\":{\"campaignType\":\"FLOW\",\"flowData\":{\"flowId\":\"f1\",\"flowSteps\":[{\"stepId\":\"s1\","
        + "\"stepType\":\"MODAL\",\"triggerEvents\":[\"E\"],\"clientElementId\":\"\",\"delay\":0,\"dismissAfter\":0,"
        + "\"showBackdrop\":true,\"backdropColor\":\"#80000000\",\"showCloseButton\":false,\"closeButtonColor\":\"#333333\","
        + "\"position\":\"CENTER\",\"transitionIn\":\"NONE\",\"transitionOut\":\"NONE\",\"arrowHeight\":0,\"arrowWidth\":0,"
        + "\"showAnimation\":false,\"layout\":{\"layoutType\":\"CONTAINER\",\"padding\":[0,0,0,0],\"width\":300,"
        + "\"layouts\":[{\"layoutType\":\"CAROUSEL\",\"padding\":[0,0,0,0],\"width\":-1,\"height\":120,"
        + "\"carouselSettings\":{\"autoScroll\":true,\"autoScrollInterval\":1000},"
        + "\"layouts\":[" + page("Page 1") + "," + page("Page 2") + "," + page("Page 3") + "]}]}}]}}}";
    Robolectric.buildActivity(FragmentActivity.class).setup();
    Plotline.track("E");
    waitFor(() -> ShadowDialog.getLatestDialog() != null
        && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CarouselLayout.class, null) != null);
    Dialog dialog = ShadowDialog.getLatestDialog();
    CarouselLayout carousel = find(dialog.getWindow().getDecorView(), CarouselLayout.class, null);

    assertEquals(0, carousel.pager.getCurrentItem());
    assertNotNull(find(carousel.pager, TextView.class, "Page 1"));
    // At item 0, page 3 is not yet part of the pager's view hierarchy.
    assertNull(find(carousel.pager, TextView.class, "Page 3"));

    // 1100 ms is just over one 1000 ms interval, so the pager advances by exactly one page.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    assertEquals(1, carousel.pager.getCurrentItem());
    assertNotNull(find(carousel.pager, TextView.class, "Page 2"));
  }

  @Test
  public void carouselTakenOffTheScreenStopsScrollingAndStartsAgainWhenBack() throws Exception {
    FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    ArrayList<View> pages = new ArrayList<>();
    for (int i = 1; i <= 3; i++) pages.add(new TextView(activity));
    Layout layout = new Layout(new JSONObject("{\"layoutType\":\"CAROUSEL\",\"padding\":[0,0,0,0],\"carouselSettings\":"
        + "{\"autoScroll\":true,\"autoScrollInterval\":1000},\"layouts\":[" + page("1") + "," + page("2") + "," + page("3") + "]}"));
    // The carousel is built directly from the layout with a blank FlowStep and no listener.
    CarouselLayout carousel = new CarouselLayout(activity, layout, pages, new FlowStep(), null, false, false);
    activity.setContentView(carousel);
    ViewGroup parent = (ViewGroup) carousel.getParent();
    parent.removeView(carousel);
    // 2100 ms would cover two intervals, yet the detached carousel stays on item 0.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    assertEquals(0, carousel.pager.getCurrentItem());
    parent.addView(carousel); // back on the screen, it moves on again
    // After being added back, one interval moves it on by one page.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    assertEquals(1, carousel.pager.getCurrentItem());
  }
}
