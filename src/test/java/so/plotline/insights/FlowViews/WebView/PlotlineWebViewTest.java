/*
 * Exercises element lookup in a host WebView and the JavaScript bridge of WEBVIEW step nodes. The
 * WebView runs no script here, so answerSearch reads the last script passed to evaluateJavascript
 * and parses the array of ids at its tail. It then feeds the callback a JSON array of rects in the
 * same order. Each found rect is checked against the WebView's window location plus the page rect
 * scaled by display density. The bridge test finds the PlotlineWebView inside the shown dialog,
 * calls its JsBridge directly and reads the sendFlowAction request that follows.
 */
package so.plotline.insights.FlowViews.WebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import so.plotline.insights.Plotline;
import so.plotline.insights.ScreenTestBase;

/**
 * The host WebView (Plotline.setWebView) and WEBVIEW nodes of steps. Robolectric's WebView runs no
 * script: these tests check the script the SDK hands to evaluateJavascript and answer it as the
 * page would, and call the "Plotline" bridge object the way page script does.
 */
@RunWith(RobolectricTestRunner.class)
public class PlotlineWebViewTest extends ScreenTestBase {

  @Test
  public void elementsInsideTheHostWebViewAreFoundById() throws Exception {
    initSdk(MIN_CONFIG);
    Activity activity = startActivity();
    WebView webView = place(new WebView(activity), 0, 120, 300, 300);
    Plotline.setWebView(webView, activity);

    RectF[] found = new RectF[1];
    boolean[] answered = new boolean[1];
    // The callback is called directly, with an empty first string and a null selector. The
    // listener records that it was answered as well as the rect, because a null position is also a
    // valid answer.
    so.plotline.insights.FlowViews.PlotlineInternal.getInstance().getPositionCallback()
        .getViewPosition(activity, "", "cta", null, p -> {
          answered[0] = true;
          found[0] = p == null ? null : p.screenRect;
        });
    // The rect is left, top, right, bottom in page units that the SDK multiplies by density.
    answerSearch(webView, "cta", "[10,20,110,70]");
    waitFor(() -> answered[0]);

    float d = webView.getResources().getDisplayMetrics().density;
    int[] at = new int[2];
    webView.getLocationInWindow(at);
    // Offsets come from getLocationInWindow, not from the screen position. If the window location
    // is (0,120) at density 2, the answer maps to (20,160)-(220,260).
    assertEquals(new RectF(at[0] + 10 * d, at[1] + 20 * d, at[0] + 110 * d, at[1] + 70 * d), found[0]);

    // null turns the WebView search off
    Plotline.setWebView(null);
    // Once the WebView is cleared, cta is not found, and no search script needs answering.
    assertNull(positionOf(activity, "cta"));
  }

  @Test
  public void webElementOnTheTrackedPageTriggersItsFlow() throws Exception {
    // Only cta gets a rect in the reply and gone gets null, so only f6 is requested.
    initSdk(withConfig("\"flows\":[" + elementFlow("f6", "a:Hybrid", "cta") + "," + elementFlow("f7", "a:Hybrid", "gone") + "]"));
    Activity activity = startActivity();
    WebView webView = place(new WebView(activity), 0, 120, 300, 300);
    // This overload takes only the view; the activity comes later through trackPage.
    Plotline.setWebView(webView);
    Plotline.trackPage("Hybrid", activity);
    answerSearch(webView, "cta", "[10,20,110,70]");
    assertEquals("[\"f6\"]", bodyOf("getTriggeredCampaigns").getJSONArray("flowIds").toString());
  }

  /** Waits for the search script and answers it as the page would: a rect for the id, null for the others. */
  private void answerSearch(WebView webView, String id, String rect) throws Exception {
    ShadowWebView page = shadowOf(webView);
    waitFor(() -> page.getLastEvaluatedJavascriptCallback() != null);
    String script = page.getLastEvaluatedJavascript();
    // The script ends by invoking a function with the JSON array of searched ids, e.g.
    // ...)(["cta","gone"]). The text after the last ")(" without its final character is that
    // array.
    JSONArray ids = new JSONArray(script.substring(script.lastIndexOf(")(") + 2, script.length() - 1));
    JSONArray rects = new JSONArray();
    // Replies are positional: the i-th entry answers the i-th id, so ids [cta, gone] get
    // [[10,20,110,70],null].
    for (int i = 0; i < ids.length(); i++) rects.put(id.equals(ids.optString(i)) ? new JSONArray(rect) : JSONObject.NULL);
    // The reply goes in as a string, the way evaluateJavascript delivers a script's JSON-encoded
    // result.
    page.getLastEvaluatedJavascriptCallback().onReceiveValue(rects.toString());
  }

