/*
 * Shows a survey as a bottom-sheet dialog that steps through a list of questions one page at a
 * time. create constructs the dialog and calls setup, which stores the study settings and calls
 * showQuestions. showQuestions builds a single answer listener shared by every page and shows the
 * first page. On each answer the listener applies the question's skip logic to choose the next
 * page or an effect, then sends the answer. It then shows the next page, shows a thank-you page,
 * opens a link or dismisses. The static helpers collect image URLs, style fonts, preloadable
 * web-view layouts and Lottie URLs from a question list.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.FlowViewUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.JsonUtils;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.ConditionalStudy;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.StudyCampaign;
import so.plotline.insights.Models.Styles;
import so.plotline.insights.Models.SurveyQuestion;
import so.plotline.insights.Network.InsightsApi;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;

public class StudyDialog extends BottomSheetDialog {
    /**
     * The page whose view is in the dialog layout; its view is removed before the next page's view
     * is added.
     */
    public QuestionPage currentPage;
    public List<SurveyQuestion> questions;
    public String studyId;
    /**
     * Unboxed when the survey ends, so it must be non-null by then.
     */
    public Boolean showThankYouScreen;
    public String thankYouScreenText;
    public AnswerListener answerListener;

    /**
     * Passed to each page and to the thank-you page to decide whether the powered-by text is
     * hidden.
     */
    public Boolean hidePlotline;

    /**
     * Collects each question's image URL and each option's icon URL in question order. A
     * JSONException ends the whole walk, so only the URLs gathered before it are returned.
     */
    public static List<String> getImageUrls(List<SurveyQuestion> allQuestions) {
        List<String> images_urls = new ArrayList<>();
        try {
            for (SurveyQuestion question : allQuestions) {
                if (question.imageUrl != null && !question.imageUrl.isEmpty()) {
                    images_urls.add(question.imageUrl);
                }
                for (int i = 0; i < question.options.length(); i++) {
                    JSONObject option = question.options.getJSONObject(i);
                    if (option.has("icon") && !option.isNull("icon")) {
                        JSONObject icon = option.getJSONObject("icon");
                        String url = icon.getString("url");
                        images_urls.add(url);
                    }
                }
            }
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
        return images_urls;
    }

    /**
     * @return The font of each survey text style that names one.
     */
    public static List<ConditionalStudy> getStyleFonts() {
        List<ConditionalStudy> conditionalStudies = new ArrayList<>();
        List<Styles> styles = Arrays.asList(
                StyleHelper.titleStyle,
                StyleHelper.descriptionStyle,
                StyleHelper.optionStyle,
                StyleHelper.buttonStyle
        );
        // Null styles are skipped, and a style is kept only when its wrapper reports a font.
        for (Styles style : styles) {
            if (style != null) {
                ConditionalStudy eachConditionalStudy = new ConditionalStudy(style);
                if (eachConditionalStudy.hasFont()) {
                    conditionalStudies.add(eachConditionalStudy);
                }
            }
        }
        return conditionalStudies;
    }

    /**
     * Keeps only web-view layouts that are flagged for preloading; questions without content are
     * skipped.
     */
    public static List<Layout> getWebViewMedia(List<SurveyQuestion> allQuestions) {
        List<Layout> webViewMedia = new ArrayList<>();
        for (SurveyQuestion question : allQuestions) {
            Layout media = question.content;
            if (media != null && Objects.equals(media.layoutType, "WEBVIEW") && media.preloadWebview) {
                webViewMedia.add(media);
            }
        }
        return webViewMedia;
    }

    /**
     * Collects the value of each Lottie layout, in question order.
     */
    public static List<String> getLottieUrls(List<SurveyQuestion> allQuestions) {
        List<String> lottieUrls = new ArrayList<>();
        for (SurveyQuestion question : allQuestions) {
            Layout media = question.content;
            if (media != null && Objects.equals(media.layoutType, "LOTTIE")) {
                lottieUrls.add(media.value);
            }
        }
        return lottieUrls;
    }

    /**
     * The dialog is built and set up in one step, so the first question is already in place when
     * it is returned.
     */
    public static StudyDialog create(Context context, String studyId, List<SurveyQuestion> questions, Boolean showThankYouScreen, String thankYouScreenText, Boolean hidePlotline) {
        StudyDialog dialog = new StudyDialog(context);
        dialog.setup(studyId, questions, showThankYouScreen, thankYouScreenText, hidePlotline);
        return dialog;
    }

    public StudyDialog(@NonNull Context context) {
        super(context, R.style.plotline_study_bg);
        setContentView(LayoutInflater.from(context).inflate(R.layout.plotline_dialog_layout, null));
        // Every dismissal, whatever its cause, clears the SDK's study-shown flag.
        setOnDismissListener(dialog -> Plotline.getInstance().setStudyShown(false));
    }

    /**
     * The fields are set before showQuestions runs, because the answer listener and the first page
     * read them.
     */
    public void setup(String studyId, List<SurveyQuestion> questions, Boolean showThankYouScreen, String thankYouScreenText, Boolean hidePlotline) {
        this.studyId = studyId;
        this.questions = questions;
        this.showThankYouScreen = showThankYouScreen;
        this.thankYouScreenText = thankYouScreenText;
        this.hidePlotline = hidePlotline;
        showQuestions();
    }

    /**
     * Any exception from dismiss is logged rather than thrown, so the callers below can call this
     * at any point in the flow.
     */
    public void dismissStudy() {
        try {
            dismiss();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Needs the content view from the constructor, since it looks up the scroll view and dialog
     * layout inside it.
     */
    public void showQuestions() {
        final NestedScrollView scrollView = findViewById(R.id.plotline_scrollview);
        final LinearLayout dialogLayout = findViewById(R.id.ll_dialog_layout);
        dialogLayout.setBackgroundColor(Color.TRANSPARENT);

        // A blank page is in place until the listener below exists, because the real pages are
        // built with that listener.
        currentPage = new QuestionPage();
        // Every page shares this listener. A cancel dismisses the study; otherwise the listener
        // picks the next position, runs any effect, sends the answer and shows what comes next.
        answerListener = (String type, Integer questionIndex, Boolean isCanceled, List<String> selectedOptions) -> {
            if (isCanceled) {
                dismissStudy();
            } else {
                // we need to check for skip logic and update the questionIndex by iterating over the skip logic array
                JSONArray skipLogicArray = questions.get(questionIndex).skipLogic;
                String effect = null;
                String target = null;
                // Without a matching skip rule, the next question in the list follows.
                int finalQuestionIndex = questionIndex + 1;
                try {
                    // Rules are checked in order and each match overwrites effect and target, so
                    // the last matching rule wins.
                    for (int i = 0; i < skipLogicArray.length(); i++) {
                        JSONObject eachSkipLogicObject = skipLogicArray.getJSONObject(i);
                        String action = eachSkipLogicObject.getString("action");
                        String thisEffect = eachSkipLogicObject.getString("effect");
                        String platform = eachSkipLogicObject.getString("platform");

                        // For each action, we need to check action type and platform
                        // For the action SUBMIT the skip logic applies directly,
                        // otherwise the action has to match one of the selected options
                        if (action.equals("SUBMIT")) {
                            // SKIP, TRACK_EVENT and IDENTIFY_USER apply on any platform, and
                            // REDIRECT and CALLBACK apply only to rules marked ANDROID. Any of
                            // these counts only if the rule has a target, while END needs none.
                            if (thisEffect.equals("SKIP") || (thisEffect.equals("TRACK_EVENT") || thisEffect.equals("IDENTIFY_USER")) ||
                                    ((thisEffect.equals("REDIRECT") || thisEffect.equals("CALLBACK")) && platform.equals("ANDROID"))) {
                                // need to save the target (id of the next question)
                                // or the properties for the effect
                                if (eachSkipLogicObject.has("target")) {
                                    effect = thisEffect;
                                    target = eachSkipLogicObject.getString("target");
                                }
                            } else if (thisEffect.equals("END")) {
                                effect = thisEffect;
                            }
                        } else {
                            // A rule whose action is not SUBMIT matches only when it equals one of
                            // the selected option strings, such as "2" from a smiley tap.
                            for (String currentOption : selectedOptions) {
                                if (action.equals(currentOption)) {
                                    if (thisEffect.equals("SKIP") || (thisEffect.equals("TRACK_EVENT") || thisEffect.equals("IDENTIFY_USER")) ||
                                            ((thisEffect.equals("REDIRECT") || thisEffect.equals("CALLBACK")) && platform.equals("ANDROID"))) {
                                        // need to save the target (id of the next question)
                                        // or the properties for the effect
                                        if (eachSkipLogicObject.has("target")) {
                                            effect = thisEffect;
                                            target = eachSkipLogicObject.getString("target");
                                        }
                                    } else if (thisEffect.equals("END")) {
                                        effect = thisEffect;
                                    }
                                }
                            }
                        }
                    }

                } catch (JSONException e) {
                    DebugHelper.logException(e);
                }

                if (effect != null) {
                    switch (effect) {
                        // The target is parsed as JSON with a required eventName and optional
                        // properties; the survey then moves on to the next question.
                        case "TRACK_EVENT":
                            if (target != null) {
                                try {
                                    JSONObject targetObject = new JSONObject(target);
                                    String eventName = targetObject.getString("eventName");
                                    JSONObject properties = new JSONObject();
                                    if (targetObject.has("properties")) {
                                        properties = targetObject.getJSONObject("properties");
                                    }
                                    Plotline.track(eventName, properties);
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;
                        // The whole target JSON is passed on as user traits; the survey moves on
                        // to the next question.
                        case "IDENTIFY_USER":
                            if (target != null) {
                                try {
                                    JSONObject traits = new JSONObject(target);
                                    Plotline.identify(traits);
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;
                        // The target is matched against question ids. For example, answering the
                        // question at position 1 with a target equal to the id at position 4 jumps
                        // to 4, and an unknown id keeps position 2.
                        case "SKIP":
                            // If target is null, we don't do anything here(we take the default value of finalQuestionIndex)
                            if (target != null) {
                                for (SurveyQuestion question : questions) {
                                    if (question.questionId.equals(target)) {
                                        finalQuestionIndex = questions.indexOf(question);
                                    }
                                }
                            }
                            break;
                        // Setting the position to the list size makes the end-of-survey branch
                        // below run.
                        case "END":
                            // just stop the survey
                            finalQuestionIndex = questions.size();
                            break;
                        // The target's keys and string values are copied into a map for the
                        // redirect listener; nothing is sent when no listener is set.
                        case "CALLBACK":
                            // If the target is empty, we just ignore this skip logic, else continue
                            if (target != null) {
                                try {
                                    JSONObject targetObject = new JSONObject(target);
                                    if (Plotline.getInstance().getPlotlineRedirectListener() != null) {
                                        Map<String, String> map = new HashMap<>();
                                        Iterator iterator = targetObject.keys();
                                        while (iterator.hasNext()) {
                                            String key = (String) iterator.next();
                                            map.put(key, targetObject.getString(key));
                                        }
                                        Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(map);
                                    }
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;
                        // Only marks the survey as finished; opening the link happens after the
                        // answer is sent.
                        case "REDIRECT":
                            // just stop the survey
                            if (target != null) {
                                finalQuestionIndex = questions.size();
                            }
                            break;
                    }
                }

                // An answer counts as the last one when the chosen position is exactly past the
                // end, which END and REDIRECT both produce.
                boolean isLastQuestion = false;
                if (!(isCanceled)) {
                    isLastQuestion = (finalQuestionIndex == questions.size());
                    JSONArray selectedOptionsJson = new JSONArray();
                    for (String option : selectedOptions) {
                        selectedOptionsJson.put(option);
                    }
                    // The answer is sent before any redirect or page change, so it is recorded
                    // even when the dialog closes next.
                    InsightsApi.sendSurveyAnswer(studyId, questions.get(questionIndex).questionId, selectedOptionsJson, isLastQuestion);
                    if (isLastQuestion) {
                        try {
                            // When the study is found in the store, its labels are attached to the
                            // completion event; otherwise the event is sent without labels.
                            Campaign campaign = (StudyCampaign) Plotline.getInstance().getStudyStore().studies.get(studyId);
                            JSONObject labels = null;
                            if (campaign != null) {
                                labels = campaign.labels;
                            }
                            JSONObject studyCompletedEvent = new JSONObject();
                            studyCompletedEvent.put("studyId", studyId);
                            JsonUtils.trackEvent("Plotline Study Completed", studyCompletedEvent, labels);
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }
                }
                if (effect != null) {
                    // The dialog is dismissed and the target is opened as a URI. If this throws,
                    // the flow goes on to the end-of-survey handling below.
                    if (effect.equals("REDIRECT") && target != null) {
                        try {
                            dismissStudy();
                            Intent browseIntent = new Intent(Intent.ACTION_VIEW);
                            browseIntent.setData(Uri.parse(target));
                            getContext().startActivity(browseIntent);
                            return;
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }
                }
                // Positions at or past the end finish the survey, by dismissing or by replacing
                // the page with the thank-you view.
                if (finalQuestionIndex >= questions.size() ) {
                    if (!showThankYouScreen) {
                        dismissStudy();
                    } else {
                        dialogLayout.removeView(currentPage.getPageView());
                        // The thank-you page gets the last question's position and the same
                        // listener.
                        ThankYouModal thankYouModal = new ThankYouModal(getContext(), questions.size() - 1, this.thankYouScreenText, answerListener, hidePlotline);
                        // The fade applies to the next change in the dialog layout, so it must
                        // start before the view is added.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Transition transition = new Fade(Fade.IN);
                            TransitionManager.beginDelayedTransition(dialogLayout, transition);
                        }
                        dialogLayout.addView(thankYouModal);
                    }
                } else {
                    dialogLayout.removeView(currentPage.getPageView());
                    // The next page is built with the same shared listener, so its answer comes
                    // back through this code.
                    currentPage = new QuestionPage(getContext(), finalQuestionIndex, questions, answerListener, hidePlotline);
                    // Whether a tap outside or the back key can close the dialog follows the shown
                    // question's disableDismiss flag.
                    setCanceledOnTouchOutside(!questions.get(finalQuestionIndex).disableDismiss);
                    setCancelable(!questions.get(finalQuestionIndex).disableDismiss);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Transition transition = new Fade(Fade.IN);
                        TransitionManager.beginDelayedTransition(dialogLayout, transition);
                    }
                    // A page that produced no view ends the study instead of leaving an empty
                    // dialog.
                    if (currentPage.getPageView() != null) {
                        dialogLayout.addView(currentPage.getPageView());
                        try {
                            // The scroll position is reset so each new page starts at its top.
                            scrollView.scrollTo(0, 0);
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    } else {
                        dismissStudy();
                    }
                }
            }
        };
        // A null or empty question list closes the dialog at once.
        if (questions == null || questions.size() == 0) {
            dismissStudy();
        } else {
            currentPage = new QuestionPage(getContext(), 0, questions, answerListener, hidePlotline);
            if (currentPage.getPageView() != null) {
                dialogLayout.addView(currentPage.getPageView());
                setCanceledOnTouchOutside(!questions.get(0).disableDismiss);
                setCancelable(!questions.get(0).disableDismiss);
                try {
                    if (!Plotline.getInstance().getShouldUseLegacyMaterial()) {
                        // The sheet opens fully expanded unless the SDK is set to the legacy
                        // material style.
                        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                        // A landscape width of -1 leaves the sheet's width unlimited.
                        if (Plotline.getInstance().getStudyLandscapeWidth() != -1) {
                            // In landscape, limit the width of the study
                            int configOrientation = this.getContext().getResources().getConfiguration().orientation;
                            if (configOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                                // The configured landscape width is in dp and is converted to
                                // pixels before it is used as the sheet's maximum width.
                                int widthLimit = (int) FlowViewUtils.dpToPx(Plotline.getInstance().getStudyLandscapeWidth());
                                getBehavior().setMaxWidth(widthLimit);
                            }
                        }
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            } else {
                dismissStudy();
            }
        }
    }
}
