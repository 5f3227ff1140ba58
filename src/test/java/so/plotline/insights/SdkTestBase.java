package so.plotline.insights;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

/**
 * Shared set-up for tests that run the SDK as a host app does: a fresh Plotline singleton and a
 * local HTTP server in the backend's place. `config` answers init, `triggered` answers
 * getTriggeredCampaigns, every other path answers {"data":{}}; every request is kept in `requests`.
 */
public abstract class SdkTestBase {
  /** The keys SdkInitTask.applyConfig requires; tests add what their job needs. */
  protected static final String MIN_CONFIG =
      "{\"events\":[],\"attributes\":[],\"studies\":[],\"compositeCodeEvents\":[]}";
  protected MockWebServer server;
  protected Application app;
  protected volatile String config = "{}";
  protected volatile String triggered = "{\"data\":{\"type\":\"NONE\"}}";
  protected final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();

  @Before
  public void startServer() throws Exception {
    Plotline.instance = null;
    app = RuntimeEnvironment.getApplication();
    // a host app has a version name; the library's own manifest has none
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
    server = new MockWebServer();
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        requests.add(request);
        String path = request.getPath();
        if (path.endsWith("/init")) return new MockResponse().setBody(config);
        if (path.endsWith("/getTriggeredCampaigns")) return new MockResponse().setBody(triggered);
        return new MockResponse().setBody("{\"data\":{}}");
      }
    });
    server.start();
  }

  @After
  public void stopServer() throws Exception {
    server.shutdown();
  }

  /** Starts the SDK against the local server with the given config and waits until it is applied. */
  protected void initSdk(String configJson) {
    config = configJson;
    Plotline.init(app, "test-key", "user-1", server.url("/").toString());
    waitFor(() -> Boolean.TRUE.equals(Plotline.getInstance().getInitialized()));
  }

  /** Runs the main looper and lets background tasks work until the condition holds (30 s at most: the first test of a run starts slowly). */
  protected void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in 30 s");
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The first request to the path (waits for it), with its JSON body. */
  protected JSONObject bodyOf(String path) throws Exception {
    waitFor(() -> find(path) != null);
    return new JSONObject(find(path).getBody().clone().readUtf8());
  }

  protected RecordedRequest find(String path) {
    for (RecordedRequest r : requests) if (r.getPath().endsWith("/" + path)) return r;
    return null;
  }
}
