/*
 * Drives StudyDialog end to end. A study on event S is configured, the trigger reply holds its
 * questions, and each test taps views as a user would, then reads the recorded sendAnswer
 * requests. Helpers find views by their exact text in the dialog's tree, tap the nearest ancestor
 * with a click listener, and move the main looper on 600 ms so delayed steps run. Further tests
 * cover the mock study shown without a trigger, mandatory questions, the loader shown while the
 * campaign is fetched, font preloading, option images and smiley label size. StyleHelper's colours
 * and styles are static, so each test resets them when it ends.
 */
package so.plotline.insights.Modal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.Models.ConditionalStudy;
import so.plotline.insights.Models.Styles;
import so.plotline.insights.OptionModals.MultiCorrectOptionView;
import so.plotline.insights.OptionModals.SingleCorrectOptionView;
import so.plotline.insights.Plotline;
import so.plotline.insights.SdkTestBase;

@RunWith(RobolectricTestRunner.class)
public class StudyDialogTest extends SdkTestBase {

  @After
  public void resetStudyColours() {
    // the study colours are static: the next test starts from the defaults
    StyleHelper.backgroundColor = null;
    StyleHelper.titleColor = null;
    StyleHelper.descriptionStyle = new Styles();
    StyleHelper.optionStyle = new Styles();
  }

  /** One question of the given type with every key parseQuestions requires, plus extra keys. */
  private static String question(String id, String type, String title, String options, String extra) {
    // Besides the given fields, it sets the button text to "Send " plus the id, which the tests
    // use to find each question's button, and a scale from 0 to 10.
    return "{\"questionId\":\"" + id + "\",\"questionType\":\"" + type + "\",\"questionText\":\"" + title
        + "\",\"description\":\"\",\"options\":[" + options + "],\"onAction\":[],\"buttonText\":\"Send " + id
        + "\",\"textPlaceholder\":\"Type here\",\"scaleRangeStart\":0,\"scaleRangeEnd\":10,\"lowLabel\":\"Low\","
        + "\"highLabel\":\"High\",\"requestPermission\":false,\"maxRecordingTime\":0" + extra + "}";
  }

  /** Starts the SDK with a study on event S (campaign keys in studyExtra), answers its trigger with the questions. */
  private void setUpStudy(String configExtra, String studyExtra, String... questions) {
    // configExtra is spliced in straight after compositeCodeEvents, so when it is not empty it
    // must end with a comma.
    initSdk("{\"events\":[\"S\"],\"attributes\":[],\"compositeCodeEvents\":[]," + configExtra
        + "\"studies\":[{\"studyId\":\"st1\",\"triggerEvents\":[\"S\"],\"userFilters\":[],\"dismissEvents\":[]"
        + studyExtra + "}]}");
    // A delay of 0 and showThankYouScreen mean the study shows at once and ends on a Thanks!
    // screen.
    triggered = "{\"data\":{\"campaignType\":\"STUDY\",\"studyData\":{\"studyId\":\"st1\",\"showThankYouScreen\":true,"
        + "\"thankYouScreenText\":\"Thanks!\",\"delay\":0,\"questions\":[" + String.join(",", questions) + "]}}}";
    // A started FragmentActivity gives the SDK an activity to show the dialog in.
    Robolectric.buildActivity(FragmentActivity.class).setup();
  }

  private Dialog showStudy() {
    Plotline.track("S");
    // Waits until the newest dialog is a showing StudyDialog, since another dialog, such as a
    // loader, may be the latest before that.
    waitFor(() -> ShadowDialog.getLatestDialog() instanceof StudyDialog && ShadowDialog.getLatestDialog().isShowing());
    return ShadowDialog.getLatestDialog();
  }

