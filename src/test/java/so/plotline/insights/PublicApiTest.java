/*
 * Robolectric tests that drive the SDK's public static calls the way a host app would, against the
 * local server and singletons set up in SdkTestBase. Each test sets the base class's config string
 * for init and its triggered string for getTriggeredCampaigns before the call that fetches them,
 * then checks recorded requests, SDK getters, listener output or the dialog on screen. The
 * builders config, modal, text and button compose that JSON. The helpers shownDialog, withText and
 * shownText find visible modal content, settle drains background work, and count and sent search
 * the recorded requests. Listener events land in the shared events list, which every test starts
 * with empty.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import so.plotline.insights.Database.EventData;
import so.plotline.insights.Database.PrefsStore;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.Helpers.WebViewHelper;

/** The public calls of the SDK as a host app makes them, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class PublicApiTest extends SdkTestBase {
  /**
   * One EVENT flow, f1, started by event "E", with no element, user filters or dismiss events;
   * passed as the extra part of config so modal's step (also on "E") can be shown.
   */
  private static final String FLOW_ON_E = "\"flows\":[{\"flowId\":\"f1\",\"flowType\":\"EVENT\","
      + "\"triggerEvents\":[\"E\"],\"clientElementId\":\"\",\"userFilters\":[],\"dismissEvents\":[]}]";
  /**
   * Names the SDK's events listener reports; a CopyOnWriteArrayList lets the test iterate it while
   * the listener appends, without a ConcurrentModificationException.
   */
  private final List<String> events = new CopyOnWriteArrayList<>();

  @Before
  public void resetSingletons() {
    FlowController.instance = null;
    PlotlineInternal.instance = null;
    WebViewHelper.instance = null;
    Plotline.setPlotlineEventsListener((name, properties) -> events.add(name));
  }

  /**
   * Example: config("[\"E\"]", "") gives
   * {"events":["E"],"attributes":[],"studies":[],"compositeCodeEvents":[]}; an empty extra adds no
   * comma, which would otherwise leave invalid JSON.
   */
  private static String config(String events, String extra) {
    return "{\"events\":" + events + ",\"attributes\":[],\"studies\":[],\"compositeCodeEvents\":[]"
        + (extra.isEmpty() ? "" : "," + extra) + "}";
  }

  /** The getTriggeredCampaigns answer: flow f1 with one MODAL step holding these nodes. */
  private static String modal(String nodes) {
    // The nodes string is spliced into the layouts array as-is, so several nodes must be joined
    // with commas, as redirectActionsReachTheHostListeners does.
    return "{\"data\":{\"campaignType\":\"FLOW\",\"flowData\":{\"flowId\":\"f1\",\"flowSteps\":[{"
        + "\"stepId\":\"s1\",\"stepType\":\"MODAL\",\"triggerEvents\":[\"E\"],\"clientElementId\":\"\","
        + "\"delay\":0,\"dismissAfter\":0,\"showBackdrop\":true,\"backdropColor\":\"#80000000\","
        + "\"showCloseButton\":false,\"closeButtonColor\":\"#000000\",\"position\":\"TOP\","
        + "\"transitionIn\":\"NONE\",\"transitionOut\":\"NONE\",\"arrowHeight\":0,\"arrowWidth\":0,"
        + "\"showAnimation\":false,\"layout\":{\"layoutType\":\"CONTAINER\",\"padding\":[16,16,16,16],"
        + "\"width\":300,\"layouts\":[" + nodes + "]}}]}}}";
  }

  /**
   * The value is inserted without escaping, so it must hold no quote or backslash.
   */
  private static String text(String value) {
    return "{\"layoutType\":\"TEXT\",\"value\":\"" + value + "\",\"padding\":[0,0,0,0]}";
  }

  /**
   * The action is raw JSON for onAction, inserted unquoted.
   */
  private static String button(String label, String action) {
    return "{\"layoutType\":\"BUTTON\",\"value\":\"" + label + "\",\"padding\":[4,4,4,4],\"onAction\":"
        + action + "}";
  }

  /**
   * setup() creates, starts and resumes the activity; idling the main looper then runs whatever
   * those lifecycle steps posted before the test checks the current page.
   */
  private FragmentActivity startActivity(ActivityController<FragmentActivity> controller) {
    FragmentActivity activity = controller.setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  /** The dialog on screen, or null. */
  private Dialog shownDialog() {
    // getLatestDialog can return a dialog that was already dismissed, so isShowing turns that case
    // into null.
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  /**
   * Depth-first search in child order that returns the first TextView whose whole text equals the
   * given string.
   */
  private static View withText(View view, String text) {
    if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = withText(((ViewGroup) view).getChildAt(i), text);
        if (found != null) return found;
      }
    return null;
  }

  /** Waits for a modal showing the text and returns that text's view. */
  private View shownText(String text) {
    // Both the dialog and the text are awaited because the dialog can be showing before its layout
    // holds the text; the view is looked up again since waitFor returns only a boolean.
    waitFor(() -> shownDialog() != null && withText(shownDialog().getWindow().getDecorView(), text) != null);
    return withText(shownDialog().getWindow().getDecorView(), text);
  }

  /** Waits until the background tasks are done and the main looper has run what they posted. */
  private void settle() {
    ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
    // Three rounds because waitFor idles the main looper once the pool is empty, and the posted
    // work it runs may start new background tasks; each round waits those out.
    for (int i = 0; i < 3; i++) waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
  }

  private long count(String path) {
    // The slash before the path keeps a request to "/reinit" from counting for "init".
    return requests.stream().filter(r -> r.getPath().endsWith("/" + path)).count();
  }

  /** The JSON body of the last request to the path whose body holds the text (waits for it). */
  private JSONObject sent(String path, String text) throws Exception {
    // Later matches overwrite earlier ones, so the last matching request wins; clone() reads a
    // copy, leaving each body readable for later searches.
    AtomicReference<String> found = new AtomicReference<>();
    waitFor(() -> {
      for (RecordedRequest r : requests) {
        String body = r.getBody().clone().readUtf8();
        if (r.getPath().endsWith("/" + path) && body.contains(text)) found.set(body);
      }
      return found.get() != null;
    });
    return new JSONObject(found.get());
  }

  /** Runs a database read off the main thread, as Room requires. */
  private <T> T query(java.util.concurrent.Callable<T> read) throws Exception {
    // get() blocks the test thread until the read finishes and rethrows its failure wrapped in an
    // ExecutionException.
    FutureTask<T> task = new FutureTask<>(read);
    new Thread(task).start();
    return task.get();
  }

  @Test
  public void trackStoresTheEventAndUploadsItOrRegistersAnUnknownOne() throws Exception {
    // "E" is both a known event and a metric event, so the first track is expected to be uploaded
    // through sendEvents; "New" is in neither list, so it is expected to be registered.
    initSdk(config("[\"E\"]", "\"metricEvents\":[\"E\"]"));
    Plotline.track("E", new JSONObject().put("k", "v"));
    JSONObject event = bodyOf("sendEvents").getJSONArray("eventsData").getJSONObject(0);
    assertEquals("E", event.getString("eventName"));
    assertEquals("v", event.getJSONObject("properties").getString("k"));
    // The stored row is polled because it may be written after the upload; the checked exception
    // is rethrown since a BooleanSupplier cannot throw one.
    waitFor(() -> {
      try {
        return query(() -> Plotline.getInstance().getDb().getEventDao().find("E")) != null;
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
    EventData stored = query(() -> Plotline.getInstance().getDb().getEventDao().find("E"));
    assertTrue(stored.properties.contains("\"k\""));

    Plotline.track("New", new JSONObject().put("size", 2));
    JSONObject registration = sent("registerEvent", "\"New\"");
    assertEquals("size", registration.getJSONArray("propertyKeys").getString(0));
  }

  @Test
  public void pagesAreTrackedAndPauseDismissesTheShownFlow() throws Exception {
    initSdk(config("[]", FLOW_ON_E));
    triggered = modal(text("Hello T"));
    ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
    FragmentActivity activity = startActivity(controller);
    // a resumed activity is tracked as the page named after its class
    String page = "a:" + activity.getLocalClassName();
    assertEquals(page, Plotline.getInstance().getCurrentPage());
    // Pages are registered as events under the same "a:" name that getCurrentPage reports.
    sent("registerEvent", page);
    Plotline.trackPage("Cart", activity);
    assertEquals("a:Cart", Plotline.getInstance().getCurrentPage());
    sent("registerEvent", "a:Cart");

    Plotline.track("E");
    shownText("Hello T");
    assertTrue(Plotline.isPlotlineVisible());
    // After pause the dialog is expected gone once the looper idles, while the visible flag is
    // waited for because it may clear later.
    controller.pause();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shownDialog());
    waitFor(() -> !Plotline.isPlotlineVisible());
  }

  @Test
  public void notifyScrollHoldsTheElementSearchForTheScrollInterval() throws Exception {
    // Flow f2 is an ELEMENT flow started on page a:Cart once element "buy" is found; the inspector
    // polls every 50 ms but holds off for 1500 ms after a scroll.
    initSdk(config("[]", "\"shouldCheckAccessibilityNodeInfo\":false,\"searchIntervalMillis\":50,\"scrollIntervalMillis\":1500,"
        + "\"flows\":[{\"flowId\":\"f2\",\"flowType\":\"ELEMENT\",\"triggerEvents\":[\"a:Cart\"],"
        + "\"clientElementId\":\"buy\",\"userFilters\":[],\"dismissEvents\":[]}]"));
    // Waits for the config's accessibility flag to be applied, not only for initialization.
    waitFor(() -> !Plotline.getInstance().getShouldCheckAccessibilityNodeInfo());
    FragmentActivity activity = startActivity(Robolectric.buildActivity(FragmentActivity.class));
    FrameLayout content = new FrameLayout(activity);
    activity.setContentView(content);
    Plotline.trackPage("Cart", activity);

    View buy = new View(activity);
    // The tag matches the flow's clientElementId, so this view is the element the inspector looks
    // for.
    buy.setTag("buy");
    content.addView(buy, new FrameLayout.LayoutParams(200, 100));
    Plotline.debug(true);
    // Cleared after debug is turned on, so the assertion below sees only logs written by
    // notifyScroll.
    ShadowLog.clear();
    // Wall-clock time of the scroll, compared once the fetch has happened.
    long scrolled = System.currentTimeMillis();
    Plotline.notifyScroll();
    assertTrue(ShadowLog.getLogsForTag("Plotline").stream().anyMatch(l -> l.msg.endsWith("Scrolled")));

    // the inspector polls on, but looks for the element only once scrolling has been quiet
    long end = System.currentTimeMillis() + 10000;
    while (find("getTriggeredCampaigns") == null && System.currentTimeMillis() < end) {
      // Each turn moves the looper clock 50 ms, one search interval, and sleeps 20 ms of real
      // time; after 10 s the loop gives up and sent() fails the test.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(20);
    }
    assertTrue(sent("getTriggeredCampaigns", "f2").toString().contains("f2"));
    // The gap is measured in real time, so the fetch came at least one full scroll interval after
    // notifyScroll.
    assertTrue(System.currentTimeMillis() - scrolled >= 1500);
  }

  @Test
  public void setLocaleSendsTheLocaleHeaderAndAttributeAndIsKeptForTheNextLaunch() throws Exception {
    initSdk(MIN_CONFIG);
    Plotline.setLocale(app, "fr");
    sent("sendAttributes", "\"fr\"");
    Plotline.track("Later");
    sent("registerEvent", "Later");
    // The first request whose body mentions "Later" is taken, and it must carry the locale header
    // set above.
    RecordedRequest later = requests.stream()
        .filter(r -> r.getBody().clone().readUtf8().contains("Later")).findFirst().get();
    assertEquals("fr", later.getHeader("locale"));
    assertEquals("fr", PrefsStore.getString(app, "locale", ""));

    // a new launch starts with the kept locale
    Plotline.instance = null;
    // Cleared so find("init") returns the second launch's init, not the first.
    requests.clear();
    initSdk(MIN_CONFIG);
    assertEquals("fr", find("init").getHeader("locale"));
  }

  @Test
  public void disablingStopsFlowsAndEnablingLetsThemShowAgain() throws Exception {
    initSdk(config("[]", FLOW_ON_E));
    triggered = modal(text("Hello T"));
    startActivity(Robolectric.buildActivity(FragmentActivity.class));

    Plotline.setShouldDisablePlotline(true);
    Plotline.track("E");
    settle();
    // Zero fetches shows that tracking while disabled never asks for the flow.
    assertEquals(0, count("getTriggeredCampaigns"));
    assertTrue(events.contains("Plotline Disabled"));

    // with a step type disabled, the flow is fetched but its step is not shown
    Plotline.setShouldDisablePlotline(false);
    // Idling delivers the listener event that enabling reports.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(events.contains("Plotline Enabled"));
    Plotline.setDisabledStepTypes(new String[] {"MODAL"});
    assertTrue(Plotline.getDisabledStepTypes().contains("MODAL"));
    Plotline.track("E");
    // This event is used as the sign that the flow was fetched even though its MODAL step is
    // disabled.
    waitFor(() -> events.contains("Plotline Target Group Assigned"));
    waitFor(() -> !Plotline.isPlotlineVisible());
    settle();
    assertNull(shownDialog());

    Plotline.enableAllCampaignTypes();
    assertTrue(Plotline.getDisabledStepTypes().isEmpty());
    Plotline.track("E");
    // the fetched flow waits on its trigger, so the step shows now
    shownText("Hello T");
  }

  @Test
  public void redirectActionsReachTheHostListeners() throws Exception {
    initSdk(config("[]", FLOW_ON_E));
    // The escaped quotes make target the JSON string {"screen":"cart"}, which the redirect
    // listener is expected to receive as the map screen to cart.
    triggered = modal(button("Open cart", "{\"action\":\"cart\",\"effect\":\"CALLBACK\",\"platform\":"
        + "\"ANDROID\",\"target\":\"{\\\"screen\\\":\\\"cart\\\"}\",\"requireDismiss\":false}") + ","
        + button("Visit", "{\"action\":\"visit\",\"effect\":\"REDIRECT\",\"platform\":\"ANDROID\","
        + "\"target\":\"https://example.test/p\"}"));
    // AtomicReferences hold whatever the listeners receive so the test thread can read it.
    AtomicReference<Map<String, String>> params = new AtomicReference<>();
    AtomicReference<String> url = new AtomicReference<>();
    Plotline.setPlotlineRedirectListener(params::set);
    Plotline.setPlotlineRedirectUrlListener(url::set);
    startActivity(Robolectric.buildActivity(FragmentActivity.class));

    Plotline.track("E");
    shownText("Open cart").performClick();
    assertEquals("cart", params.get().get("screen"));
    shownText("Visit").performClick();
    assertEquals("https://example.test/p", url.get());
  }

  @Test
  public void featureFlagsAnswerFromTheConfigAndChangesAreReported() throws Exception {
    AtomicBoolean loaded = new AtomicBoolean();
    Plotline.setOnFeatureFlagsLoadedListener(() -> loaded.set(true));
    // Flag ff2 is outside its target group and has an empty payload, so it reads as disabled with
    // a null payload.
    String unchanged = "{\"featureFlagId\":\"ff2\",\"key\":\"old_menu\",\"inTargetGroup\":false,"
        + "\"experimentType\":\"\",\"variantId\":\"\",\"payload\":\"\",\"userFilters\":[],\"dismissEvents\":[]}";
    // %s takes the variant id, B on the first start and C on the next; the payload is a JSON
    // string holding an object.
    String flag = "{\"featureFlagId\":\"ff1\",\"key\":\"new_checkout\",\"inTargetGroup\":true,"
        + "\"experimentType\":\"multi-variate\",\"variantId\":\"%s\",\"payload\":\"{\\\"color\\\":\\\"red\\\"}\","
        + "\"userFilters\":[],\"dismissEvents\":[]}";
    initSdk(config("[]", "\"featureFlags\":[" + String.format(flag, "B") + "," + unchanged + "]"));
    waitFor(loaded::get);
    assertTrue(Plotline.isFeatureEnabled("new_checkout"));
    assertEquals("B", Plotline.getFeatureFlag("new_checkout"));
    assertEquals("{\"color\":\"red\"}", Plotline.getFeatureFlagPayload("new_checkout"));
    assertFalse(Plotline.isFeatureEnabled("old_menu"));
    assertNull(Plotline.getFeatureFlagPayload("old_menu"));
    // On the first start both flags are new, so both are reported.
    assertEquals(2, bodyOf("updateFeatureFlags").getJSONArray("updatedFlags").length());

    // the next start brings ff1 with another variant: only that flag is reported
    config = config("[]", "\"featureFlags\":[" + String.format(flag, "C") + "," + unchanged + "]");
    Plotline.init(app, "test-key", "user-1", server.url("/").toString());
    // Searching for "C" skips the first start's report, whose body holds only variant B.
    JSONArray updated = sent("updateFeatureFlags", "\"C\"").getJSONArray("updatedFlags");
    assertEquals(1, updated.length());
    assertEquals("ff1", updated.getJSONObject(0).getString("featureFlagId"));
    waitFor(() -> "C".equals(Plotline.getFeatureFlag("new_checkout")));
  }

  @Test
  public void nullEventsAndAttributesAreIgnored() throws Exception {
    initSdk(MIN_CONFIG);
    Plotline.track(null);
    Plotline.track(null, new JSONObject());
    Plotline.identify(null);
    Plotline.trackPage(null);
    // Marker is tracked last; once its registration arrives, the null calls before it have had
    // their turn.
    Plotline.track("Marker");
    sent("registerEvent", "Marker");
    settle();
    // No request may carry the text null, so none of the null inputs reached the server.
    for (RecordedRequest r : requests) assertFalse(r.getBody().clone().readUtf8().contains("null"));
    // The SDK stays initialized after the null calls.
    assertTrue(Plotline.getInstance().getInitialized());
  }
}
