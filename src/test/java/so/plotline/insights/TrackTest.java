/*
 * Robolectric tests that drive the SDK's events pipeline end to end: each test initialises it with
 * a JSON config built from the string helpers, calls identify, track or the eligibility check,
 * then reads the JSON bodies of the recorded requests. User filters are read from Room, so
 * identify blocks until the attribute row is stored before any eligibility check runs. The metric
 * tests depend on the batch uploader's queue size and on the activity lifecycle to decide when
 * sendEvents requests go out.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import androidx.fragment.app.FragmentActivity;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import so.plotline.insights.Database.AttributeEntry;
import so.plotline.insights.Models.Campaign;

/** Events pipeline: eligibility from user filters, triggered campaigns, composite and metric events. */
@RunWith(RobolectricTestRunner.class)
public class TrackTest extends SdkTestBase {
  /**
   * Room reads run on this executor instead of the test thread, which Robolectric treats as the
   * main thread; Room rejects main-thread queries by default. It is static, so every test shares
   * it.
   */
  private static final ExecutorService DB = Executors.newSingleThreadExecutor();

  /**
   * The extra text is spliced in after compositeCodeEvents, so it must be one or more
   * comma-separated JSON members with no trailing comma.
   */
  private static String config(String extra) {
    return "{\"events\":[\"Default: App Open\"],\"attributes\":[],\"studies\":[],\"compositeCodeEvents\":[]," + extra + "}";
  }

  /**
   * Builds an EVENT flow fired by one event name; filters is a comma-joined list of filter()
   * results, or empty for none. Ids and names are inserted unescaped.
   */
  private static String flow(String id, String trigger, String filters) {
    return "{\"flowId\":\"" + id + "\",\"flowType\":\"EVENT\",\"triggerEvents\":[\"" + trigger
        + "\"],\"clientElementId\":\"\",\"userFilters\":[" + filters + "],\"dismissEvents\":[]}";
  }

  /**
   * Values are raw JSON array contents, so string values carry their own quotes, as in "\"pro\"";
   * an empty string gives an empty array.
   */
  private static String filter(String key, String operator, String values) {
    return "{\"key\":\"" + key + "\",\"operator\":\"" + operator + "\",\"values\":[" + values + "]}";
  }

  /** Identifies the attributes and waits until Room holds them, as user filters read them from there. */
  private void identify(JSONObject attributes) throws Exception {
    Plotline.identify(attributes);
    // Only the first key returned by keys() is polled.
    String key = attributes.keys().next();
    waitFor(() -> {
      try {
        // get() blocks the polling thread until the Room query on the executor returns.
        List<AttributeEntry> rows = DB.submit(() -> Plotline.getInstance().getDb().getAttributeDao()
            .getByKeys(Collections.singletonList(key))).get();
        return !rows.isEmpty();
      } catch (Exception e) {
        // Checked exceptions are rethrown unchecked so the lambda declares none.
        throw new AssertionError(e);
      }
    });
  }

  private List<JSONObject> bodiesOf(String path) throws Exception {
    List<JSONObject> bodies = new ArrayList<>();
    for (RecordedRequest r : requests) {
      // The body is read from a clone, so calling this again, as the polling loops do, still sees
      // the full body.
      if (r.getPath().endsWith("/" + path)) bodies.add(new JSONObject(r.getBody().clone().readUtf8()));
    }
    return bodies;
  }

  @Test
  public void campaignWhoseUserFilterMatchesIsEligibleAndOthersAreNot() throws Exception {
    initSdk(MIN_CONFIG);
    identify(new JSONObject().put("plan", "pro").put("age", 30));
    Campaign pro = campaign(filter("plan", "EQUALS", "\"pro\""));
    Campaign free = campaign(filter("plan", "EQUALS", "\"free\""));
    Campaign adult = campaign(filter("age", "GREATER_THAN", "\"18\"") + "," + filter("plan", "CONTAINS", "\"r\""));
    Campaign young = campaign(filter("age", "LESS_THAN", "\"18\""));
    Campaign noCity = campaign(filter("city", "NOT_EQUALS", "\"Paris\""));
    Campaign city = campaign(filter("city", "EXISTS", ""));
    Campaign everyone = campaign("");
    List<List<Campaign>> result = new ArrayList<>();
    // With plan=pro and age=30: adult passes because 30>18 and "pro" contains "r"; noCity passes
    // because city is absent and so not Paris; city fails EXISTS; everyone has no filters. Both
    // lists keep the input order.
    Campaign.checkEligibility(Arrays.asList(pro, free, adult, young, noCity, city, everyone), (eligible, ineligible) -> {
      assertSame(Looper.getMainLooper(), Looper.myLooper());
      result.add(eligible);
      result.add(ineligible);
    });
    waitFor(() -> !result.isEmpty());
    assertEquals(Arrays.asList(pro, adult, noCity, everyone), result.get(0));
    assertEquals(Arrays.asList(free, young, city), result.get(1));
  }

  private static Campaign campaign(String filters) throws Exception {
    return new Campaign(new JSONObject("{\"userFilters\":[" + filters + "],\"dismissEvents\":[]}"));
  }