  /**
   * Depth-first search for a TextView whose whole text equals the string; partial text does not
   * match, so "Pick any*" must include its asterisk.
   */
  private static View find(View root, String text) {
    if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        View found = find(((ViewGroup) root).getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }

  private View waitForText(Dialog dialog, String text) {
    // The search runs again after the wait because the view may appear only while polling.
    waitFor(() -> find(dialog.getWindow().getDecorView(), text) != null);
    return find(dialog.getWindow().getDecorView(), text);
  }

  /** Taps the view or its nearest ancestor that handles clicks, then lets the views' delays pass. */
  private void tap(View view) {
    while (!view.hasOnClickListeners()) view = (View) view.getParent();
    if (view.isEnabled()) view.performClick(); // a disabled view takes no touch
    // Idling runs on the looper's virtual clock, so the 600 ms pass without real waiting.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
  }

  /**
   * Collects every sendAnswer body in request order; cloning lets repeated polls read the same
   * bodies.
   */
  private List<JSONObject> answers() throws Exception {
    List<JSONObject> bodies = new ArrayList<>();
    for (RecordedRequest r : requests) {
      if (r.getPath().endsWith("/sendAnswer")) bodies.add(new JSONObject(r.getBody().clone().readUtf8()));
    }
    return bodies;
  }

  /**
   * n counts from 1: waits until at least n answers have been sent, then returns the n-th.
   */
  private JSONObject answerNumber(int n) throws Exception {
    waitFor(() -> {
      try {
        return answers().size() >= n;
      } catch (Exception e) {
        return false;
      }
    });
    return answers().get(n - 1);
  }

  private static void assertAnswer(JSONObject body, String questionId, String answer, boolean completed) throws Exception {
    assertEquals("st1", body.getString("studyId"));
    assertEquals(questionId, body.getString("questionId"));
    // The answer is compared as a one-item JSON array, e.g. ["o2"].
    assertEquals(new JSONArray().put(answer).toString(), body.getJSONArray("answer").toString());
    assertEquals(completed, body.getBoolean("isCompleted"));
  }

  @Test
  public void studyShowsEachQuestionTypeInTurnAndSendsEachAnswer() throws Exception {
    // The title colour #FF0000 is expected as the opaque text colour 0xFFFF0000.
    setUpStudy("\"productColors\":{\"title\":\"#FF0000\"},", "",
        question("q1", "MCQ_SINGLE_CHOICE", "Pick one", "{\"optionId\":\"o1\",\"optionText\":\"First\"},{\"optionId\":\"o2\",\"optionText\":\"Second\"}", ""),
        question("q2", "MCQ_MULTIPLE_CHOICE", "Pick any", "{\"optionId\":\"m1\",\"optionText\":\"Red\"},{\"optionId\":\"m2\",\"optionText\":\"Blue\"}", ""),
        question("q3", "OPEN_TEXT", "Tell us more", "", ""),
        question("q4", "NPS", "Recommend us?", "",
            ",\"isColored\":true,\"detractorColor\":\"#FF0000\",\"passiveColor\":\"#FFFF00\",\"promoterColor\":\"#00FF00\""),
        question("q5", "SMILEY_SCALE", "How do you feel?", "{\"smiley\":\"Bad\"},{\"smiley\":\"Okay\"},{\"smiley\":\"Good\"}", ""),
        question("q6", "PROMPT", "All done", "", ""));
    Dialog dialog = showStudy();

    // the config's productColors colour the study's title
    assertEquals(0xFFFF0000, ((TextView) waitForText(dialog, "Pick one")).getCurrentTextColor());
    // Tapping a single-choice option sends its optionId with no button press.
    tap(find(dialog.getWindow().getDecorView(), "Second"));
    assertAnswer(answerNumber(1), "q1", "o2", false);

    waitForText(dialog, "Pick any");
    tap(find(dialog.getWindow().getDecorView(), "Blue"));
    // The multiple-choice selection is sent when its button is tapped.
    tap(find(dialog.getWindow().getDecorView(), "Send q2"));
    assertAnswer(answerNumber(2), "q2", "m2", false);

    waitForText(dialog, "Tell us more");
    // The open-text answer is typed into the first EditText in the tree.
    EditText text = findEditText(dialog.getWindow().getDecorView());
    text.setText("Love it");
    tap(find(dialog.getWindow().getDecorView(), "Send q3"));
    assertAnswer(answerNumber(3), "q3", "Love it", false);

    waitForText(dialog, "Recommend us?");
    // NPS colouring by position: 0-6 detractors, 7-8 passives, 9-10 promoters, each cell its own
    assertEquals(0xFFFF0000, cellColor(dialog, "1"));
    assertEquals(0xFFFFFF00, cellColor(dialog, "7"));
    assertEquals(0xFF00FF00, cellColor(dialog, "9"));
    // Tapping a score cell sends the score itself as the answer.
    tap(find(dialog.getWindow().getDecorView(), "9"));
    assertAnswer(answerNumber(4), "q4", "9", false);

    waitForText(dialog, "How do you feel?");
    tap(find(dialog.getWindow().getDecorView(), "Okay"));
    // Smiley answers are sent as a zero-based index: Okay is the second of Bad, Okay and Good, so
    // it is sent as 1.
    assertAnswer(answerNumber(5), "q5", "1", false);

    waitForText(dialog, "All done");
    tap(find(dialog.getWindow().getDecorView(), "Send q6"));
    // The PROMPT question sends SUBMIT and, as the last question, marks the study completed.
    assertAnswer(answerNumber(6), "q6", "SUBMIT", true);

    waitForText(dialog, "Thanks!");
    // After the thank-you text, 1600 ms of idle time pass and the dialog closes by itself.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
    assertFalse(dialog.isShowing());
    // Six answers in all, one per question; no tap produced an extra one.
    assertEquals(6, answers().size());
  }

  @Test
  public void mockStudyShowsTheSampleQuestionInTheSetColoursWithNoTrigger() throws Exception {
    initSdk(MIN_CONFIG);
    // These are the colours the mock study is then drawn in: background and title.
    Plotline.setColor(new JSONObject("{\"background\":\"#222222\",\"title\":\"#FFFFFF\"}"));
    FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    // No config study and no trigger are needed, and the dialog is showing straight away.
    Plotline.showMockStudy(activity);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog instanceof StudyDialog && dialog.isShowing());
    TextView title = (TextView) waitForText(dialog, "What is the fastest way to get user inputs?");
    assertEquals(0xFFFFFFFF, title.getCurrentTextColor());
    // The page background is a GradientDrawable filled with the set background, #222222 as
    // 0xFF222222.
    View page = dialog.findViewById(so.plotline.insights.R.id.plotline_multi_choice_single_correct_layout);
    assertEquals(0xFF222222, ((GradientDrawable) page.getBackground()).getColor().getDefaultColor());

    tap(find(dialog.getWindow().getDecorView(), "Email Surveys"));
    // The mock answer goes to sendAnswer with fixed study and question ids and option3 for the
    // tapped option, and it completes the study.
    JSONObject body = bodyOf("sendAnswer");
    assertEquals("mockStudy", body.getString("studyId"));
    assertEquals("question123", body.getString("questionId"));
    assertEquals("[\"option3\"]", body.getJSONArray("answer").toString());
    assertTrue(body.getBoolean("isCompleted"));
    waitForText(dialog, "Thanks for your input");
  }

