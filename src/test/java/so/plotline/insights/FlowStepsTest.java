/*
 * Robolectric tests that drive in-app flows from trigger to screen: each test writes the SDK
 * config and the triggered-campaign answer as JSON through the step, text, button and image
 * helpers, starts the SDK, fires an event or a page, then waits for the expected view. The shown
 * and find helpers search the root view of every window the process holds, so steps drawn in
 * dialogs and popups are found as well as those in the activity. The overridden waitFor also moves
 * the main looper's clock on each poll, so delayed work posted by the SDK runs. flowAction scans
 * the recorded sendFlowAction requests for a reported action. The config, triggered, requests,
 * server and app members are assigned or read here without being declared, so they come from
 * SdkTestBase.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import androidx.media3.datasource.cache.SimpleCache;
import com.google.android.material.badge.BadgeDrawable;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;
import so.plotline.insights.FlowViews.BadgeView.BadgeFlowView;
import so.plotline.insights.FlowViews.BottomSheetViews.BottomSheetView;
import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkBuilder;
import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkView;
import so.plotline.insights.FlowViews.FlowAudioPlayer;
import so.plotline.insights.FlowViews.FullPageDialog.FlowActivity;
import so.plotline.insights.FlowViews.FullPageDialog.FullPageDialogView;
import so.plotline.insights.FlowViews.ModalView.FlowDialog;
import so.plotline.insights.FlowViews.PipDialog;
import so.plotline.insights.FlowViews.PipFlowDialog;
import so.plotline.insights.FlowViews.TooltipViews.ArrowDrawable;
import so.plotline.insights.FlowViews.TooltipViews.OverlayView;
import so.plotline.insights.FlowViews.TooltipViews.Tooltip;
import so.plotline.insights.FlowViews.VideoPlayerView;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Tasks.DecisionTask;

/** In-app flows (jobs J6-J11): each step type shows its own view with the step's content; actions, audio, haptics, journeys and decisions run. */
@RunWith(RobolectricTestRunner.class)
public class FlowStepsTest extends SdkTestBase {

  @Before
  public void freshController() {
    FlowController.instance = null; // the controller is a process-wide singleton, like Plotline
  }

  /** A host screen with one button tagged "anchor" for the element-anchored step types. */
  public static class HostActivity extends Activity {
    @Override
    protected void onCreate(Bundle state) {
      super.onCreate(state);
      FrameLayout root = new FrameLayout(this);
      Button anchor = new Button(this);
      anchor.setText("Buy");
      anchor.setTag("anchor");
      // A fixed 120x60 size at (60,150) gives the anchor a non-empty rect away from the origin, so
      // the backdrop and coachmark tests compare a real position.
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(120, 60);
      lp.leftMargin = 60;
      lp.topMargin = 150;
      root.addView(anchor, lp);
      setContentView(root);
    }
  }

  /** A step of the given type anchored to `element` ("" for none) and shown on `trigger`, holding `layouts`. */
  static String step(String id, String type, String element, String trigger, String layouts) {
    // The trigger is inserted raw, so callers pass quoted events such as "\"E\"" or an empty
    // string for no triggers. Zero delay and NONE transitions keep timing out of the tests, and
    // the container's value "3" is what the badge test reads as its number.
    return "{\"stepId\":\"" + id + "\",\"stepType\":\"" + type + "\",\"triggerEvents\":[" + trigger + "],"
        + "\"clientElementId\":\"" + element + "\",\"delay\":0,\"dismissAfter\":0,\"showBackdrop\":true,"
        + "\"backdropColor\":\"#80000000\",\"showCloseButton\":false,\"closeButtonColor\":\"#333333\","
        + "\"position\":\"BOTTOM\",\"transitionIn\":\"NONE\",\"transitionOut\":\"NONE\",\"arrowHeight\":10,"
        + "\"arrowWidth\":16,\"showAnimation\":false,\"layout\":{\"layoutType\":\"CONTAINER\",\"padding\":[4,4,4,4],"
        + "\"value\":\"3\",\"layouts\":[" + layouts + "]}}";
  }

  static String text(String value) {
    // The value is inserted without escaping, so it must hold no quotes or backslashes.
    return "{\"layoutType\":\"TEXT\",\"padding\":[4,4,4,4],\"value\":\"" + value + "\"}";
  }

