/*
 * Exercises PlotlinePush on Robolectric: token registration and permission sync, one notification
 * per layout template in the payload's channel, taps and button clicks routed through
 * PlotlinePushActivity, the permission request, and alarm-driven progress ticks and dismissals
 * handled by ProgressUpdateReceiver. Before each test the mock server's dispatcher from
 * SdkTestBase is wrapped so that paths ending in .png get image bytes, while every other request
 * still goes to the original dispatcher. Notifications are found in the shadow tray by their
 * title, which payload builds from the id. Server traffic is read back from the recorded requests
 * by path.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import so.plotline.insights.Activities.PlotlinePushActivity;
import so.plotline.insights.Database.PrefsStore;
import so.plotline.insights.Models.PlotlineNotificationConfig;

@RunWith(RobolectricTestRunner.class)
public class PlotlinePushTest extends SdkTestBase {
  /**
   * Image bytes returned for any .png path, so IMAGE nodes have a real image to fetch from the
   * mock server.
   */
  private static final byte[] PNG = Base64.getDecoder().decode(
      "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
  /**
   * A layout node without a padding key is invalid, so every node built here includes this zero
   * padding.
   */
  private static final String P0 = "\"padding\":[0,0,0,0]";
  /**
   * The smallest valid node; payload also uses it as the collapsed layout of every notification.
   */
  private static final String TEXT = "{\"layoutType\":\"TEXT\",\"value\":\"Hurry\"," + P0 + "}";
  private NotificationManager nm;
  private ShadowNotificationManager tray;

  @Before
  public void servePngAndResetPush() {
    // Kept so that non-image requests still go through the dispatcher that was in place before.
    Dispatcher base = server.getDispatcher();
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest r) throws InterruptedException {
        if (r.getPath().endsWith(".png")) {
          // Image requests are recorded here so the test can later check that the image was
          // fetched.
          requests.add(r);
          return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(PNG));
        }
        return base.dispatch(r);
      }
    });
    // Clearing the static instance means each test gets a new PlotlinePush instead of one left
    // over from an earlier test.
    PlotlinePush.instance = null;
    nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    tray = shadowOf(nm);
    // Grants exact-alarm scheduling on the shadow before any notification schedules an alarm.
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
  }

  /**
   * Builds a data map of the kind the push service hands over. isPlotline marks it for the SDK,
   * the title embeds the id so shown() can find the notification, and layout is the expanded view
   * while collapsedLayout is always TEXT.
   */
  private Map<String, String> payload(String id, String layout) {
    Map<String, String> m = new HashMap<>();
    m.put("isPlotline", "true");
    m.put("notificationId", id);
    m.put("campaignId", "c1");
    m.put("title", "Sale " + id);
    m.put("message", "50% off");
    m.put("channelId", "promo");
    m.put("channelName", "Promo");
    m.put("smallIconBackgroundColour", "#FF0000");
    m.put("deepLink", "myapp://sale");
    m.put("customData", "{\"k\":\"v\"}");
    m.put("layout", layout);
    m.put("collapsedLayout", TEXT);
    return m;
  }

  /**
   * rest is appended after the padding, so it must be empty or begin with a comma.
   */
  private static String node(String type, String rest) {
    return "{\"layoutType\":\"" + type + "\"," + P0 + rest + "}";
  }

  /**
   * Matches by the title "Sale " + id, not by post id; returns null if the notification was never
   * posted or has been cancelled.
   */
  private Notification shown(String id) {
    for (Notification n : tray.getAllNotifications()) {
      if (("Sale " + id).equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
    }
    return null;
  }

  /**
   * clone() reads a copy of the body buffer, so the same request can be read again on later calls;
   * the "/" prefix keeps a path from matching a longer name that merely ends the same way.
   */
  private List<String> bodies(String path) {
    List<String> out = new ArrayList<>();
    for (RecordedRequest r : requests) {
      if (r.getPath().endsWith("/" + path)) out.add(r.getBody().clone().readUtf8());
    }
    return out;
  }

  /** waitFor with room for a cold first run on a loaded machine (class loading, Room, Glide). */
  private void await(BooleanSupplier condition) {
    // Five tries that swallow a timeout, then a sixth that lets it through, so the total wait is
    // six times waitFor's own limit.
    for (int i = 0; i < 5; i++) {
      try {
        waitFor(condition);
        return;
      } catch (AssertionError slow) {
        // keep waiting
      }
    }
    waitFor(condition);
  }

  /**
   * Serves MIN_CONFIG as the config and blocks until the SDK reports it is initialized. Tests that
   * check server calls start with this; tests that only look at the tray skip it.
   */
  private void start() {
    config = MIN_CONFIG;
    Plotline.init(app, "test-key", "user-1", server.url("/").toString());
    await(() -> Boolean.TRUE.equals(Plotline.getInstance().getInitialized()));
  }

  private long count(String path) {
    return bodies(path).size();
  }

  @Test
  public void tokensAreRegisteredOnceAndPermissionStatusSynced() throws Exception {
    start();
    // The body must carry the token and the platform fcm, and the permission status is posted
    // alongside it.
    PlotlinePush.setFcmToken(app, "tok123");
    JSONObject body = bodyOf("registerPushToken");
    assertEquals("tok123", body.getString("token"));
    assertEquals("fcm", body.getString("platform"));
    assertTrue(bodyOf("sendNotificationPermission").getBoolean("granted"));

    // huawei: init's own re-registration (loadIdentity) only ever sends the fcm token
    PlotlinePush.setHuaweiToken(app, "hw9");
    // The stored user key for huawei marks the first huawei registration as done; the repeat of
    // hw9 just below is then expected to post nothing.
    waitFor(() -> !PrefsStore.getString(app, "lastKnownUserIdhuawei", "").isEmpty());
    PlotlinePush.setHuaweiToken(app, "hw9");
    PlotlinePush.setHuaweiToken(app, "hw10");
    // hw10 is a new token, so it must be posted.
    waitFor(() -> bodies("registerPushToken").toString().contains("hw10"));
    List<String> huawei = new ArrayList<>();
    for (String b : bodies("registerPushToken")) if (b.contains("huawei")) huawei.add(b);
    // Two huawei bodies: one for hw9 and one for hw10, the repeat of hw9 adding none.
    assertEquals(2, huawei.size());
    // Across all these registrations the permission status is posted only once.
    assertEquals(1, count("sendNotificationPermission"));
  }

  @Test
  public void eachTemplatePostsItsNotificationInItsChannelOnce() throws Exception {
    start();
    String img = server.url("/img.png").toString();
    Map<String, String> text = payload("t", node("CONTAINER", ",\"layoutDirection\":\"VERTICAL\",\"layouts\":[" + TEXT + "]"));
    // The isPlotline flag decides the check; an empty map is not treated as a Plotline push.
    assertTrue(PlotlinePush.isPushPlotline(text));
    assertFalse(PlotlinePush.isPushPlotline(new HashMap<>()));
    PlotlinePush.showNotification(app, text);
    // Width -1, and the value points at the mock server's img.png, so this template has to fetch
    // the image before it posts.
    PlotlinePush.showNotification(app, payload("i", node("IMAGE", ",\"width\":-1,\"value\":\"" + img + "\"")));
    PlotlinePush.showNotification(app, payload("c", node("CAROUSEL", ",\"layouts\":[" + TEXT + "," + TEXT + "]")));
    // The TIMER and PROGRESS durations are in milliseconds: 60 s and 30 s.
    PlotlinePush.showNotification(app, payload("m", node("TIMER", ",\"timerSettings\":{\"duration\":60000}")));
    PlotlinePush.showNotification(app, payload("p", node("PROGRESS", ",\"timerSettings\":{\"duration\":30000}")));
    // Huawei delivery passes the same map as one JSON string.
    PlotlinePush.showHuaweiNotification(app, new JSONObject(payload("h", TEXT)).toString());
    // The longer await is used for the image notification, which depends on a network fetch.
    await(() -> shown("i") != null);
    assertNotNull(find("img.png"));
    for (String id : new String[] {"t", "i", "c", "m", "p", "h"}) {
      Notification n = shown(id);
      assertNotNull("template " + id, n);
      assertEquals("promo", n.getChannelId());
      // Each template must set an expanded custom view.
      assertNotNull(n.bigContentView);
    }
    assertNotNull(nm.getNotificationChannel("promo"));
    // Showing a notification reports a show event to the server.
    waitFor(() -> bodies("sendNotificationEvent").toString().contains("\"actionType\":\"show\""));

    // The tray is emptied and the same payload is shown again; idling the main looper flushes any
    // pending post, so the empty tray shows that an id is posted only once.
    nm.cancelAll();
    PlotlinePush.showNotification(app, text);
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertEquals(0, tray.size());
  }

  @Test
  public void configuredSmallIconIsUsed() {
    // The resource id passed in the config becomes the notification's small icon.
    PlotlinePush.setPlotlineNotificationMetaData(app, new PlotlineNotificationConfig(android.R.drawable.ic_dialog_info));
    PlotlinePush.showNotification(app, payload("s", TEXT));
    waitFor(() -> shown("s") != null);
    assertEquals(android.R.drawable.ic_dialog_info, shown("s").getSmallIcon().getResId());
  }

  @Test
  public void textWithoutStylesKeepsAVisibleSize() {
    PlotlinePush.showNotification(app, payload("z", TEXT));
    waitFor(() -> shown("z") != null);
    // The RemoteViews are inflated into a real view tree so the TextView's size can be read.
    TextView t = shown("z").bigContentView.apply(app, new FrameLayout(app)).findViewById(R.id.pl_text);
    // Even with no styles object on the node, the text size must be above zero.
    assertTrue(t.getTextSize() > 0);
  }

  @Test
  public void tapReportsClickHandsDataToListenerAndOpensLink() throws Exception {
    start();
    List<JSONObject> clicks = new ArrayList<>();
    PlotlinePush.setPlotlineNotificationClickListener(clicks::add);
    PlotlinePush.showNotification(app, payload("k", TEXT));
    waitFor(() -> shown("k") != null);
    // The Intent saved in the content PendingIntent; launching PlotlinePushActivity with it
    // replays a tap.
    Intent tap = shadowOf(shown("k").contentIntent).getSavedIntent();

    Activity a = Robolectric.buildActivity(PlotlinePushActivity.class, tap).create().get();
    // customData {"k":"v"} reaches the listener as a JSONObject.
    assertEquals("v", clicks.get(0).getString("k"));
    Intent opened = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    // The deepLink from the payload is opened with ACTION_VIEW.
    assertEquals("myapp://sale", opened.getDataString());
    // The activity finishes itself after handling the tap.
    assertTrue(a.isFinishing());
    waitFor(() -> bodies("sendNotificationEvent").toString().contains("\"actionType\":\"click\""));
  }

  @Test
  public void elementTapRunsItsCallbackCancelsAndReportsTheAction() throws Exception {
    start();
    List<JSONObject> clicks = new ArrayList<>();
    PlotlinePush.setPlotlineNotificationClickListener(clicks::add);
    PlotlinePush.showNotification(app, payload("b", node("BUTTON", ",\"value\":\"Buy\",\"onAction\":{\"action\":\"buy\","
        + "\"effect\":\"CALLBACK\",\"target\":\"{\\\"n\\\":1}\",\"platform\":\"ANDROID\"}")));
    waitFor(() -> shown("b") != null);
    // Clicking the button fires its PendingIntent, which Robolectric records as an activity
    // started from the application.
    shown("b").bigContentView.apply(app, new FrameLayout(app)).findViewById(R.id.pl_button).performClick();
    Intent tap = shadowOf(app).getNextStartedActivity();

    Robolectric.buildActivity(PlotlinePushActivity.class, tap).create();
    // The CALLBACK target {"n":1} is parsed and handed to the listener; n is expected as the
    // string "1", not a number.
    assertEquals("1", clicks.get(0).get("n"));
    // The element tap also cancels the notification.
    assertNull(shown("b"));
    waitFor(() -> bodies("sendNotificationEvent").toString().contains("\"action\":\"buy\""));
  }

  @Test
  public void sameActionInTwoNotificationsKeepsEachTarget() {
    // The prefix stops inside the target string; each call adds x or y and the closing characters.
    String buy = ",\"value\":\"Buy\",\"onAction\":{\"action\":\"buy\",\"effect\":\"REDIRECT\",\"target\":\"myapp://";
    PlotlinePush.showNotification(app, payload("x", node("BUTTON", buy + "x\"}")));
    PlotlinePush.showNotification(app, payload("y", node("BUTTON", buy + "y\"}")));
    waitFor(() -> shown("x") != null && shown("y") != null);
    shown("x").bigContentView.apply(app, new FrameLayout(app)).findViewById(R.id.pl_button).performClick();
    assertEquals("myapp://x", shadowOf(app).getNextStartedActivity().getBundleExtra("bundle").getString("target"));
  }

  @Test
  public void permissionRequestIsCountedAndItsResultReachesTheListener() throws Exception {
    start();
    List<Boolean> results = new ArrayList<>();
    PlotlinePush.setPlotlinePushPermissionListener(results::add);
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    PlotlinePush.requestPushPermission(host);
    Intent started = shadowOf(host).getNextStartedActivity();
    // The request is made through PlotlinePushActivity rather than directly on the host activity.
    assertEquals(PlotlinePushActivity.class.getName(), started.getComponent().getClassName());

    PlotlinePushActivity a = Robolectric.buildActivity(PlotlinePushActivity.class, started).create().get();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    // Creating the activity both asks for POST_NOTIFICATIONS and raises the stored request count
    // to 1.
    assertEquals(1, PlotlinePush.getPlotlinePushPermissionCount(app));
    // The result is delivered by hand, with request code 1 and a grant.
    a.onRequestPermissionsResult(1, new String[] {Manifest.permission.POST_NOTIFICATIONS},
        new int[] {PackageManager.PERMISSION_GRANTED});
    // The listener is called exactly once, with true.
    assertEquals(List.of(true), results);
    assertTrue(a.isFinishing());
    assertTrue(bodyOf("sendNotificationPermission").getBoolean("granted"));

    // The settings intent targets this app's notification settings through the package extra.
    PlotlinePush.redirectToSettings(host);
    Intent settings = shadowOf(host).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
    assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
  }

  @Test
  public void progressTickDrainsTheBarAndTimeoutRemovesTheNotification() {
    PlotlinePush.showNotification(app, payload("p", node("PROGRESS", ",\"timerSettings\":{\"duration\":30000}")));
    waitFor(() -> shown("p") != null);
    // The test expects the post id to be the hash of the notificationId string and uses it for the
    // tray lookup below.
    int postId = "p".hashCode();
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    Intent tick = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
    // The scheduled alarm is a progress tick, identified by messageType.
    assertEquals("progress", tick.getStringExtra("messageType"));

    // A start 15 s back is half of the 30 000 ms duration, so the bar should be near its middle;
    // the 40 to 60 window allows for timing slack.
    tick.putExtra("startTime", System.currentTimeMillis() - 15000);
    new ProgressUpdateReceiver().onReceive(app, tick);
    Notification n = tray.getNotification(postId);
    ProgressBar bar = n.bigContentView.apply(app, new FrameLayout(app)).findViewById(R.id.pl_timer_progress);
    assertTrue(bar.getProgress() > 40 && bar.getProgress() < 60);

    // 31 s exceeds the 30 s duration, so this tick removes the notification instead of redrawing
    // it.
    tick.putExtra("startTime", System.currentTimeMillis() - 31000);
    new ProgressUpdateReceiver().onReceive(app, tick);
    assertNull(tray.getNotification(postId));
  }

  @Test
  public void timeoutAfterArmsADismissAlarmThatCancels() {
    Map<String, String> m = payload("d", TEXT);
    // timeoutAfter in milliseconds makes the SDK arm a dismiss alarm.
    m.put("timeoutAfter", "60000");
    PlotlinePush.showNotification(app, m);
    waitFor(() -> shown("d") != null);
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    Intent dismiss = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
    assertEquals("dismiss", dismiss.getStringExtra("messageType"));
    // The alarm's intent is delivered straight to the receiver instead of waiting 60 s.
    new ProgressUpdateReceiver().onReceive(app, dismiss);
    assertNull(shown("d"));
  }

  @Test
  public void payloadWithoutCollapsedLayoutKeepsItsTimeout() {
    Map<String, String> m = payload("n", TEXT);
    // Without a collapsed layout, the notification is expected to keep the 60000 ms timeout all
    // the same.
    m.remove("collapsedLayout");
    m.put("timeoutAfter", "60000");
    PlotlinePush.showNotification(app, m);
    waitFor(() -> shown("n") != null);
    assertEquals(60000, shown("n").getTimeoutAfter());
  }
}
