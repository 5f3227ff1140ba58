/*
 * Builds one survey step that shows only a title, an optional description, an image or question
 * media, a progress bar and a single submit button, on a panel whose top corners are rounded. The
 * constructor picks the question at qIndex, inflates the layout into this view and styles every
 * child from the static values held by StyleHelper. It reports the outcome only through the
 * AnswerListener. The close button sends a dismissal with an empty list, and the submit button
 * sends a normal answer holding "SUBMIT".
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowViews.FlowViewUtils;
import so.plotline.insights.Helpers.JsonUtils;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.Helpers.ViewStyler;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.SurveyQuestion;
import so.plotline.insights.R;

public class PromptView extends LinearLayout {

    /**
     * Set once in the constructor and left public so the code that hosts this view can read which
     * question it shows.
     */
    public SurveyQuestion question;
    public Integer questionIndex;
    public AnswerListener answerListener;

    public PromptView(final Context context, final Integer qIndex, final List<SurveyQuestion> questionList, final AnswerListener listener, Boolean hidePlotline) {
        super(context);
        answerListener = listener;
        questionIndex = qIndex;
        // qIndex must be a valid index into questionList, or get throws before any view exists.
        question = questionList.get(qIndex);

        // Attaches the layout to this view; every findViewById call below depends on it running
        // first.
        inflate(getContext(), R.layout.plotline_prompt_layout, this);
        final LinearLayout promptLayout = findViewById(R.id.prompt_layout);

        int backgroundColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.backgroundColor, R.color.plotline_background);
        Drawable backgroundShape = JsonUtils.createTopRoundedDrawable(StyleHelper.backgroundRadius, backgroundColor);
        promptLayout.setBackground(backgroundShape);

        final ImageView closeButton = findViewById(R.id.close_button);
        // Dismissal is reported with the third argument true and an empty answer list, unlike the
        // submit path below.
        closeButton.setOnClickListener(v -> listener.onAnswer(question.questionType, qIndex, true, new ArrayList<>()));
        int descriptionColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.descriptionColor, R.color.plotline_description);
        Drawable closeIconDrawable = StyleHelper.tintDrawable(getContext(), R.drawable.plotline_ic_close, descriptionColor);
        closeButton.setImageDrawable(closeIconDrawable);
        // With dismiss disabled, the submit button is the only way to leave this step.
        if (question.disableDismiss) {
            closeButton.setVisibility(GONE);
        }

        ImageView questionImage = findViewById(R.id.question_image);
        if (question.imageUrl != null && !question.imageUrl.isEmpty()) {
            // A width that converts to zero or less keeps the width set in the layout XML.
            int widthPixels = (int) FlowViewUtils.dpToPx(question.imageWidth);
            if (widthPixels > 0) {
                questionImage.getLayoutParams().width = widthPixels;
            }
            FlowViewUtils.loadImage(question.imageUrl, context, questionImage);
            questionImage.setVisibility(VISIBLE);
        } else {
            questionImage.setVisibility(GONE);
            LinearLayout llContent = findViewById(R.id.ll_content);
            LottieAnimationView lottieAnimation = findViewById(R.id.study_video_loader);
            ViewStyler.addQuestionView(context, llContent, lottieAnimation, question);
        }

        final TextView questionTextView = findViewById(R.id.question_text);
        final TextView descriptionTextView = findViewById(R.id.description_text);
        final ProgressBar progressbar = findViewById(R.id.progressbar);

        // Apply colors
        int titleColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.titleColor, R.color.plotline_title);
        ViewStyler.applyTextStyle(questionTextView, question.question, titleColor, "TEXT_TYPE_TITLE");

        // The style is applied first, then the text is replaced with what getQuestionTitle builds,
        // not the raw question string.
        questionTextView.setText(ViewStyler.getQuestionTitle(context, question));

        ViewStyler.applyTextStyle(descriptionTextView, question.description, descriptionColor, "TEXT_TYPE_DESCRIPTION");
        // description must be non-null here, because equals is called on it.
        if (question.description.equals("")) descriptionTextView.setVisibility(GONE);
        else descriptionTextView.setText(question.description);

        int progressColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.progressValueColor,
                R.color.plotline_progress_value);
        int progressBackgroundColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.progressBackgroundColor,
                R.color.plotline_progress_background);
        StyleHelper.setProgressColor(progressbar, progressColor);
        StyleHelper.setProgressBackgroundColor(progressbar, progressBackgroundColor);
        // Integer division over questionList.size() + 1, so the bar never reaches 100; e.g. with 3
        // questions, index 0 gives 100/4 = 25 and index 2 gives 300/4 = 75.
        progressbar.setProgress((qIndex + 1) * 100 / (questionList.size() + 1));

        TextView plotline = findViewById(R.id.plotline);

        plotline.setTextColor(descriptionColor);
        // The one-argument setTextSize reads poweredFontSize as sp.
        plotline.setTextSize(StyleHelper.poweredFontSize);

        if (hidePlotline) {
            plotline.setVisibility(GONE);
        }

        final TextView finishTextView = findViewById(R.id.finish_button);

        int btnBackgroundColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.buttonBackgroundColor, R.color.plotline_button_background);
        Drawable finishBackground = StyleHelper.createStyledDrawable(getContext(), R.drawable.plotline_button_black,
                StyleHelper.buttonStyle.borderRadius, btnBackgroundColor, 0, 0);
        finishTextView.setBackground(finishBackground);

        int buttonTextColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.buttonTextColor, R.color.plotline_button_text);
        ViewStyler.applyTextStyle(finishTextView, question.buttonText, buttonTextColor, "TEXT_TYPE_BUTTON_TEXt");

        finishTextView.setText(question.buttonText);
        finishTextView.setVisibility(VISIBLE);

        // The button is stretched and its text centred only when the configured width is
        // MATCH_PARENT; otherwise the layout width stays.
        if (StyleHelper.buttonWidth == LayoutParams.MATCH_PARENT) {
            finishTextView.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            finishTextView.setGravity(Gravity.CENTER);
        }
        finishTextView.setOnClickListener(v -> {
            ArrayList<String> answers = new ArrayList<>();
            answers.add("SUBMIT");
            // The third argument false marks this as an answer and not a dismissal.
            listener.onAnswer(question.questionType, qIndex, false, answers);
        });

        // Called only after every child has been found, filled and given its own colours.
        ViewStyler.applyQuestionStyles(promptLayout, questionTextView, descriptionTextView, progressbar,
                finishTextView, closeButton, questionImage);
        // Runs last, after the title and description texts have been set.
        ViewStyler.hideEmptyTexts(question, questionTextView, descriptionTextView);
    }

}
