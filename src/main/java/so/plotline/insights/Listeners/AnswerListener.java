package so.plotline.insights.Listeners;

import java.util.List;

/**
 * Receives the answer of a survey question page. isCanceled is true when the user closed the
 * study; selectedOptions holds the chosen option ids, text or rating values (null for the thank-you
 * page).
 */
public interface AnswerListener {
    void onAnswer(String questionType, Integer questionIndex, Boolean isCanceled, List<String> selectedOptions);
}