  @Test
  public void trackOfATriggeringEventAsksForItsEligibleFlows() throws Exception {
    // Both flows trigger on Buy, but only f1's filter matches plan=pro, so flowIds should hold
    // just f1.
    initSdk(config("\"flows\":[" + flow("f1", "Buy", filter("plan", "EQUALS", "\"pro\"")) + ","
        + flow("f2", "Buy", filter("plan", "EQUALS", "\"free\"")) + "]"));
    identify(new JSONObject().put("plan", "pro"));
    Plotline.track("Buy", new JSONObject().put("k", "v"));
    JSONObject body = bodyOf("getTriggeredCampaigns");
    assertEquals("Buy", body.getString("triggerEvent"));
    assertEquals("[\"f1\"]", body.getJSONArray("flowIds").toString());
    assertEquals("v", body.getJSONObject("properties").getString("k"));
    // an event the config does not know is registered with its property keys
    JSONObject registration = bodyOf("registerEvent");
    assertEquals("Buy", registration.getString("eventName"));
    assertEquals("[\"k\"]", registration.getJSONArray("propertyKeys").toString());
  }

  @Test
  public void compositeEventFiresWhenItsPartsAreTracked() throws Exception {
    String composite = "{\"codeEventName\":\"Purchase\",\"compositeEventName\":\"Big Purchase\",\"filters\":["
        + filter("amount", "GREATER_THAN", "\"100\"") + "]}";
    // The replace drops the empty compositeCodeEvents from config, leaving the composite list in
    // extra as the only one. Amount 50 fails the >100 filter; 150 fires Big Purchase once,
    // triggering f3.
    initSdk(config("\"compositeCodeEvents\":[" + composite + "],\"flows\":[" + flow("f3", "Big Purchase", "") + "]")
        .replace("\"compositeCodeEvents\":[],", ""));
    Plotline.track("Purchase", new JSONObject().put("amount", 50));
    Plotline.track("Purchase", new JSONObject().put("amount", 150));
    JSONObject body = bodyOf("getTriggeredCampaigns");
    assertEquals("[\"f3\"]", body.getJSONArray("flowIds").toString());
    assertEquals(150, body.getJSONObject("properties").getInt("amount"));
  }

  @Test
  public void metricEventsAreBatchedAndSent() throws Exception {
    initSdk(config("\"metricEventsType\":\"ALL\",\"maxEventsBatch\":3,\"metricEvents\":[\"M\"]"));
    // init queues its App Open on the network thread; waiting for it keeps the batch order fixed
    waitFor(() -> Plotline.getInstance().getEventsBatchUploader().queue.size() == 1);
    Plotline.track("M", new JSONObject().put("k", "v"));
    Plotline.track("A", new JSONObject().put("x", 1));
    Plotline.track("B");
    // Two sendEvents are expected: M alone, and App Open, A and B once they fill the batch of
    // three.
    waitFor(() -> {
      try {
        return bodiesOf("sendEvents").size() == 2;
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
    List<String> sent = new ArrayList<>();
    for (JSONObject body : bodiesOf("sendEvents")) sent.add(names(body.getJSONArray("eventsData")));
    // Sorting removes any dependence on which of the two requests arrived first; "Default…" sorts
    // before "M…".
    Collections.sort(sent);
    // the listed metric event goes at once with its properties; the others wait for a full batch
    assertEquals(Arrays.asList("Default: App Open,A{\"x\":1},B", "M{\"k\":\"v\"}"), sent);
  }

  @Test
  public void waitingMetricEventsAreSentWhenTheSessionEnds() throws Exception {
    initSdk(config("\"metricEventsType\":\"ALL\""));
    ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
    Plotline.track("A");
    screen.pause().stop();
    // Advancing the main looper 300 ms lets the session-end flush run; the batch then holds App
    // Open, the activity's own event and A.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    JSONObject body = bodyOf("sendEvents");
    assertEquals("Default: App Open,a:androidx.fragment.app.FragmentActivity,A", names(body.getJSONArray("eventsData")));
  }

  @Test
  public void selectedMetricTypeBatchesOnlyTheStoredEvents() throws Exception {
    // SELECTED keeps only A and C, so B is dropped and C completes the batch of two.
    initSdk(config("\"metricEventsType\":\"SELECTED\",\"maxEventsBatch\":2,\"storedEvents\":[\"A\",\"C\"]"));
    Plotline.track("A");
    Plotline.track("B");
    Plotline.track("C");
    JSONObject body = bodyOf("sendEvents");
    assertEquals("A,C", names(body.getJSONArray("eventsData")));
  }

  /**
   * Joins event names with commas and appends any properties object directly, as in M{"k":"v"}.
   */
  private static String names(JSONArray events) throws Exception {
    StringBuilder names = new StringBuilder();
    for (int i = 0; i < events.length(); i++) {
      JSONObject event = events.getJSONObject(i);
      names.append(i > 0 ? "," : "").append(event.getString("eventName"));
      if (event.has("properties")) names.append(event.getJSONObject("properties"));
    }
    return names.toString();
  }
}