  static String button(String value, String effect, String target) {
    // The action name is the button's label, which is why click reports carry "Next" as their
    // action. The target goes inside a JSON string, so a JSON target has to arrive already
    // escaped.
    return "{\"layoutType\":\"BUTTON\",\"padding\":[4,4,4,4],\"value\":\"" + value + "\",\"onAction\":{"
        + "\"action\":\"" + value + "\",\"effect\":\"" + effect + "\",\"target\":\"" + target + "\","
        + "\"platform\":\"ANDROID\",\"requireDismiss\":true,\"isDismissed\":false}}";
  }

  /** A one-pixel green PNG. */
  static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC";

  /** An IMAGE node of the given size showing the PNG. */
  static String image(int size) {
    // Width and height are both set to size.
    return "{\"layoutType\":\"IMAGE\",\"padding\":[0,0,0,0],\"width\":" + size + ",\"height\":" + size
        + ",\"value\":\"" + PNG + "\"}";
  }

  /** Lets the main looper's clock run too, so that posted delays (the page inspector's polls) pass. */
  @Override
  protected void waitFor(BooleanSupplier condition) {
    super.waitFor(() -> {
      // Each poll advances the main looper by 50 ms before checking, so ten polls move its clock
      // on by half a second.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      return condition.getAsBoolean();
    });
  }

  /** Flows the config holds after f1 (each with a leading comma). */
  String moreFlows = "";

  /** Starts the SDK with one flow triggered by event E (or, anchored, by the page) and answers it with the steps. */
  Activity startFlow(boolean anchored, String... steps) {
    // Anchored flows use the page trigger "a:Home", paired with the trackPage call below; the
    // others wait for event E.
    String trigger = anchored ? "\"a:Home\"" : "\"E\"";
    // String.replace swaps every closing brace, so this relies on MIN_CONFIG being a flat object
    // whose only brace is its last.
    config = MIN_CONFIG.replace("}", ",\"searchIntervalMillis\":100,\"flows\":[{\"flowId\":\"f1\",\"flowType\":\"EVENT\","
        + "\"triggerEvents\":[" + trigger + "],\"clientElementId\":\"" + (anchored ? "anchor" : "") + "\","
        + "\"userFilters\":[],\"dismissEvents\":[]}" + moreFlows + "]}");
    // The steps are joined with commas into flowSteps, so the first step given is the one shown
    // first.
    triggered = "{\"data\":{\"campaignType\":\"FLOW\",\"flowData\":{\"flowId\":\"f1\",\"flowSteps\":["
        + String.join(",", steps) + "]}}}";
    // Both strings are set before the SDK starts, because it reads the config and asks for
    // campaigns from here on.
    initSdk(config);
    Activity activity = host();
    if (anchored) Plotline.trackPage("Home", activity);
    else Plotline.track("E");
    return activity;
  }

