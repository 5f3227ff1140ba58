/*
 * Tests SDK start-up and user identity against the local server whose requests the base class
 * records. The first test checks the init headers and that the returned config fills the event
 * list and the flow store, indexed by trigger event. The second sends attributes through identify,
 * logs out, and then starts again anonymously with an event tracked in between. The sent helper
 * polls the recorded requests and keeps the last one to the given path whose body contains the
 * text, so tests can wait on requests that go out asynchronously.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import so.plotline.insights.Database.PrefsStore;
import so.plotline.insights.Listeners.InitCallback;

@RunWith(RobolectricTestRunner.class)
public class InitTest extends SdkTestBase {

  /** The last request to the path whose body holds the text (waits for it). */
  private RecordedRequest sent(String path, String text) {
    RecordedRequest[] found = new RecordedRequest[1];
    waitFor(() -> {
      for (RecordedRequest r : requests)
        if (r.getPath().endsWith("/" + path) && r.getBody().clone().readUtf8().contains(text)) found[0] = r;
      return found[0] != null;
    });
    return found[0];
  }

  @Test
  public void initCallsTheServerWithTheKeyAndAppliesItsConfig() throws Exception {
    AtomicBoolean initialized = new AtomicBoolean();
    Plotline.getInstance().registerInitCallback(new InitCallback() {
      @Override public void onInitialized() { initialized.set(true); }
      @Override public void onFailure(String message) {}
    });
    initSdk("{\"events\":[\"Buy\"],\"attributes\":[],\"studies\":[],\"compositeCodeEvents\":[],"
        + "\"flows\":[{\"flowId\":\"f1\",\"flowType\":\"EVENT\",\"triggerEvents\":[\"Buy\"],"
        + "\"clientElementId\":\"\",\"userFilters\":[],\"dismissEvents\":[]}]}");
    RecordedRequest init = find("init");
    // The key and the user id travel as the api-key and ref-id headers, not in the body.
    assertEquals("test-key", init.getHeader("api-key"));
    assertEquals("user-1", init.getHeader("ref-id"));
    waitFor(initialized::get);
    assertTrue(Plotline.getInstance().getEvents().contains("Buy"));
    assertTrue(Plotline.getInstance().getFlowStore().flows.containsKey("f1"));
    // flowIdsByTrigger maps each trigger event to the flows it starts, here Buy to f1.
    assertTrue(Plotline.getInstance().getFlowStore().flowIdsByTrigger.get("Buy").contains("f1"));
  }

  @Test
  public void identifySendsTheAttributesAndLogoutForgetsTheUser() throws Exception {
    initSdk(MIN_CONFIG);
    Plotline.identify(new JSONObject().put("plan", "pro"));
    JSONArray attributes = new JSONObject(sent("sendAttributes", "\"plan\"").getBody().clone().readUtf8())
        .getJSONArray("attributes");
    boolean planSent = false;
    // Attributes arrive as key/value objects in no fixed position, so the loop scans them all.
    for (int i = 0; i < attributes.length(); i++)
      planSent |= attributes.getJSONObject(i).getString("key").equals("plan")
          && attributes.getJSONObject(i).getString("value").equals("pro");
    assertTrue(planSent);

    Plotline.logout(app);
    // The default x would come back if the key were missing, so "" proves refId was written as
    // empty rather than removed.
    assertEquals("", PrefsStore.getString(app, "refId", "x"));
    // With no user left, the user id falls back to the device id.
    assertEquals(Plotline.getInstance().getIdentityManager().getDeviceId(),
        Plotline.getInstance().getIdentityManager().getUserId());
    // until the next init, events are only kept
    Plotline.track("After logout");

    Plotline.initAnonymousUser(app, "test-key", "device-9");
    // The first init came from initSdk, so the second one is the anonymous start; it carries
    // device-9 and no ref-id header.
    waitFor(() -> requests.stream().filter(r -> r.getPath().endsWith("/init")).count() == 2);
    RecordedRequest again = requests.stream().filter(r -> r.getPath().endsWith("/init")).skip(1).findFirst().get();
    assertEquals("device-9", again.getHeader("device-id"));
    assertNull(again.getHeader("ref-id"));
    // the kept event goes out once the SDK has started again
    sent("registerEvent", "After logout");
  }
}
