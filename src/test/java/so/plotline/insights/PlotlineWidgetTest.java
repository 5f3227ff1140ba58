/*
 * Runs PlotlineWidget and the stories views against widgets delivered in the SDK config. initWith
 * splices widget JSON, written with single quotes, into MIN_CONFIG and waits until Room holds the
 * widgets. show then places a widget in a started FragmentActivity and waits for its size
 * listener. The tests look for rendered text and for sendFlowAction bodies on the mock server. The
 * stories tests open StoryViewerDialog and drive it with synthetic touches on the ViewPager2
 * pages, checking the current item, the stored view progress and the reported slide shows.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;
import so.plotline.insights.Database.StoryViewData;
import so.plotline.insights.FlowViews.Stories.StoriesAdapter;
import so.plotline.insights.FlowViews.Stories.StoryViewerDialog;
import so.plotline.insights.Models.StoriesData;

@RunWith(RobolectricTestRunner.class)
public class PlotlineWidgetTest extends SdkTestBase {

  /** A widget step for the element with the given layout (JSON written with ' for "). */
  static String step(String element, String layout) {
    // clientElementId is set here and again in the widget wrapper; the w_far widget in the skip
    // test gives the two different values.
    return "{'stepId':'s_" + element + "','stepType':'WIDGET','triggerEvents':[],'clientElementId':'" + element
        + "','delay':0,'dismissAfter':0,'showBackdrop':false,'backdropColor':'#000000','showCloseButton':false,"
        + "'closeButtonColor':'#000000','position':'BOTTOM','transitionIn':'FADE','transitionOut':'FADE',"
        + "'arrowHeight':0,'arrowWidth':0,'showAnimation':false,'layout':" + layout + "}";
  }

  static String text(String value) {
    return "{'layoutType':'TEXT','padding':[0,0,0,0],'value':'" + value + "'}";
  }

  static String container(String... children) {
    // The children are joined with commas, so each must already be a complete node.
    return "{'layoutType':'CONTAINER','padding':[0,0,0,0],'layouts':[" + String.join(",", children) + "]}";
  }

  /**
   * extra is placed after widgetType and must be empty or begin with a comma; it carries targeting
   * or refresh keys. The step renders "Hi " + id and a Go button whose action go has effect NONE.
   */
  static String banner(String id, String element, String extra) {
    return "{'widgetId':'" + id + "','clientElementId':'" + element + "','widgetType':'DEFAULT'" + extra
        + ",'widgetStep':" + step(element, container(text("Hi " + id),
            "{'layoutType':'BUTTON','padding':[0,0,0,0],'value':'Go','onAction':{'action':'go','effect':'NONE'}}")) + "}";
  }

  /**
   * Each slide is an image slide with an empty backgroundUrl and a 3000 ms duration, overlaid with
   * the text "On " + id.
   */
  static String slide(String id) {
    return "{'slideId':'" + id + "','duration':3000,'slideType':'IMAGE','backgroundUrl':'','overlayLayout':"
        + container(text("On " + id)) + "}";
  }

  /**
   * One story, story1, with two slides; the slide indices 0 and 1 are what the pager assertions
   * check.
   */
  static final String STORIES = "{'widgetId':'ws','clientElementId':'home_stories','widgetType':'STORIES','content':"
      + "{'storiesData':[{'storyId':'story1','title':'Story one','slides':[" + slide("slide1") + "," + slide("slide2")
      + "]}],'storySettings':{'thumbnailType':'THUMBNAIL_TYPE_CIRCLE'}}}";

  /**
   * The story dialog slides its decor view in; Robolectric's stand-in animation runner takes the
   * animated view's parent for a View, which a decor view's is not, so real view animations are used.
   */
  @Before
  public void useRealViewAnimations() {
    ShadowView.setUseRealViewAnimations(true);
  }

  void initWith(String... widgets) {
    // String.replace swaps every "}", so exactly one widgets array is formed only while MIN_CONFIG
    // has a single closing brace; the quote swap then turns the text into real JSON.
    initSdk(MIN_CONFIG.replace("}", ",\"widgets\":[" + String.join(",", widgets).replace('\'', '"') + "]}"));
    waitFor(() -> Plotline.getInstance().getDb() != null);
    // The second wait needs the first, since the DAO is reached through getDb().
    waitFor(() -> onBackground(() -> Plotline.getInstance().getDb().getWidgetDao().getAll().size()) > 0);
  }

  /** Room refuses queries on the main thread, which the test runs on. */
  static <T> T onBackground(Callable<T> call) {
    try {
      // Each call submits to a new executor and blocks on get(); any failure is rethrown as an
      // AssertionError so waitFor and the tests see a failed check.
      return Executors.newSingleThreadExecutor().submit(call).get();
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** Adds the widget to a started activity and waits for its listener; returns the reported size. */
  int[] show(FragmentActivity activity, String element) {
    // -1 means nothing has been reported yet, since a reported 0 is a real answer meaning nothing
    // is shown.
    int[] size = {-1, -1};
    PlotlineWidget widget = new PlotlineWidget(activity, element, (w, h) -> {
      size[0] = w;
      size[1] = h;
    });
    activity.setContentView(widget);
    waitFor(() -> size[0] >= 0);
    return size;
  }

  static FragmentActivity activity() {
    return Robolectric.buildActivity(FragmentActivity.class).setup().get();
  }

  /** Whether a sendFlowAction body has the key's value and the action type. */
  boolean sent(String key, String value, String actionType) {
    for (RecordedRequest r : requests) {
      // Only sendFlowAction bodies are considered; optString returns "" for a missing key, so a
      // body without the key never matches.
      if (!r.getPath().endsWith("/sendFlowAction")) continue;
      JSONObject b;
      try {
        b = new JSONObject(r.getBody().clone().readUtf8());
      } catch (Exception e) {
        throw new AssertionError(e);
      }
      if (value.equals(b.optString(key)) && actionType.equals(b.optString("actionType"))) return true;
    }
    return false;
  }

  static View find(View v, String text) {
    // Depth-first search for the first TextView whose text equals the string; contentEquals
    // compares against any CharSequence type.
    if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View found = find(((ViewGroup) v).getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }

  /**
   * Depth-first search for the first RecyclerView, which is the stories row.
   */
  static RecyclerView findRow(View v) {
    if (v instanceof RecyclerView) return (RecyclerView) v;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        RecyclerView found = findRow(((ViewGroup) v).getChildAt(i));
        if (found != null) return found;
      }
    }
    return null;
  }

  @Test
  public void widgetShowsItsCampaignAndSendsItsShowAndClick() {
    initWith(banner("w1", "home_banner", ""));
    FragmentActivity activity = activity();
    int[] size = show(activity, "home_banner");
    View root = activity.findViewById(android.R.id.content);
    assertNotNull(find(root, "Hi w1"));
    // A shown banner must report a height above zero.
    assertTrue(size[1] > 0);
    waitFor(() -> find("sendFlowAction") != null);
    // The show is reported with the widgetId as its flowId.
    assertTrue(sent("flowId", "w1", "show"));

    find(root, "Go").performClick();
    waitFor(() -> sent("flowId", "w1", "click"));
  }

  @Test
  public void storiesRowOpensTheStoryAndTapsMoveThroughItsSlides() {
    initWith(STORIES);
    FragmentActivity activity = activity();
    show(activity, "home_stories");
    RecyclerView row = findRow(activity.findViewById(android.R.id.content));
    // One story means one row child.
    waitFor(() -> row.getChildCount() == 1);
    // The stories row reports its show under the flowId STORY_GROUP.
    assertTrue(sent("flowId", "STORY_GROUP", "show"));

    row.getChildAt(0).performClick();
    waitFor(() -> ShadowDialog.getLatestDialog() instanceof StoryViewerDialog);
    StoryViewerDialog dialog = (StoryViewerDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals(0, dialog.viewPager.getCurrentItem());
    assertNotNull(find(dialog.getWindow().getDecorView(), "On slide1"));
    assertNotNull(find(dialog.getWindow().getDecorView(), "Story one"));

    // A tap at 75% of the width moves to the next slide; a tap at 25% moves back.
    tap(page(activity, 0), 0.75f);
    assertEquals(1, dialog.viewPager.getCurrentItem());
    assertNotNull(find(dialog.getWindow().getDecorView(), "On slide2"));
    waitFor(() -> {
      // The last viewed slide index is stored per story in Room, so it is read on a background
      // thread.
      StoryViewData seen = onBackground(() -> Plotline.getInstance().getDb().getStoryViewDao().find("story1"));
      return seen != null && seen.lastViewedSlideIndex == 1;
    });
    assertTrue(sent("slideId", "slide2", "show"));

    press(page(activity, 1), 0.75f, 500); // a hold pauses and resumes, it does not move on
    assertEquals(1, dialog.viewPager.getCurrentItem());
    tap(page(activity, 1), 0.25f);
    assertEquals(0, dialog.viewPager.getCurrentItem());
    tap(page(activity, 0), 0.75f);
    tap(page(activity, 1), 0.75f); // past the last slide of the last story
    assertFalse(dialog.isShowing());
  }

  /** The view of the story slide at the position (ViewPager2 tags its fragments "f" + position). */
  View page(FragmentActivity activity, int position) {
    waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("f" + position) != null);
    return activity.getSupportFragmentManager().findFragmentByTag("f" + position).getView();
  }

  static void tap(View v, float widthShare) {
    press(v, widthShare, 0);
  }

  static void press(View v, float widthShare, long holdMs) {
    // x comes from the share of the view's width; y is fixed at 10.
    float x = v.getWidth() * widthShare;
    long t = SystemClock.uptimeMillis();
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
    // Idling the main looper lets the hold time pass for the touch handling before the up event
    // arrives.
    if (holdMs > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
    // The up event is stamped holdMs after the down, so 0 gives a tap and 500 gives a hold.
    v.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, x, 10, 0));
  }

  @Test
  public void showStoryOpensTheNamedStoryAtTheSlide() {
    initWith(STORIES);
    FragmentActivity activity = activity();
    // slide2 is the second slide, so the pager should open at item 1.
    Plotline.showStory(activity, "story1", "slide2");
    waitFor(() -> ShadowDialog.getLatestDialog() instanceof StoryViewerDialog);
    StoryViewerDialog dialog = (StoryViewerDialog) ShadowDialog.getLatestDialog();
    assertEquals("story1", dialog.getCurrentStory().storyId);
    assertEquals(1, dialog.viewPager.getCurrentItem());
  }

  @Test
  public void imageSlideWhoseImageFailsToLoadStillRunsItsBar() {
    initWith(STORIES); // its slides' image URL is empty, so the image fails to load
    Plotline.showStory(activity(), "story1", "slide1");
    waitFor(() -> ShadowDialog.getLatestDialog() instanceof StoryViewerDialog);
    StoryViewerDialog dialog = (StoryViewerDialog) ShadowDialog.getLatestDialog();
    // Seeing slide1 in viewedSlides shows that its progress ran even though the image did not
    // load.
    waitFor(() -> dialog.viewedSlides.containsKey("slide1"));
  }

  @Test
  public void storyRingFollowsTheReadStateWhenARowIsBoundAgain() throws Exception {
    // Only the content object is passed to StoriesData, after the quotes are swapped to make it
    // real JSON.
    JSONObject content = new JSONObject(STORIES.replace('\'', '"')).getJSONObject("content");
    content.getJSONObject("storySettings").put("useBorderImage", true).put("seenBorderColor", "#00FF00")
        .put("unseenBorderImageUrl", server.url("/ring.png").toString());
    StoriesAdapter adapter = new StoriesAdapter(new StoriesData(content));
    StoriesAdapter.StoryViewHolder row = adapter.onCreateViewHolder(new FrameLayout(activity()), 0);
    adapter.applyBorderState(row, false); // read: a colour ring
    adapter.applyBorderState(row, true); // unread: the image ring alone
    // An unread story shows the image ring alone, with no colour background behind it.
    assertNull(row.border.getBackground());
    waitFor(() -> row.border.getDrawable() != null); // here the error ring, as the server sends no image
    adapter.applyBorderState(row, false);
    // Going back to read clears the image, so a row that is bound again does not keep the unread
    // ring.
    assertNull(row.border.getDrawable());
  }

  @Test
  public void clearWidgetDataLeavesNothingStored() {
    initWith(banner("w2", "cleared", ""));
    FragmentActivity activity = activity();
    // Clearing empties the widget table, after which showing the element reports a size of 0 by 0.
    Plotline.clearWidgetData(activity);
    waitFor(() -> onBackground(() -> Plotline.getInstance().getDb().getWidgetDao().getAll().isEmpty()));
    int[] size = show(activity, "cleared");
    assertEquals(0, size[0]);
    assertEquals(0, size[1]);
  }

  @Test
  public void carouselWidgetShowsItsFirstPage() {
    // A full-width carousel, 100 tall, with three text pages.
    String carousel = "{'layoutType':'CAROUSEL','padding':[0,0,0,0],'width':-1,'height':100,'layouts':["
        + text("P1") + "," + text("P2") + "," + text("P3") + "]}";
    // This widget has no widgetType key, unlike the banners.
    initWith("{'widgetId':'wc','clientElementId':'slides','widgetStep':" + step("slides", carousel) + "}");
    FragmentActivity activity = activity();
    show(activity, "slides");
    View root = activity.findViewById(android.R.id.content);
    waitFor(() -> find(root, "P1") != null);
  }

  @Test
  public void widgetSkipsControlGroupExpiredAndForeignCampaigns() {
    // Four campaigns: one outside the target group, one with a ttl of -1, a plain one in the same
    // slot, and one whose step names a different element.
    initWith(banner("w_ctl", "slot", ",'inTargetGroup':false"), banner("w_old", "slot", ",'ttl':-1"),
        banner("w_ok", "slot", ""),
        "{'widgetId':'w_far','clientElementId':'far','widgetStep':" + step("elsewhere", text("Far")) + "}");
    FragmentActivity activity = activity();
    show(activity, "slot");
    View root = activity.findViewById(android.R.id.content);
    assertNotNull(find(root, "Hi w_ok"));
    // The campaign outside the target group still reports a show, while the expired one reports
    // none.
    waitFor(() -> sent("flowId", "w_ctl", "show"));
    assertFalse(sent("flowId", "w_old", "show"));

    // The step's element id, elsewhere, does not match the widget's far, so nothing is drawn and
    // the height is 0.
    int[] size = show(activity, "far");
    assertEquals(0, size[1]);
    assertNull(find(activity.findViewById(android.R.id.content), "Far"));
  }

  @Test
  public void setElementIdAndReloadRenderAgain() {
    initWith(banner("w_a", "a", ""), banner("w_b", "b", ""));
    FragmentActivity activity = activity();
    int[] size = {-1, -1};
    // The no-argument constructor leaves the listener and element id to be set afterwards.
    PlotlineWidget widget = new PlotlineWidget(activity);
    widget.setPlotlineWidgetListener((w, h) -> size[1] = h);
    activity.setContentView(widget);
    widget.setElementId("b");
    waitFor(() -> find(widget, "Hi w_b") != null);

    PlotlineWidget.clearWidgetData(activity);
    waitFor(() -> onBackground(() -> Plotline.getInstance().getDb().getWidgetDao().getAll().isEmpty()));
    // -1 is set again so that the wait below sees the report that follows reload.
    size[1] = -1;
    widget.reload();
    waitFor(() -> size[1] == 0);
    assertNull(find(widget, "Hi w_b"));
  }

  @Test
  public void rerenderingARefreshingWidgetKeepsOneRefreshLoop() {
    initWith(banner("w_r", "live", ",'shouldRefreshWidget':true,'refreshInterval':1000"));
    int[] calls = {0, 0}; // refresh loop runs, refresh checks
    PlotlineWidget widget = new PlotlineWidget(activity(), "live") {
      @Override
      public void runRefreshLoop(int ms) {
        calls[0]++;
        super.runRefreshLoop(ms);
      }

      @Override
      public void intervalFunction(int ms) {
        calls[1]++;
        super.intervalFunction(ms);
      }
    };
    waitFor(() -> calls[0] == 1);
    widget.reload();
    // reload runs the refresh loop a second time.
    waitFor(() -> calls[0] == 2);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    // After one 1000 ms interval only one check has run, so the first loop did not keep running
    // alongside the second.
    assertEquals(1, calls[1]);
  }

  @Test
  public void widgetPlacedBeforeTheConfigShowsItOnceItIsSaved() {
    FragmentActivity activity = activity();
    int[] size = show(activity, "early");
    // Before any config is saved, the widget reports a height of 0.
    assertEquals(0, size[1]);
    // shouldReloadWidgets is set so that widgets already on screen render once the new config is
    // saved.
    initSdk(MIN_CONFIG.replace("}", (",'shouldReloadWidgets':true,'widgets':[" + banner("w_e", "early", "") + "]}")
        .replace('\'', '"')));
    waitFor(() -> find(activity.findViewById(android.R.id.content), "Hi w_e") != null);
  }
}
