package so.plotline.insights.Tasks;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CompletableFuture;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import so.plotline.insights.Database.CachedResponse;
import so.plotline.insights.Database.CachedResponseDao;
import so.plotline.insights.Plotline;
import so.plotline.insights.SdkTestBase;

@RunWith(RobolectricTestRunner.class)
public class InitCacheTest extends SdkTestBase {

  private long initCalls() {
    return requests.stream().filter(r -> r.getPath().endsWith("/init")).count();
  }

  /** A new start of the app: a fresh SDK instance over the same stored database. */
  private void restart() {
    Plotline.instance = null;
    initSdk(MIN_CONFIG);
  }

  @Test
  public void cachedInitResponseIsUsedWithinItsTtlOnly() throws Exception {
    String first = MIN_CONFIG.replace("}", ",\"ttl\":60000}");
    initSdk(first);
    assertEquals(1, initCalls());

    restart(); // within the ttl: configured from the cache
    assertEquals(1, initCalls());

    CompletableFuture.runAsync(() -> {
      CachedResponseDao dao = Plotline.getInstance().getDb().getCachedResponseDao();
      CachedResponse cached = dao.getLatest();
      cached.timestamp -= 61000;
      dao.deleteAll();
      dao.insert(cached);
    }).join();
    restart(); // past the ttl: init is called again, with the cached body
    assertEquals(2, initCalls());
    RecordedRequest init = requests.stream().filter(r -> r.getPath().endsWith("/init")).skip(1).findFirst().get();
    JSONObject body = new JSONObject(init.getBody().readUtf8());
    assertEquals(60000, new JSONObject(body.getString("oldResponseBody")).getInt("ttl"));
  }
}