  @Test
  public void mandatoryQuestionsCannotBeSubmittedUntilAnswered() throws Exception {
    setUpStudy("", "",
        question("q1", "MCQ_MULTIPLE_CHOICE", "Pick any", "{\"optionId\":\"m1\",\"optionText\":\"Red\"}", ",\"isMandatory\":true"),
        question("q2", "OPEN_TEXT", "Tell us more", "", ",\"isMandatory\":true"));
    Dialog dialog = showStudy();
    // A mandatory question's title ends with an asterisk.
    waitForText(dialog, "Pick any*");
    View finish = find(dialog.getWindow().getDecorView(), "Send q1");
    // With nothing chosen the button stays disabled, so tap skips the click and no answer is sent.
    tap(finish);
    assertFalse(finish.isEnabled());
    tap(find(dialog.getWindow().getDecorView(), "Red"));
    // Choosing an option enables the button.
    assertTrue(finish.isEnabled());
    tap(finish);
    assertAnswer(answerNumber(1), "q1", "m1", false);

    waitForText(dialog, "Tell us more*");
    View send = find(dialog.getWindow().getDecorView(), "Send q2");
    EditText text = findEditText(dialog.getWindow().getDecorView());
    // Text made only of spaces counts as unanswered and keeps the button disabled.
    text.setText("   ");
    tap(send);
    assertFalse(send.isEnabled());
    // Text with any non-blank character enables the button, and the answer is sent as typed,
    // leading space included.
    text.setText(" ok");
    tap(send);
    assertAnswer(answerNumber(2), "q2", " ok", true);
    assertEquals(2, answers().size());
  }

