/*
 * Builds one survey page by matching the question's type to one of seven view classes. Each view
 * is given the index, the whole question list, the answer listener and the branding flag, and it
 * reports its answer through the listener. getPageView hands the built view, or null, to the
 * caller.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.view.View;

import java.util.List;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.SurveyQuestion;

/**
 * One page of a study: the view for the question at the index, chosen by its questionType. An
 * unknown type, or a view that fails to build, leaves the page without a view, which closes the
 * study.
 */
public class QuestionPage {
    public View pageView;

    /**
     * The empty constructor leaves pageView null, the same state as an unsupported type.
     */
    public QuestionPage() {
    }

    public QuestionPage(Context context, Integer questionIndex, List<SurveyQuestion> questions, AnswerListener answerListener, Boolean hidePlotline) {
        try {
            // An index outside the list, or a null index unboxed here, throws and is caught below,
            // so the page has no view.
            SurveyQuestion question = questions.get(questionIndex);
            // Switching on a null String throws, so a missing type becomes an empty string and
            // reaches the default branch.
            String type = question.questionType != null ? question.questionType : "";
            switch (type) {
                case "MCQ_SINGLE_CHOICE":
                    pageView = new SingleCorrectQuestionModal(context, questionIndex, questions, answerListener, hidePlotline);
                    break;
                case "MCQ_MULTIPLE_CHOICE":
                    pageView = new MultiCorrectQuestionModal(context, questionIndex, questions, answerListener, hidePlotline);
                    break;
                case "OPEN_TEXT":
                    pageView = new OpenTextQuestionModal(context, questionIndex, questions, answerListener, hidePlotline);
                    break;
                case "RATING_SCALE":
                // NPS shares the rating-scale view; the view gets the same arguments for both
                // types.
                case "NPS":
                    pageView = new RatingView(context, questionIndex, questions, answerListener, hidePlotline);
                    break;
                case "SMILEY_SCALE":
                    pageView = new SmileyRatingView(context, questionIndex, questions, answerListener, hidePlotline);
                    break;
                case "PROMPT":
                    pageView = new PromptView(context, questionIndex, questions, answerListener, hidePlotline);
                    break;
                case "THANK_YOU":
                    // The thank-you page gets only the question text, not the whole list.
                    pageView = new ThankYouModal(context, questionIndex, question.question, answerListener, hidePlotline);
                    break;
                default:
                    DebugHelper.log("Unsupported question type: " + type);
                    break;
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
            pageView = null;
        }
    }

    /**
     * Returns null for an unsupported or failed page, so callers must check it before adding it to
     * a layout.
     */
    public View getPageView() {
        return pageView;
    }
}