  @Test
  public void webViewStepsOnClickBridgeRunsTheStepAction() throws Exception {
    // Quotes are escaped twice: once for Java, and once more to survive inside the JSON value
    // string. The onclick arguments match the bridge call made below.
    String html = "<html><body><button onclick=\\\"Plotline.onClick('cta','END','','ANDROID',true,false)\\\">OK</button></body></html>";
    // A MODAL step on event E whose layout holds one WEBVIEW node rendering the HTML above.
    triggered = "{\"data\":{\"campaignType\":\"FLOW\",\"flowData\":{\"flowId\":\"f1\",\"flowSteps\":[{"
        + "\"stepId\":\"s1\",\"stepType\":\"MODAL\",\"triggerEvents\":[\"E\"],\"clientElementId\":\"\","
        + "\"delay\":0,\"dismissAfter\":0,\"showBackdrop\":true,\"backdropColor\":\"#80000000\",\"showCloseButton\":false,"
        + "\"closeButtonColor\":\"#000000\",\"position\":\"TOP\",\"transitionIn\":\"NONE\",\"transitionOut\":\"NONE\","
        + "\"arrowHeight\":0,\"arrowWidth\":0,\"showAnimation\":false,\"layout\":{\"layoutType\":\"CONTAINER\","
        + "\"padding\":[8,8,8,8],\"width\":300,\"layouts\":[{\"layoutType\":\"WEBVIEW\",\"value\":\"" + html + "\","
        + "\"webViewSettings\":{\"baseUrl\":\"https://localhost/\"},\"height\":200,\"padding\":[0,0,0,0]}]}}]}}}";
    initSdk(withConfig("\"flows\":[{\"flowId\":\"f1\",\"flowType\":\"EVENT\",\"triggerEvents\":[\"E\"],"
        + "\"clientElementId\":\"\",\"userFilters\":[],\"dismissEvents\":[]}]"));
    startActivity();
    Plotline.track("E");
    // A first sendFlowAction request is taken as the sign that the step is up. The click below
    // then has to raise the count to two.
    waitFor(() -> find("sendFlowAction") != null);
    Dialog dialog = ShadowDialog.getLatestDialog();
    PlotlineWebView webView = findWebView(dialog.getWindow().getDecorView());
    // The shadow keeps each object registered with addJavascriptInterface under its name, so the
    // bridge can be fetched as page script would see it.
    Object bridge = shadowOf(webView).getJavascriptInterface("Plotline");

    ((PlotlineWebView.JsBridge) bridge).onClick("cta", "END", "", "ANDROID", true, false);
    waitFor(() -> requests.stream().filter(r -> r.getPath().endsWith("/sendFlowAction")).count() == 2);
    // reduce keeps the last matching request, which is the click rather than the earlier one. The
    // body is cloned so reading it leaves the recorded buffer intact.
    JSONObject click = new JSONObject(requests.stream().filter(r -> r.getPath().endsWith("/sendFlowAction"))
        .reduce((a, b) -> b).get().getBody().clone().readUtf8());
    assertEquals("click", click.getString("actionType"));
    assertEquals("s1", click.getString("stepId"));
    assertEquals("cta", click.getString("action"));
    // The END action closes the step, so nothing from the SDK stays visible.
    waitFor(() -> !Plotline.isPlotlineVisible());
  }

  /**
   * Depth-first search that returns the first PlotlineWebView under the view, or null if there is
   * none.
   */
  private static PlotlineWebView findWebView(View view) {
    if (view instanceof PlotlineWebView) return (PlotlineWebView) view;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        PlotlineWebView found = findWebView(((ViewGroup) view).getChildAt(i));
        if (found != null) return found;
      }
    }
    return null;
  }
}