  static Activity host() {
    // setup() takes the activity through create, start and resume.
    Activity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
    // On a device the window manager reports the app's window visible; Robolectric's window session does
    // not (ViewRootImpl.mAppVisible stays false), so the SDK's accessibility visibility check would fail.
    ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getParent(), "dispatchAppVisibility",
        ReflectionHelpers.ClassParameter.from(boolean.class, true));
    return activity;
  }

  /** The first shown view in any window (activity, dialog, popup) that passes the test, or null. */
  static View shown(Predicate<View> test) {
    // WindowManagerGlobal is hidden API, reached by reflection; its mViews holds the root view of
    // each added window, dialogs and popups included.
    Object global = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(
        FlowStepsTest.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
    // The list is copied so that a window added or removed during the search does not disturb the
    // iteration.
    for (View root : new ArrayList<>(ReflectionHelpers.<List<View>>getField(global, "mViews"))) {
      View found = find(root, test);
      if (found != null) return found;
    }
    return null;
  }

  static View find(View view, Predicate<View> test) {
    // A view matches only if it passes the test and isShown(), so views left behind by dismissed
    // steps are skipped. The search is depth-first and returns the first match.
    if (test.test(view) && view.isShown()) return view;
    // The instanceof check sits in the loop condition, so a leaf view runs the loop zero times.
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = find(((ViewGroup) view).getChildAt(i), test);
      if (found != null) return found;
    }
    return null;
  }

  static View shown(String text) {
    // Exact match on the whole text; a Button is a TextView, so buttons are found by their labels
    // too.
    return shown(v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
  }

  @Test
  public void modalStepShowsAFlowDialogWithTheStepText() {
    startFlow(false, step("s1", "MODAL", "", "\"E\"", text("Hello modal")));
    waitFor(() -> shown("Hello modal") != null);
    // getLatestDialog() is the newest dialog Robolectric recorded, so this checks the class that
    // showed the step.
    assertTrue(ShadowDialog.getLatestDialog() instanceof FlowDialog);
  }

  @Test
  public void stepWhoseAnimationCannotLoadStillShows() {
    // Nothing normally listens on port 1 of localhost, so the animation download fails at once.
    String lottie = "{\"layoutType\":\"LOTTIE\",\"padding\":[0,0,0,0],\"width\":24,\"height\":24,\"value\":\"http://localhost:1/gone.json\"}";
    // an animation whose download fails: preloading goes on without it
    startFlow(false, step("s1", "MODAL", "", "\"E\"", text("Animated") + "," + lottie));
    waitFor(() -> shown("Animated") != null);
  }

  @Test
  public void fullPageStepsShowAFullPageDialog() {
    // s2 has no trigger events, so it is reached only through the Next button of s1.
    startFlow(false, step("s1", "FULLPAGEMODAL", "", "\"E\"", text("Full page") + "," + button("Next", "NONE", "")),
        step("s2", "FULLPAGECONTENT", "", "", text("Full content")));
    waitFor(() -> shown("Full page") != null);
    assertTrue(ShadowDialog.getLatestDialog() instanceof FullPageDialogView);
    // performClick() calls the click listener directly, without any touch events.
    shown("Next").performClick();
    waitFor(() -> shown("Full content") != null);
    assertTrue(ShadowDialog.getLatestDialog() instanceof FullPageDialogView);
  }

  @Test
  public void fullPageImageBackgroundIsSetOnTheMainThread() throws Exception {
    // The styles object is inserted as the first field of the step's layout.
    startFlow(false, step("s1", "FULLPAGEMODAL", "", "\"E\"", text("Pic")).replace("\"layout\":{", "\"layout\":{\"styles\":{\"bgImage\":\"" + PNG + "\"},"));
    waitFor(() -> shown("Pic") != null);
    View decor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    // The background is set after the image loads, so the test waits for it instead of asserting
    // at once.
    waitFor(() -> decor.getBackground() instanceof BitmapDrawable);
    Thread.sleep(300); // a throw on Glide's thread is logged by it
    // An empty GlideExecutor log shows no exception was raised on the loader's thread.
    assertTrue(ShadowLog.getLogsForTag("GlideExecutor").isEmpty());
  }

  @Test
  public void activityStepStartsTheFlowActivity() {
    Activity host = startFlow(false, step("s1", "ACTIVITY", "", "\"E\"", text("In activity")));
    // An ACTIVITY step starts an activity, which Robolectric records but does not launch, so the
    // test builds it from the recorded intent.
    waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
    Intent intent = shadowOf(host).getNextStartedActivity();
    assertEquals(FlowActivity.class.getName(), intent.getComponent().getClassName());
    Robolectric.buildActivity(FlowActivity.class, intent).setup();
    waitFor(() -> shown("In activity") != null);
  }

  @Test
  public void bottomSheetStepShowsABottomSheet() {
    startFlow(false, step("s1", "BOTTOMSHEET", "", "\"E\"", text("Sheet")));
    waitFor(() -> shown("Sheet") != null);
    assertTrue(ShadowDialog.getLatestDialog() instanceof BottomSheetView);
  }

  @Test
  public void floaterStepShowsAPipDialogWithItsImages() {
    startFlow(false, step("s1", "FLOATER", "", "\"E\"", image(80) + "," + image(24)));
    // Both checks are needed, since the dialog can be the latest one before it is showing.
    waitFor(() -> ShadowDialog.getLatestDialog() instanceof PipDialog && ShadowDialog.getLatestDialog().isShowing());
    // A drawable on an ImageView shows that the data URI image was decoded and set.
    assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
        v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null));
  }

  @Test
  public void floaterHandleTapsSlideTheCardOutAndBackIn() {
    // The first image is the card and the second the handle, the same order the handle test below
    // uses.
    startFlow(false, step("s1", "FLOATER", "", "\"E\"", image(80) + "," + image(24)));
    waitFor(() -> ShadowDialog.getLatestDialog() instanceof PipDialog && ShadowDialog.getLatestDialog().isShowing());
    PipDialog pip = (PipDialog) ShadowDialog.getLatestDialog();
    pip.toggleView.performClick();
    // 300 ms of main-looper time lets the slide run to its end.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    // After the first tap the card is moved right by exactly its own width.
    assertEquals(pip.container.getWidth(), pip.container.getTranslationX(), 0);
    pip.toggleView.performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    // The second tap brings it back to no translation.
    assertEquals(0, pip.container.getTranslationX(), 0);
  }

  @Test
  public void floaterWhoseHandleCannotBeBuiltStillCreatesItsDialog() throws Exception {
    String handle = "{\"layoutType\":\"LOTTIE\",\"padding\":[0,0,0,0],\"width\":24,\"height\":24}"; // no animation: no view
    // create is called directly with a null listener, outside any running flow.
    assertNotNull(PipDialog.create(host(), new FlowStep(new JSONObject(step("s1", "FLOATER", "", "", image(80) + "," + handle))), null));
  }

  @Test
  public void pipVideoStepShowsAPipFlowDialog() {
    startFlow(false, step("s1", "PIPVIDEO", "", "\"E\"", text("Pip")));
    waitFor(() -> shown("Pip") != null);
    assertTrue(ShadowDialog.getLatestDialog() instanceof PipFlowDialog);
  }

  @Test
  public void tooltipFamilyStepsShowAPopupWithArrowAndBackdropAroundTheAnchor() {
    // All three steps are anchored to the same button and use the page trigger; each Next moves to
    // the following step.
    Activity host = startFlow(true, step("s1", "TOOLTIP", "anchor", "\"a:Home\"", text("Tip") + "," + button("Next", "NONE", "")),
        step("s2", "SPOTLIGHT", "anchor", "\"a:Home\"", text("Spot") + "," + button("Next", "NONE", "")),
        step("s3", "BANNER", "anchor", "\"a:Home\"", text("Banner")));
    waitFor(() -> shown("Tip") != null);
    assertNotNull(shown(v -> v instanceof ImageView && ((ImageView) v).getDrawable() instanceof ArrowDrawable));
    OverlayView backdrop = (OverlayView) shown(v -> v instanceof OverlayView);
    // The backdrop's anchorRect must equal the anchor's rect in screen coordinates.
    assertEquals(screenRect(host.getWindow().getDecorView().findViewWithTag("anchor")), backdrop.anchorRect);
    shown("Next").performClick();
    waitFor(() -> shown("Spot") != null);
    shown("Next").performClick();
    waitFor(() -> shown("Banner") != null);
    // The last, BANNER step is also handled by a Tooltip.
    assertTrue(FlowController.getInstance().activeView instanceof Tooltip);
  }

  @Test
  public void badgeStepPutsTheBadgeOnTheAnchor() {
    // The badge's number comes from the container value "3" written by step().
    Activity host = startFlow(true, step("s1", "BADGE", "anchor", "\"a:Home\"", text("x")));
    View anchor = host.getWindow().getDecorView().findViewWithTag("anchor");
    waitFor(() -> FlowController.getInstance().activeView instanceof BadgeFlowView);
    BadgeDrawable badge = ((BadgeFlowView) FlowController.getInstance().activeView).badgeDrawable;
    // The badge is drawn through the anchor's overlay, so the test waits for it to appear among
    // the overlay's drawables.
    waitFor(() -> overlayDrawables(anchor).contains(badge));
    assertEquals(3, badge.getNumber());
  }

  @Test
  public void badgeWhoseValueIsNoNumberIsAttachedWithoutOne() {
    // Only the container value is swapped for text that is no number.
    Activity host = startFlow(true, step("s1", "BADGE", "anchor", "\"a:Home\"", text("x")).replace("\"value\":\"3\"", "\"value\":\"New\""));
    View anchor = host.getWindow().getDecorView().findViewWithTag("anchor");
    waitFor(() -> FlowController.getInstance().activeView instanceof BadgeFlowView);
    BadgeDrawable badge = ((BadgeFlowView) FlowController.getInstance().activeView).badgeDrawable;
    waitFor(() -> overlayDrawables(anchor).contains(badge));
    assertFalse(badge.hasNumber());
  }

  /** The step with a corner radius and no background colour. */
  static String rounded(String step) {
    // The styles hold a corner radius and no backgroundColor key.
    return step.replace("\"layout\":{", "\"layout\":{\"styles\":{\"borderRadius\":8},");
  }

  @Test
  public void roundedStepsWithoutABackgroundColourShowTheirContent() {
    String next = "," + button("Next", "NONE", "");
    // Only s1 has a trigger; each later step is reached through the Next button of the one before.
    Activity host = startFlow(false, rounded(step("s1", "MODAL", "", "\"E\"", text("M") + next)),
        rounded(step("s2", "BOTTOMSHEET", "", "", text("B") + next)),
        rounded(step("s3", "FULLPAGEMODAL", "", "", text("F") + next)), rounded(step("s4", "ACTIVITY", "", "", text("A"))));
    // Each enhanced-for value is effectively final, so the lambda may capture it; every pass waits
    // for one step and presses its Next.
    for (String text : new String[] {"M", "B", "F"}) {
      waitFor(() -> shown(text) != null);
      shown("Next").performClick();
    }
    waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
    // As in the activity test, the recorded intent has to be launched by hand.
    Robolectric.buildActivity(FlowActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    waitFor(() -> shown("A") != null);
  }

  @Test
  public void flowActivityWithoutAStepFinishesAndTheNewestStaysDismissable() throws Exception {
    // With no step set, the activity is expected to finish straight from onCreate.
    FlowActivity.setFlowStepAndActionListener(null, null);
    assertTrue(Robolectric.buildActivity(FlowActivity.class).setup().get().isFinishing());
    FlowActivity.setFlowStepAndActionListener(new FlowStep(new JSONObject(step("s1", "ACTIVITY", "", "", text("A")))), null);
    // Two instances are created with the same static step, and the older one is destroyed only
    // after the newer exists.
    ActivityController<FlowActivity> first = Robolectric.buildActivity(FlowActivity.class).setup();
    FlowActivity second = Robolectric.buildActivity(FlowActivity.class).setup().get();
    first.destroy(); // the replaced screen is destroyed after the new one is created
    assertTrue(FlowActivity.isShowing());
    // isShowing must still be true and dismissActivity must finish the newer instance, not the
    // destroyed one.
    FlowActivity.dismissActivity();
    assertTrue(second.isFinishing());
  }

  @Test
  public void coachmarkBuilderTakesANullStep() {
    // An empty rect, empty strings and a null step and listener.
    assertNotNull(CoachmarkBuilder.create(new Rect(), "", "").applyFlowStep(null, null));
  }

  @Test
  public void touchOnAModalWebViewReachesItInItsOwnCoordinates() {
    FlowDialog dialog = new FlowDialog(host());
    float[] at = new float[2];
    // The stub WebView records where a touch reaches it and consumes it.
    dialog.webView = new WebView(dialog.getContext()) {
      @Override
      public boolean dispatchTouchEvent(MotionEvent ev) {
        at[0] = ev.getX();
        at[1] = ev.getY();
        return true;
      }
    };
    dialog.webViewBounds = new RectF(100, 200, 300, 400);
    long now = SystemClock.uptimeMillis();
    // A touch at (150,260) on the dialog, with the WebView's bounds starting at (100,200), should
    // arrive as (150-100, 260-200) = (50,60).
    dialog.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 260, 0));
    assertEquals(50, at[0], 0);
    assertEquals(60, at[1], 0);
  }

  static RectF screenRect(View view) {
    int[] at = new int[2];
    view.getLocationOnScreen(at);
    // getLocationOnScreen gives the top-left corner, and the size is added to it for the other
    // corner.
    return new RectF(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
  }

  static List<Drawable> overlayDrawables(View view) {
    // Both fields are hidden internals of the view's overlay, read by reflection; the returned
    // list is the overlay's own.
    Object group = ReflectionHelpers.getField(view.getOverlay(), "mOverlayViewGroup");
    return ReflectionHelpers.getField(group, "mDrawables");
  }

  @Test
  public void coachmarkStepCoversTheDecorViewUntilTouched() {
    // The first TEXT node becomes the coachmark's title and the second its description.
    Activity host = startFlow(true, step("s1", "COACHMARK", "anchor", "\"a:Home\"", text("Title") + "," + text("Description")));
    ViewGroup decor = (ViewGroup) host.getWindow().getDecorView();
    waitFor(() -> find(decor, v -> v instanceof CoachmarkView) != null);
    CoachmarkView coachmark = (CoachmarkView) find(decor, v -> v instanceof CoachmarkView);
    // The coachmark is added straight into the activity's decor view, not shown in a dialog.
    assertEquals(decor, coachmark.getParent());
    assertEquals("Title", coachmark.builder.titleText.toString());
    assertEquals("Description", coachmark.builder.descriptionText.toString());
    RectF anchor = screenRect(decor.findViewWithTag("anchor"));
    // The builder keeps the anchor's screen rect as an integer Rect, so the float rect is
    // truncated to compare.
    assertEquals(new Rect((int) anchor.left, (int) anchor.top, (int) anchor.right, (int) anchor.bottom), coachmark.builder.getBounds());
    long now = SystemClock.uptimeMillis();
    float x = anchor.centerX(), y = anchor.centerY();
    // A down and an up at the anchor's centre make the tap that takes the coachmark off the
    // screen.
    coachmark.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    coachmark.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    waitFor(() -> coachmark.getParent() == null);
  }

  @Test
  public void buttonClickMovesToStepTwoAndReportsTheClick() throws Exception {
    // The vibrator service needs the VIBRATE permission before haptics can play.
    shadowOf(app).grantPermissions(Manifest.permission.VIBRATE);
    // replaceFirst swaps the step's final brace for this text, which ends with its own brace, so
    // hapticSettings becomes a top-level field of the step.
    String haptic = ",\"hapticSettings\":{\"enabled\":true,\"timings\":[0,80],\"amplitudes\":[0,255],\"repeat\":false}}";
    Activity host = startFlow(false,
        step("s1", "MODAL", "", "\"E\"", text("Step one") + "," + button("Next", "NONE", "")).replaceFirst("\\}$", haptic),
        step("s2", "MODAL", "", "", text("Step two")));
    waitFor(() -> shown("Next") != null);
    ShadowVibrator vibrator = shadowOf(host.getSystemService(Vibrator.class));
    assertTrue(vibrator.isVibrating()); // the step's haptics play as it shows
    shown("Next").performClick();
    waitFor(() -> shown("Step two") != null);
    assertFalse(vibrator.isVibrating()); // and stop when it is dismissed
    // The click report names the flow, the step it came from and the button's action.
    JSONObject click = flowAction("click");
    assertEquals("f1", click.getString("flowId"));
    assertEquals("s1", click.getString("stepId"));
    assertEquals("Next", click.getString("action"));
    assertEquals("s2", flowAction("show", "s2").getString("stepId"));
  }

  @Test
  public void launchCampaignButtonDismissesTheStepAndShowsTheFlowItNames() throws Exception {
    // A second flow, fx, triggered only by event X.
    moreFlows = ",{\"flowId\":\"fx\",\"flowType\":\"EVENT\",\"triggerEvents\":[\"X\"],\"clientElementId\":\"\","
        + "\"userFilters\":[],\"dismissEvents\":[]}";
    // The target is escaped twice, once for Java and once for JSON, so it parses as the string
    // {"flowId":"fx"}.
    startFlow(false, step("s1", "MODAL", "", "\"E\"", text("Offer") + "," + button("Claim", "LAUNCH_CAMPAIGN", "{\\\"flowId\\\":\\\"fx\\\"}")));
    waitFor(() -> shown("Claim") != null);
    // The answer is replaced before the click, so the campaign request that the button sends gets
    // fx's steps.
    triggered = "{\"data\":{\"campaignType\":\"FLOW\",\"flowData\":{\"flowId\":\"fx\",\"flowSteps\":["
        + step("b1", "MODAL", "", "", text("Bonus")) + "]}}}";
    shown("Claim").performClick();
    waitFor(() -> shown("Bonus") != null);
    RecordedRequest ask = null;
    // The loop overwrites ask on every match, so it ends holding the last campaign request.
    for (RecordedRequest r : requests) if (r.getPath().endsWith("/getTriggeredCampaigns")) ask = r;
    // The recorded body is a buffer that reading drains, so it is cloned to stay readable.
    assertEquals("[\"fx\"]", new JSONObject(ask.getBody().clone().readUtf8()).getJSONArray("flowIds").toString());
    assertEquals("fx", flowAction("show", "b1").getString("flowId"));
  }

  @Test
  public void callbackWithATargetButNoPlatformStillDismissesAndReports() throws Exception {
    startFlow(false, step("s1", "MODAL", "", "\"E\"", text("Page")));
    waitFor(() -> shown("Page") != null);
    // as a web page's script may send it: a target and no platform
    FlowController.getInstance().activeView.handleAction("s1", "Go", "CALLBACK", "{}", null, true, false);
    // The study-shown flag is expected to be false once the step is dismissed, and the click is
    // still reported.
    assertFalse(Plotline.getInstance().getStudyShown());
    assertEquals("Go", flowAction("click").getString("action"));
  }

  @Test
  public void decisionFlowIsAnsweredYesWhenEligible() throws Exception {
    // A DECISION flow with no triggers; decisionTaskInterval is 1 so the decision task runs almost
    // at once.
    initSdk(MIN_CONFIG.replace("}", ",\"journeys\":[],\"decisionTaskInterval\":1,\"flows\":[{\"flowId\":\"d1\","
        + "\"flowType\":\"DECISION\",\"triggerEvents\":[],\"clientElementId\":\"\",\"userFilters\":[],\"dismissEvents\":[]}]}"));
    try {
      JSONObject decision = flowAction("decision");
      assertEquals("d1", decision.getString("flowId"));
      assertEquals("yes", decision.getString("action"));
    } finally {
      // The decision task is stopped even when an assertion fails, so it does not go on running
      // into later tests.
      DecisionTask.stopDecisionTask();
    }
  }

  @Test
  public void stepAudioPlaysWhileTheStepShowsAndStopsOnDismiss() {
    MediaPlayer[] player = new MediaPlayer[1];
    // The listener captures the player that the SDK creates.
    ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
    // the shadow player plays only sources it knows: the one file all step audio is cached to
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getFilesDir() + "/FCD9AHG11.mp3"),
        new ShadowMediaPlayer.MediaInfo(60000, 0));
    // The audio comes from the mock server; audioRepeat true is what makes the player loop, as
    // asserted below.
    String audio = ",\"audioUrl\":\"" + server.url("/a.mp3") + "\",\"audioRepeat\":true}";
    startFlow(false, step("s1", "MODAL", "", "\"E\"", text("Listen") + "," + button("Next", "NONE", "")).replaceFirst("\\}$", audio),
        step("s2", "MODAL", "", "", text("Quiet")));
    waitFor(() -> shown("Listen") != null);
    assertNotNull(find("a.mp3")); // downloaded from the server before the step shows
    assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player[0]).getState());
    assertTrue(player[0].isLooping());
    shown("Next").performClick();
    waitFor(() -> shown("Quiet") != null);
    assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player[0]).getState()); // stopped and reset
  }

  @Test
  public void stepAudioThatFailsToPrepareCanBeStartedAgain() {
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getFilesDir() + "/FCD9AHG11.mp3"),
        new ShadowMediaPlayer.MediaInfo(60000, 0));
    // A bare step with only an audio URL and dismissible set to false.
    FlowStep step = new FlowStep();
    step.audioUrl = "https://example.com/a.mp3";
    step.dismissible = false;
    FlowAudioPlayer audio = new FlowAudioPlayer(app, step);
    // The player is replaced by one whose prepare() always throws.
    audio.player = new MediaPlayer() {
      @Override
      public void prepare() throws IOException {
        throw new IOException("Prepare failed."); // what a device's player does with a file it can't read
      }
    };
    // EMULATE makes calls in a wrong state fail as they would on a device, so the second start
    // proves the player was reset after the failed prepare.
    shadowOf(audio.player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
    audio.start();
    audio.start(); // sets the data source again: no IllegalStateException
  }

  @Test
  public void videoSoundFollowsTheActivityAfterAGarbageCollection() {
    initSdk(MIN_CONFIG);
    ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
    VideoPlayerView video = new VideoPlayerView(host.get(), null, false, false, null, null, null);
    // Making the surface available creates the player that the pause is expected to mute.
    video.onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
    // Forcing a collection before the pause checks that whatever links the activity's lifecycle to
    // the player is still alive afterwards.
    System.gc();
    host.pause();
    assertEquals(0f, video.player.getVolume(), 0f);
  }

  @Test
  public void sharedVideoCacheStaysWhileAnotherPlayerStreamsThroughIt() {
    Activity host = host();
    // Both views share the static mediaCache, which is created when a video URI is set.
    VideoPlayerView first = new VideoPlayerView(host, null, false, false, null, null, null);
    VideoPlayerView second = new VideoPlayerView(host, null, false, false, null, null, null);
    first.setVideoURI(Uri.parse(server.url("/a.m3u8").toString()));
    second.setVideoURI(Uri.parse(server.url("/b.m3u8").toString()));
    SimpleCache cache = VideoPlayerView.mediaCache;
    assertNotNull(cache);
    // Releasing the first player must keep the same cache instance, since the second still streams
    // through it.
    first.onSurfaceTextureDestroyed(null);
    assertSame(cache, VideoPlayerView.mediaCache);
    // Tearing down the second player too leaves none holding the cache at the end of the test.
    second.onSurfaceTextureDestroyed(null);
  }

  @Test
  public void journeyEventEntersTheJourneyAndItsFlowShowsAsAJourneyFlow() throws Exception {
    // Journey j1 starts on event J and has no filters.
    initSdk(MIN_CONFIG.replace("}", ",\"journeys\":[{\"journeyId\":\"j1\",\"triggerEvents\":[\"J\"],"
        + "\"userFilters\":[],\"dismissEvents\":[]}]}"));
    triggered = "{\"data\":{\"campaignType\":\"JOURNEY\",\"journeyData\":{\"nextFlow\":{\"flowId\":\"fj\","
        + "\"flowType\":\"EVENT\",\"triggerEvents\":[\"N\"],\"clientElementId\":\"\",\"userFilters\":[],"
        + "\"dismissEvents\":[],\"journeyId\":\"j1\"}}}}";
    host();
    Plotline.track("J");
    // Tracking J must ask for campaigns with j1 in journeyIds.
    assertEquals("[\"j1\"]", bodyOf("getTriggeredCampaigns").getJSONArray("journeyIds").toString());
    waitFor(() -> Plotline.getInstance().getFlowStore().getFlow("fj") != null); // the journey's next flow is loaded
    // Once j1 is entered, the list of journeys that J can start is expected to be empty.
    assertTrue(Plotline.getInstance().getJourneyStore().eventJourneyIds.get("J").isEmpty()); // J asks no more

    // The next answer is flow fj with its steps, tagged with the journey it belongs to.
    triggered = "{\"data\":{\"campaignType\":\"FLOW\",\"flowData\":{\"flowId\":\"fj\",\"journeyId\":\"j1\","
        + "\"flowSteps\":[" + step("s1", "MODAL", "", "\"N\"", text("Journey step")) + "]}}}";
    Plotline.track("N");
    waitFor(() -> shown("Journey step") != null);
    RecordedRequest ask = null;
    for (RecordedRequest r : requests) if (r.getPath().endsWith("/getTriggeredCampaigns")) ask = r;
    // The flow request sends a list of journey and flow pairs; the first must be j1 with fj.
    JSONObject pair = new JSONObject(ask.getBody().clone().readUtf8()).getJSONArray("journeyFlowIds").getJSONObject(0);
    assertEquals("j1", pair.getString("journeyId"));
    assertEquals("fj", pair.getString("flowId"));
    // Once fj is asked for as a journey flow, it is expected to no longer be listed under trigger
    // N.
    assertFalse(Plotline.getInstance().getFlowStore().flowIdsByTrigger.get("N").contains("fj")); // marked: N asks no more
    assertEquals("j1", flowAction("show").getString("journeyId"));
  }

  /** The sendFlowAction body of this action type (and step), waiting for it. */
  JSONObject flowAction(String type, String... step) throws Exception {
    // A one-element array, because the lambda cannot assign a local variable.
    JSONObject[] found = new JSONObject[1];
    waitFor(() -> {
      for (RecordedRequest r : requests) {
        if (!r.getPath().endsWith("/sendFlowAction")) continue;
        try {
          // The body is cloned because reading it drains the recorded buffer.
          JSONObject body = new JSONObject(r.getBody().clone().readUtf8());
          // With no step given, any step matches; otherwise only the first one given is compared
          // with stepId. The first matching request in recording order wins.
          if (type.equals(body.getString("actionType")) && (step.length == 0 || step[0].equals(body.getString("stepId")))) {
            found[0] = body;
            return true;
          }
        } catch (JSONException e) {
          // The supplier cannot throw a checked exception, so a JSON failure becomes an assertion
          // error.
          throw new AssertionError(e);
        }
      }
      return false;
    });
    return found[0];
  }
}
