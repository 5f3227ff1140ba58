/*
 * Checks under Robolectric how the SDK finds an on-screen element from an id string. The element
 * can be a native view, matched by its tag or by the entry name of its resource id, or a rectangle
 * registered through the Compose coordinates API. The tests also check how such a match decides
 * which flows trackPage asks the server for. Each test lays views out with place, then reads the
 * result through positionOf or through the recorded request body.
 */
package so.plotline.insights.FlowViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.RectF;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import so.plotline.insights.FlowController;
import so.plotline.insights.Models.ViewPosition;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;
import so.plotline.insights.ScreenTestBase;

/** Finding elements on screen: native views, Compose coordinates, and the page inspector. */
@RunWith(RobolectricTestRunner.class)
public class ElementPositionTest extends ScreenTestBase {

  @Test
  public void viewWithAGivenTagOrIdInAStartedActivityIsFoundWithItsScreenRect() throws Exception {
    initSdk(MIN_CONFIG);
    Activity activity = startActivity();
    View tagged = new View(activity);
    tagged.setTag("buy");
    place(tagged, 30, 40, 200, 100);
    View withId = new View(activity);
    withId.setId(R.id.plotlinefloatingbutton_screenshot);
    place(withId, 10, 300, 50, 60);

    // Expected rects start from getLocationOnScreen, so they hold wherever the content sits in the
    // window; width and height are the last two place arguments, e.g. 200 by 100.
    int[] at = new int[2];
    tagged.getLocationOnScreen(at);
    assertEquals(new RectF(at[0], at[1], at[0] + 200, at[1] + 100), positionOf(activity, "buy").screenRect);
    withId.getLocationOnScreen(at);
    // This view has no tag, so the match can only come from the entry name of its resource id.
    assertEquals(new RectF(at[0], at[1], at[0] + 50, at[1] + 60), positionOf(activity, "plotlinefloatingbutton_screenshot").screenRect);
    // a hidden view, or one that is not there, is not found
    tagged.setVisibility(View.INVISIBLE);
    // Invisibility alone is enough to drop the view from the search, even though it stays attached
    // and laid out.
    assertNull(positionOf(activity, "buy"));
    assertNull(positionOf(activity, "nothing"));
  }

  @Test
  public void trackPageOfAPageWhoseFlowWaitsForAnOnScreenElementAsksForThatFlow() throws Exception {
    // Both flows wait for an element on the a:Home page, but only buy is laid out; no view carries
    // the tag gone.
    initSdk(withConfig("\"flows\":[" + elementFlow("f2", "a:Home", "buy") + "," + elementFlow("f3", "a:Home", "gone") + "]"));
    Activity activity = startActivity();
    View buy = new View(activity);
    buy.setTag("buy");
    place(buy, 0, 0, 100, 50);
    Plotline.trackPage("Home", activity);
    // flowIds is compared as the exact array, so a request that also named f3 would fail.
    assertEquals("[\"f2\"]", bodyOf("getTriggeredCampaigns").getJSONArray("flowIds").toString());
  }

  @Test
  public void composeCoordinatesPlaceAFlowAnchoredToTheirTagUntilRemoved() throws Exception {
    // Campaign body for f4: a single TOOLTIP step anchored to buy_btn, with no delay.
    triggered = "{\"data\":{\"campaignType\":\"FLOW\",\"flowData\":{\"flowId\":\"f4\",\"flowSteps\":[{"
        + "\"stepId\":\"s1\",\"stepType\":\"TOOLTIP\",\"triggerEvents\":[\"a:Home\"],\"clientElementId\":\"buy_btn\","
        + "\"delay\":0,\"dismissAfter\":0,\"showBackdrop\":false,\"backdropColor\":\"#80000000\",\"showCloseButton\":false,"
        + "\"closeButtonColor\":\"#000000\",\"position\":\"BOTTOM\",\"transitionIn\":\"NONE\",\"transitionOut\":\"NONE\","
        + "\"arrowHeight\":8,\"arrowWidth\":8,\"showAnimation\":false,\"layout\":{\"layoutType\":\"CONTAINER\","
        + "\"padding\":[8,8,8,8],\"layouts\":[{\"layoutType\":\"TEXT\",\"value\":\"Tip\",\"padding\":[0,0,0,0]}]}}]}}}";
    initSdk(withConfig("\"flows\":[" + elementFlow("f4", "a:Home", "buy_btn") + "]"));
    Activity activity = startActivity();
    // The page is tracked before any coordinates exist, so the anchor appears only afterwards;
    // pumpUntil waits for FlowController to record it.
    Plotline.trackPage("Home", activity);
    RectF rect = new RectF(20, 100, 220, 160);
    Plotline.addComposeCoordinates("buy_btn", rect);
    pumpUntil(() -> FlowController.getInstance().lastAnchorRect != null);
    assertEquals("[\"f4\"]", bodyOf("getTriggeredCampaigns").getJSONArray("flowIds").toString());
    // The Compose rect is used exactly as given: (20,100)-(220,160) comes back unchanged, both as
    // the anchor and from positionOf.
    assertEquals(rect, FlowController.getInstance().lastAnchorRect);
    ViewPosition found = positionOf(activity, "buy_btn");
    assertEquals(rect, found.screenRect);

    // Removal takes effect for lookups at once, with no pumping before the null check.
    Plotline.removeComposeCoordinates("buy_btn");
    assertNull(positionOf(activity, "buy_btn"));
  }
}
