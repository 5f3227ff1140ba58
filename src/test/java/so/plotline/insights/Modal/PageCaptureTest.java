/*
 * Tests page capture by test users. When the user is listed in pageCaptureUsers, trackPage shows
 * the test overlay with the page name. Pressing its screenshot button asks getSignedUrl for an
 * upload URL, uploads the image there, and sends registerPage with the page size and the element
 * positions. The second test installs an app-supplied finder and screenshotter through
 * PlotlineInternal and checks that the flow trigger and registerPage use what they return. Before
 * each test the base dispatcher is wrapped so that getSignedUrl answers with a URL on the local
 * server.
 */
package so.plotline.insights.Modal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;
import java.util.List;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineScreenshotPositionsCompleteListener;
import so.plotline.insights.FlowViews.PlotlineViewPositionCallback;
import so.plotline.insights.FlowViews.PlotlineViewPositionCompleteListener;
import so.plotline.insights.FlowViews.PlotlineViewsPresenceListener;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;
import so.plotline.insights.ScreenTestBase;

/** Page capture by test users, and the app-supplied finder and screenshotter. */
@RunWith(RobolectricTestRunner.class)
public class PageCaptureTest extends ScreenTestBase {
  /**
   * Marks user-1, the user the tests start as, for page capture.
   */
  private static final String TEST_USER = withConfig("\"pageCaptureUsers\":{\"user-1\":true}");

  /** The signed-URL call answers with an upload URL on the local server. */
  @Before
  public void answerSignedUrl() {
    // The wrapped dispatcher still produces every response; only the body of getSignedUrl is
    // replaced.
    Dispatcher base = server.getDispatcher();
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
        MockResponse response = base.dispatch(request);
        if (!request.getPath().endsWith("/getSignedUrl")) return response;
        // The signed URL points back at this server, so the upload shows up among the recorded
        // requests under its own path.
        return response.setBody("{\"data\":{\"url\":\"" + server.url("/upload?sig=1") + "\"}}");
      }
    });
  }

  /** Starts the activity, presses the overlay's screenshot button, returns the registerPage body. */
  private JSONObject capture(Activity[] started) throws Exception {
    // started is an out-parameter: the caller gets the activity back while the method returns the
    // registerPage body.
    started[0] = startActivity();
    View buy = new View(started[0]);
    buy.setTag("buy");
    place(buy, 30, 40, 200, 100);
    Plotline.trackPage("Home", started[0]);
    TestOverlay overlay = TestOverlay.instance;
    // The overlay must already be showing right after trackPage, labelled with the page name.
    assertTrue(overlay.isShowing());
    assertEquals("Home", ((TextView) overlay.findViewById(R.id.plotlinefloatingbutton_screen_name)).getText().toString());
    overlay.screenshotButton.performClick();
    return bodyOf("registerPage");
  }

  @Test
  public void testUserCapturesThePageWithItsElementsAndSendsIt() throws Exception {
    initSdk(TEST_USER);
    Activity[] activity = new Activity[1];
    JSONObject page = capture(activity);

    JSONObject signed = bodyOf("getSignedUrl");
    assertEquals("a:Home", signed.getString("clientPageId"));
    assertEquals("putObject", signed.getString("operation"));
    assertTrue(find("upload?sig=1").getBodySize() > 0);
    assertEquals("a:Home", page.getString("clientPageId"));
    // pageImage is the signed URL without its query string: /upload?sig=1 becomes /upload.
    assertEquals(server.url("/upload").toString(), page.getString("pageImage"));
    View root = activity[0].getWindow().getDecorView();
    // With the built-in screenshotter, pageWidth matches the decor view's width.
    assertEquals(root.getWidth(), page.getInt("pageWidth"));
    JSONObject buy = element(page.getJSONArray("pageElements"), "buy");
    assertEquals(200, buy.getJSONObject("position").getInt("width"));
    assertEquals(100, buy.getJSONObject("position").getInt("height"));
    // The overlay comes back once the capture is done.
    waitFor(() -> TestOverlay.instance.isShowing());
  }

  @Test
  public void appSuppliedFinderAndScreenshotterAreUsedInsteadOfTheBuiltInOnes() throws Exception {
    // A finder that reports one fixed element for capture, no position for any single lookup, and
    // every searched element as present.
    PlotlineInternal.setPositionCallback(new PlotlineViewPositionCallback() {
      @Override
      public void getAllElements(Activity activity, PlotlineScreenshotPositionsCompleteListener callback) {
        try {
          callback.onPositionsReady(new JSONArray("[{\"clientElementId\":\"app-made\"}]"));
        } catch (Exception e) {
          throw new AssertionError(e);
        }
      }

      @Override
      public void getViewPosition(Activity a, String f, String e, ClientElementSelector s, PlotlineViewPositionCompleteListener l) {
        l.onViewReady(null);
      }

      @Override
      public View getView(Activity a, String f, String e, ClientElementSelector s) {
        return null;
      }

      @Override
      public void areViewsPresent(Activity a, List<ElementSearchObject> searched, PlotlineViewsPresenceListener l) {
        l.onViewsPresent(searched); // the app reports every searched element present
      }
    });
    // The screenshotter hands back a 12 by 34 bitmap, and those numbers are expected as pageWidth
    // and pageHeight.
    PlotlineInternal.setScreenshotCallback((activity, listener) -> listener.onBitmap(Bitmap.createBitmap(12, 34, Bitmap.Config.ARGB_8888)));
    // replace puts a flows array after the "}}" that closes pageCaptureUsers.
    initSdk(TEST_USER.replace("}}", "},\"flows\":[" + elementFlow("f5", "a:Home", "only-the-app-knows") + "]}"));
    JSONObject page = capture(new Activity[1]);

    // f5 waits for an element no view carries, so its request can only come from the app finder
    // reporting every searched element as present.
    assertEquals("[\"f5\"]", bodyOf("getTriggeredCampaigns").getJSONArray("flowIds").toString());
    assertEquals(12, page.getInt("pageWidth"));
    assertEquals(34, page.getInt("pageHeight"));
    // pageElements is exactly what the app finder returned, with nothing added from the view tree.
    assertEquals("[{\"clientElementId\":\"app-made\"}]", page.getJSONArray("pageElements").toString());
  }

  /**
   * Returns the element with the given clientElementId, or fails the test and shows the whole
   * array.
   */
  private static JSONObject element(JSONArray elements, String id) throws Exception {
    for (int i = 0; i < elements.length(); i++) {
      if (id.equals(elements.getJSONObject(i).optString("clientElementId"))) return elements.getJSONObject(i);
    }
    throw new AssertionError(id + " not in " + elements);
  }
}
