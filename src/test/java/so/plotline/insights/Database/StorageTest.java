/*
 * Robolectric tests of what the SDK keeps in its local database: flags and widgets saved from init
 * and read back, reporting of changed flags to the recorded requests, appending widgets, migrating
 * an old schema, storing tracked events and story progress. Each test starts init or an async task
 * and then polls with waitFor until the result appears. Database reads go through off so that they
 * leave the main thread the test runs on.
 */
package so.plotline.insights.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.WidgetCampaign;
import so.plotline.insights.Plotline;
import so.plotline.insights.SdkTestBase;
import so.plotline.insights.Tasks.TaskRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest extends SdkTestBase {
  /**
   * MIN_CONFIG with its closing brace swapped for one stories widget on element "home" and one
   * flag "new_home" in its target group; replace swaps every closing brace, so this holds only
   * while MIN_CONFIG has exactly one.
   */
  private static final String WIDGETS_AND_FLAGS = MIN_CONFIG.replace("}",
      ",\"widgets\":[{\"widgetId\":\"w1\",\"clientElementId\":\"home\",\"widgetType\":\"STORIES\","
          + "\"content\":{\"storiesData\":[{\"storyId\":\"st1\"}],\"storySettings\":{}}}],"
          + "\"featureFlags\":[{\"featureFlagId\":\"ff1\",\"key\":\"new_home\",\"inTargetGroup\":true,"
          + "\"experimentType\":\"multi-variate\",\"variantId\":\"v2\",\"payload\":\"p\","
          + "\"userFilters\":[],\"dismissEvents\":[]}]}");

  /** Room refuses queries on the main thread, where the test runs. */
  private static <T> T off(Supplier<T> query) {
    // Runs the query on the common fork-join pool and blocks until it returns; a failure comes
    // back wrapped in CompletionException.
    return CompletableFuture.supplyAsync(query).join();
  }

  private UserDatabase db() {
    return Plotline.getInstance().getDb();
  }

  @Test
  public void initStoresWidgetsAndFeatureFlagsAndLoadsThemBack() throws Exception {
    initSdk(WIDGETS_AND_FLAGS);
    // Flags are saved by a background task, so the lookups below wait until the SDK reports them
    // loaded.
    waitFor(() -> Plotline.getInstance().getIsFeatureFlagsLoaded());
    assertTrue(Plotline.isFeatureEnabled("new_home"));
    assertEquals("v2", Plotline.getFeatureFlag("new_home"));
    assertEquals("p", Plotline.getFeatureFlagPayload("new_home"));
    FeatureFlagData flag = off(() -> db().getFeatureFlagDao().find("ff1"));
    assertEquals("new_home", flag.key);
    assertEquals(true, flag.inTargetGroup);

    // Widgets are written apart from flags, so this waits for their row before loading it through
    // WidgetLoadTask.
    waitFor(() -> off(() -> db().getWidgetDao().getByElementId("home")) != null);
    AtomicReference<WidgetCampaign> loaded = new AtomicReference<>();
    TaskRunner.execute(new WidgetLoadTask(app, "home", loaded::set));
    waitFor(() -> loaded.get() != null);
    assertEquals("w1", loaded.get().campaignId);
    assertEquals("st1", loaded.get().content.stories.get(0).storyId);
  }

  private List<JSONObject> flagUpdates() {
    List<JSONObject> bodies = new ArrayList<>();
    for (RecordedRequest r : requests) {
      // Only flag reports count. The body is cloned because reading the recorded buffer would
      // consume it, and a later call of this helper would then find it empty.
      if (!r.getPath().endsWith("/updateFeatureFlags")) continue;
      try {
        bodies.add(new JSONObject(r.getBody().clone().readUtf8()));
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    }
    return bodies;
  }

  private void saveFlags(JSONArray flags) {
    FeatureFlagsSaveTask save = new FeatureFlagsSaveTask(app, flags);
    TaskRunner.execute(save);
    // getStatus turns FINISHED only after onPostExecute has run, so the save is complete once this
    // returns.
    waitFor(() -> save.getStatus() == AsyncTask.Status.FINISHED);
  }

  @Test
  public void onlyNewOrChangedFlagsAreReported() throws Exception {
    initSdk(WIDGETS_AND_FLAGS); // a new flag is reported
    waitFor(() -> flagUpdates().size() == 1);
    JSONArray flags = new JSONObject(WIDGETS_AND_FLAGS).getJSONArray("featureFlags");
    saveFlags(flags); // unchanged: compared with the stored row, not reported
    flags.getJSONObject(0).put("variantId", "v3");
    saveFlags(flags);
    // The count reaches two only after the changed save, which shows the unchanged save sent
    // nothing; a report from that save would have put v2 in the second body.
    waitFor(() -> flagUpdates().size() == 2);
    assertEquals("v3", flagUpdates().get(1).getJSONArray("updatedFlags").getJSONObject(0).getString("variantId"));
    assertEquals("v3", off(() -> db().getFeatureFlagDao().find("ff1")).variantId);
  }

  /** Saves one stories widget per "element:widgetId", appending to or replacing what is stored. */
  private void saveWidgets(boolean append, String... elementWidgets) throws Exception {
    JSONArray widgets = new JSONArray();
    for (String pair : elementWidgets) {
      // Each argument is split at its colon into element id and widget id, e.g. "promo:w3" saves
      // widget w3 on element promo.
      String[] p = pair.split(":");
      widgets.put(new JSONObject("{\"widgetId\":\"" + p[1] + "\",\"clientElementId\":\"" + p[0]
          + "\",\"widgetType\":\"STORIES\",\"content\":{\"storiesData\":[{\"storyId\":\"s\"}],\"storySettings\":{}}}"));
    }
    WidgetsSaveTask save = new WidgetsSaveTask(widgets, false, append);
    TaskRunner.execute(save);
    waitFor(() -> save.getStatus() == AsyncTask.Status.FINISHED);
  }

  @Test
  public void appendedWidgetsAndElementsAreStoredBesideTheStoredOnes() throws Exception {
    Plotline.getInstance().initializeDb(app);
    saveWidgets(false, "home:w1");
    saveWidgets(true, "home:w2", "promo:w3");
    JSONArray home = new JSONArray(off(() -> db().getWidgetDao().getByElementId("home")).widgetsJson);
    // Widgets are kept per element as one JSON array: the appended w2 goes after the earlier w1
    // and does not replace it.
    assertEquals(2, home.length());
    assertEquals("w2", home.getJSONObject(1).getString("widgetId"));
    assertEquals("w3", new JSONArray(off(() -> db().getWidgetDao().getByElementId("promo")).widgetsJson)
        .getJSONObject(0).getString("widgetId"));
  }

  @Test
  public void aVersionOneDatabaseMigratesToTheCurrentSchema() {
    // This file must have the name the SDK's database opens, or initializeDb would create a fresh
    // database and no migration would run.
    SQLiteDatabase v1 = app.openOrCreateDatabase("event-db-4", 0, null);
    v1.execSQL("CREATE TABLE events (eventName TEXT NOT NULL PRIMARY KEY, count INTEGER NOT NULL)");
    v1.execSQL("CREATE TABLE attributes (`key` TEXT NOT NULL PRIMARY KEY, value TEXT)");
    v1.execSQL("INSERT INTO events VALUES ('open', 3)");
    v1.setVersion(1);
    v1.close();
    Plotline.getInstance().initializeDb(app);
    // opening runs the migrations and checks every entity against the migrated tables
    EventData open = off(() -> db().getEventDao().find("open"));
    assertEquals(3, open.count);
    // Columns added by later versions are empty for rows that existed before, while the old count
    // is kept.
    assertNull(open.timestamps);
  }

  @Test
  public void trackedEventIsStored() throws Exception {
    initSdk(MIN_CONFIG);
    Plotline.track("purchase", new JSONObject().put("amount", 5));
    waitFor(() -> off(() -> db().getEventDao().find("purchase")) != null);
    EventData event = off(() -> db().getEventDao().find("purchase"));
    assertEquals(1, event.count);
    assertEquals(5, new JSONObject(event.properties).getInt("amount"));
    String stored = off(() -> {
      // Reads stored_events with raw SQL to check that the properties are written there as well as
      // in the events row.
      try (Cursor c = db().query("SELECT eventProperties FROM stored_events WHERE eventName = ?",
          new Object[] {"purchase"})) {
        return c.moveToFirst() ? c.getString(0) : null;
      }
    });
    assertEquals(5, new JSONObject(stored).getInt("amount"));
  }

  @Test
  public void storysLastViewedSlideIsStoredAndLoadedBack() throws Exception {
    Plotline.getInstance().initializeDb(app);
    StoryViewEvent viewed = new StoryViewEvent("st1", 2);
    TaskRunner.execute(viewed);
    waitFor(() -> viewed.getStatus() == AsyncTask.Status.FINISHED);
    // going back to an earlier slide keeps the highest one viewed
    StoryViewEvent back = new StoryViewEvent("st1", 1);
    TaskRunner.execute(back);
    waitFor(() -> back.getStatus() == AsyncTask.Status.FINISHED);
    AtomicReference<Map<String, Integer>> slides = new AtomicReference<>();
    TaskRunner.execute(new StoryStatusLoader(Arrays.asList(
        new Story(new JSONObject("{\"storyId\":\"st1\"}")),
        new Story(new JSONObject("{\"storyId\":\"st2\"}"))), slides::set));
    // The map is set from the loader's main-thread callback, so polling it shows when loading has
    // finished.
    waitFor(() -> slides.get() != null);
    assertEquals(2, (int) slides.get().get("st1"));
    assertFalse(slides.get().containsKey("st2")); // never viewed
  }
}
