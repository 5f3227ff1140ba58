/*
 * Builds the survey screen for a question where one option is picked and submitted at once. It
 * inflates a layout, styles it from StyleHelper's shared values and adds a SingleCorrectOptionView
 * per JSON option. There is no finish button: each option view gets a callback that reports the
 * question index with false and a one-element list holding the selected id. The close button
 * reports the index with true and an empty list.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.FlowViewUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.JsonUtils;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.Helpers.ViewStyler;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.SurveyQuestion;
import so.plotline.insights.OptionModals.SingleCorrectOptionView;
import so.plotline.insights.R;

public class SingleCorrectQuestionModal extends LinearLayout {
    /**
     * Options copied from question.options in order; an entry that fails to read as a JSON object
     * is logged and dropped, so no view is created for it.
     */
    public List<JSONObject> options;
    public SurveyQuestion question;
    public AnswerListener answerListener;
    public Integer questionIndex;

    public SingleCorrectQuestionModal(Context context, final Integer index, List<SurveyQuestion> questions,
                                      AnswerListener answerListener, Boolean hidePlotline) {
        super(context);
        this.answerListener = answerListener;
        this.questionIndex = index;
        // questions.get throws if index is out of range; the list is otherwise used only for the
        // progress value.
        this.question = questions.get(index);
        options = new ArrayList<>();
        for (int i = 0; i < question.options.length(); i++) {
            try {
                options.add(question.options.getJSONObject(i));
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }

        inflate(getContext(), R.layout.plotline_multi_choice_single_correct_layout, this);
        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.plotline_multi_choice_single_correct_layout);

        // Dynamic Colors
        int bgColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.backgroundColor,
                R.color.plotline_background);
        // The transparent color is replaced straight away by the rounded drawable set below.
        linearLayout.setBackgroundColor(Color.TRANSPARENT);
        // Rounded background filled with bgColor
        Drawable bg = JsonUtils.createTopRoundedDrawable(StyleHelper.backgroundRadius, bgColor);
        linearLayout.setBackground(bg);

        final ImageView cancel = (ImageView) findViewById(R.id.close_button);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissal sends true with no ids, unlike an option tap, which sends false with
                // one id.
                answerListener.onAnswer(question.questionType, index, true, new ArrayList<>());
            }
        });
        int descColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.descriptionColor,
                R.color.plotline_description);
        cancel.setImageDrawable(StyleHelper.createRoundedDrawable(getContext(), R.drawable.plotline_ic_close, descColor));
        if (question.disableDismiss) {
            cancel.setVisibility(GONE);
        }

        final ImageView question_image = (ImageView) findViewById(R.id.question_image);
        // A positive dpToPx(imageWidth) overrides the image width, while zero or negative keeps
        // the layout width. Without a URL, the image is hidden and addQuestionView fills
        // ll_content using the Lottie view.
        if (question.imageUrl != null && !question.imageUrl.isEmpty()) {
            int widthImage = (int) FlowViewUtils.dpToPx(question.imageWidth);
            if (widthImage > 0) question_image.getLayoutParams().width = widthImage;
            FlowViewUtils.loadImage(question.imageUrl, context, question_image);
            question_image.setVisibility(VISIBLE);
        } else {
            question_image.setVisibility(GONE);
            LinearLayout parentLayout = (LinearLayout) findViewById(R.id.ll_content);
            LottieAnimationView lottieAnimationView = (LottieAnimationView) findViewById(R.id.study_video_loader);
            ViewStyler.addQuestionView(context, parentLayout, lottieAnimationView, question);
        }

        LinearLayout optionsLayout = (LinearLayout) findViewById(R.id.options_layout);
        final TextView questionText = (TextView) findViewById(R.id.question_text);

        int titleColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.titleColor,
                R.color.plotline_title);
        ViewStyler.applyTextStyle(questionText, question.question, titleColor, "TEXT_TYPE_TITLE");
        questionText.setText(ViewStyler.getQuestionTitle(context, question));


        final TextView desc_text = (TextView) findViewById(R.id.description_text);
        ViewStyler.applyTextStyle(desc_text, question.description, descColor, "TEXT_TYPE_DESCRIPTION");
        // Hide desc_text if it's empty
        if (question.description.equals("")) {
            desc_text.setVisibility(View.GONE);
        } else {
            desc_text.setText(question.description);
        }

        TextView plotline = (TextView)findViewById(R.id.plotline);
        plotline.setTextColor(descColor);
        plotline.setTextSize(StyleHelper.poweredFontSize);
        if (hidePlotline) plotline.setVisibility(GONE);

        for (JSONObject option : options) {
            try {
                // Missing or JSON null icons give an empty image and size 0. An icon lacking url
                // or size throws, which logs and skips that option while the loop continues.
                JSONObject icon = null;
                if (option.has("icon") && !option.isNull("icon"))
                    icon = option.getJSONObject("icon");
                String image = "";
                int size = 0;
                if (icon != null) {
                    image = icon.getString("url");
                    size = icon.getInt("size");
                }
                // Selecting an option submits it as the answer right away
                optionsLayout.addView(new SingleCorrectOptionView(context, option.getString("optionId"),
                        option.getString("optionText"), image, size,
                        selectedId -> {
                            // Each call to this callback sends its own answer for this same index,
                            // with a fresh list holding only the id passed in.
                            List<String> finalSelection = new ArrayList<>();
                            finalSelection.add(selectedId);
                            answerListener.onAnswer(question.questionType, index, false, finalSelection);
                        }));
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);
        // Dynamic Progress Bar Colors
        int progressColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.progressValueColor,
                R.color.plotline_progress_value);
        int progressBGColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.progressBackgroundColor,
                R.color.plotline_progress_background);
        StyleHelper.setProgressColor(progressBar, progressColor);
        StyleHelper.setProgressBackgroundColor(progressBar, progressBGColor);
        // Integer progress with one extra step in the divisor: with a single question at index 0,
        // the bar shows 100/2 = 50.
        progressBar.setProgress((index + 1) * 100 / (questions.size() + 1));

        // null is passed for the finish button because this screen has none.
        ViewStyler.applyQuestionStyles(linearLayout, questionText, desc_text, progressBar, null, cancel, question_image);

        ViewStyler.hideEmptyTexts(question, questionText, desc_text);
    }
}