  @Test
  public void loaderShowsWhileTheCampaignLoadsAndClosesWhenTheStudyShows() throws Exception {
    setUpStudy("", ",\"loaderSettings\":{\"isEnabled\":true}",
        question("q1", "PROMPT", "Hello", "", ""));
    CountDownLatch reply = new CountDownLatch(1);
    Dispatcher served = server.getDispatcher();
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
        // This runs on the server's thread and holds back the campaign reply for up to 5 seconds,
        // so the loader is visible first; the countdown below releases it.
        if (request.getPath().endsWith("/getTriggeredCampaigns")) reply.await(5, TimeUnit.SECONDS);
        return served.dispatch(request);
      }
    });
    Plotline.track("S");
    waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    Dialog loader = ShadowDialog.getLatestDialog();
    // The dialog showing while the reply is held is the loader, not the study.
    assertFalse(loader instanceof StudyDialog);
    reply.countDown();
    waitFor(() -> ShadowDialog.getLatestDialog() instanceof StudyDialog && ShadowDialog.getLatestDialog().isShowing());
    waitForText(ShadowDialog.getLatestDialog(), "Hello");
    // Once the study shows, the loader has been closed.
    assertFalse(loader.isShowing());
  }

  @Test
  public void eachStyledFontIsPreloadedOnce() {
    // These set fonts on the static styles; the reset after each test clears them.
    StyleHelper.descriptionStyle.fontFamily = "serif";
    StyleHelper.optionStyle.fontFamily = "monospace";
    List<String> families = new ArrayList<>();
    for (ConditionalStudy study : StudyDialog.getStyleFonts()) families.add(study.family);
    // The families come back in order, description then option, each once.
    assertEquals(List.of("serif", "monospace"), families);
  }

  @Test
  public void optionsWithoutAnIconShowNoImage() {
    FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    // A null icon hides the image as GONE, so it also takes no space in the layout.
    assertEquals(View.GONE, new SingleCorrectOptionView(activity, "o1", "A", null, 0, id -> {}).optionImage.getVisibility());
    assertEquals(View.GONE, new MultiCorrectOptionView(activity, "m1", "B", null, 0, null).optionImage.getVisibility());
  }

  @Test
  public void quickRepeatedTapsOnSingleChoiceOptionsSendOneAnswer() throws Exception {
    setUpStudy("", "", question("q1", "MCQ_SINGLE_CHOICE", "Pick one",
        "{\"optionId\":\"o1\",\"optionText\":\"First\"},{\"optionId\":\"o2\",\"optionText\":\"Second\"}", ""), question("q2", "PROMPT", "All done", "", ""));
    Dialog dialog = showStudy();
    // The clickable parents of the option texts are clicked directly, with no idle time in
    // between, so the taps land together.
    View first = (View) waitForText(dialog, "First").getParent();
    View second = (View) find(dialog.getWindow().getDecorView(), "Second").getParent();
    first.performClick();
    first.performClick();
    second.performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    tap(waitForText(dialog, "Send q2"));
    // Only the first tap counts: o1 is sent and the later taps, including the one on Second, send
    // nothing before the answer to q2.
    assertAnswer(answerNumber(1), "q1", "o1", false);
    assertAnswer(answerNumber(2), "q2", "SUBMIT", true);
  }

  @Test
  @Config(qualifiers = "xhdpi")
  public void smileyLabelsShowAtTenSpWithNoColourConfig() {
    setUpStudy("", "", question("q1", "SMILEY_SCALE", "How do you feel?", "{\"smiley\":\"Bad\"},{\"smiley\":\"Good\"}", ""));
    assertEquals(20f, ((TextView) waitForText(showStudy(), "Good")).getTextSize(), 0.01f);
  }

  /**
   * Depth-first search that returns the first EditText under the root, or null if there is none.
   */
  private static EditText findEditText(View root) {
    if (root instanceof EditText) return (EditText) root;
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        EditText found = findEditText(((ViewGroup) root).getChildAt(i));
        if (found != null) return found;
      }
    }
    return null;
  }

  /**
   * Returns the fill colour of the cell with the given exact text; the cell's background must be a
   * GradientDrawable.
   */
  private static int cellColor(Dialog dialog, String value) {
    GradientDrawable bg = (GradientDrawable) find(dialog.getWindow().getDecorView(), value).getBackground();
    return bg.getColor().getDefaultColor();
  }
}
