/*
 * Builds one survey page that shows a question with a row of smiley options, colored from the
 * static values in StyleHelper. Each tap on an option first clears the click listeners of every
 * option so the question is answered once. It then swaps in a highlighted background and, half a
 * second later, reports the tapped option's position to the AnswerListener. The close button
 * reports a cancel with an empty selection instead.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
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
import so.plotline.insights.R;

public class SmileyRatingView extends LinearLayout {
    public AnswerListener answerListener;
    public Integer questionIndex;
    public SurveyQuestion question;


    public SmileyRatingView(Context context, Integer index,
                       List<SurveyQuestion> allQuestions, AnswerListener answerListener,
                        Boolean hidePlotline) {
        super(context);
        this.answerListener = answerListener;
        this.questionIndex = index;
        // The page's question is looked up by position, so index must be a valid position in
        // allQuestions.
        this.question = allQuestions.get(index);
        // The layout is inflated into this view first, because every findViewById call below
        // searches the children it adds.
        inflate(getContext(), R.layout.plotline_rating_layout, this);
        final LinearLayout ratingLayout = (LinearLayout) findViewById(R.id.rating_layout);

        //styles and assets
        int backgroundColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.backgroundColor, R.color.plotline_background);
        ratingLayout.setBackground(JsonUtils.createTopRoundedDrawable(StyleHelper.backgroundRadius, backgroundColor));
        final ImageView closeImage = (ImageView) findViewById(R.id.close_button);
        // The close button passes true as the cancel flag and an empty selection, which the caller
        // can treat as a dismissal rather than an answer.
        closeImage.setOnClickListener(v -> answerListener.onAnswer(question.questionType, index, true, new ArrayList<>()));
        int descriptionColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.descriptionColor, R.color.plotline_description);
        closeImage.setImageDrawable(StyleHelper.tintDrawable(getContext(),
                R.drawable.plotline_ic_close, descriptionColor));
        if (question.disableDismiss) closeImage.setVisibility(GONE);

        ImageView questionImage = (ImageView) findViewById(R.id.question_image);

        if (question.imageUrl != null && !question.imageUrl.isEmpty()) {
            int w = (int) FlowViewUtils.dpToPx(question.imageWidth);
            // A non-positive width, for example when no image width is set, keeps the width the
            // layout already gives the image.
            if (w > 0) {
                ViewGroup.LayoutParams lp = questionImage.getLayoutParams();
                lp.width = w;
            }
            FlowViewUtils.loadImage(question.imageUrl, context, questionImage);
            questionImage.setVisibility(VISIBLE);
        } else {
            questionImage.setVisibility(GONE);
            // With no image URL, the question's own content is added to the content area by
            // ViewStyler and the image view stays hidden.
            ViewStyler.addQuestionView(context, (LinearLayout) findViewById(R.id.ll_content), (LottieAnimationView) findViewById(R.id.study_video_loader), question);
        }

        final TextView questionText = (TextView) findViewById(R.id.question_text);
        int titleColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.titleColor, R.color.plotline_title);
        ViewStyler.applyTextStyle(questionText, question.question, titleColor, "TEXT_TYPE_TITLE");
        questionText.setText(ViewStyler.getQuestionTitle(context, question));

        final TextView descriptionText = (TextView) findViewById(R.id.description_text);
        ViewStyler.applyTextStyle(descriptionText, question.description, descriptionColor, "TEXT_TYPE_DESCRIPTION");
        // description is compared directly, so it must be non-null; an empty description hides its
        // view instead of showing blank space.
        if (question.description.equals("")) {
            descriptionText.setVisibility(GONE);
        } else {
            descriptionText.setText(question.description);
        }

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);
        int progressValueColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.progressValueColor, R.color.plotline_progress_value);
        int progressBackgroundColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.progressBackgroundColor, R.color.plotline_progress_background);
        StyleHelper.setProgressColor(progressBar, progressValueColor);
        StyleHelper.setProgressBackgroundColor(progressBar, progressBackgroundColor);
        // The bar counts one step more than there are questions. For example, the first of 4
        // questions shows (100*1)/5 = 20, and the last shows (100*4)/5 = 80.
        progressBar.setProgress((100*(index+1))/(allQuestions.size()+1));

        final TextView plotline = (TextView) findViewById(R.id.plotline);
        plotline.setTextColor(descriptionColor);
        plotline.setTextSize(StyleHelper.poweredFontSize);
        if (hidePlotline) {
            plotline.setVisibility(GONE);
        }
        final LinearLayout ll = (LinearLayout)findViewById(R.id.ll_ratings);
        Drawable ratingsBackground = StyleHelper.createRoundedDrawable(context, R.drawable.plotline_optionbg, 5);
        ll.setBackground(ratingsBackground);

        //Hide the labels
        final LinearLayout ll_label = (LinearLayout)findViewById(R.id.ll_label);
        // The separate label row is hidden because each option already shows its own smiley text.
        ll_label.setVisibility(GONE);

        List<String> smiLabels=new ArrayList<>();

        // Each option's "smiley" string is read in option order; an option that fails to parse is
        // logged and adds no entry.
        for (int i=0; i<question.options.length(); i++){
            try {
                JSONObject option=question.options.getJSONObject(i);
                smiLabels.add(option.getString("smiley"));
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }

        //option styles
        int optionTextColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.optionTextColor, R.color.plotline_option_text);
        int optionStrokeColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.optionBorderColor, R.color.plotline_option_border);
        int optionBackgroundColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.optionBackgroundColor, R.color.plotline_option_background);
        int optionSelectedStrokeColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.optionStyle.borderColor, R.color.plotline_option_text);

        float scale = context.getResources().getDisplayMetrics().density;
        // 60 dp is converted to pixels and rounded to the nearest integer; at density 2.0 this is
        // 120.5, which gives 120 px.
        int dpHeight = (int) ((60 * scale) + 0.5f);
        for (int i=0; i<question.options.length(); i++){
            TextView textView = new TextView(context);
            // Every option has weight 1, so the options split the row's width equally.
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpHeight, 1.0f));
            textView.setText(smiLabels.get(i));
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,10, getResources().getDisplayMetrics()));
            textView.setTextColor(optionTextColor);

            // The first option gets the left-end drawable, the last gets the right-end drawable
            // and the rest get the middle one; a lone option counts as the first.
            if (i == 0) { //edge case
                Drawable background = StyleHelper.createBorderedDrawable(getContext(), R.drawable.plotline_ratingitemleftbg, optionStrokeColor, 1, optionBackgroundColor);
                textView.setBackground(background);
            }
            else if (i == question.options.length()-1) { //edge case
                Drawable background = StyleHelper.createBorderedDrawable(getContext(), R.drawable.plotline_ratingitemrightbg, optionStrokeColor, 1, optionBackgroundColor);
                textView.setBackground(background);
            }
            else {
                Drawable background = StyleHelper.createBorderedDrawable(getContext(), R.drawable.plotline_ratingitembg, optionStrokeColor, 1, optionBackgroundColor);
                textView.setBackground(background);
            }

            // A separate copy of the loop index is kept because the click lambda can only capture
            // an effectively final variable.
            int optionIndex = i;
            // The selected drawable follows the same first, last and middle rule as the normal
            // background, but uses the border color taken from the option style.
            textView.setOnClickListener(v -> {
                // The first tap answers the question, so no option takes another tap.
                for (int j = 0; j < ll.getChildCount(); j++) ll.getChildAt(j).setOnClickListener(null);
                //set selected background
                if (optionIndex == 0) { //edge case
                    Drawable background = StyleHelper.createBorderedDrawable(getContext(), R.drawable.plotline_ratingitemleftbgselected, optionSelectedStrokeColor, 1, optionBackgroundColor);
                    textView.setBackground(background);
                }
                else if (optionIndex == question.options.length()-1) { //edge case
                    Drawable background = StyleHelper.createBorderedDrawable(getContext(), R.drawable.plotline_ratingitemrightbgselected, optionSelectedStrokeColor, 1, optionBackgroundColor);
                    textView.setBackground(background);
                }
                else {
                    Drawable background = StyleHelper.createBorderedDrawable(getContext(), R.drawable.plotline_ratingitembgselected, optionSelectedStrokeColor, 1, optionBackgroundColor);
                    textView.setBackground(background);
                }
                //small delay, and then call callback
                //calls method for item click
                Handler handler = new Handler();
                // The 500 ms delay leaves the highlight visible before the answer is reported. The
                // selection holds the tapped option's position as a string, for example "2" for
                // the third smiley.
                handler.postDelayed(() -> {
                    ArrayList<String> selectedItemsList = new ArrayList<>();
                    selectedItemsList.add(String.valueOf(optionIndex));
                    answerListener.onAnswer(question.questionType, index, false, selectedItemsList);
                }, 500);
            });
            // Options are added in option order, so a child's position in the row equals its
            // option index.
            ll.addView(textView);

            //apply styles
            ViewStyler.applyQuestionStyles(ratingLayout, questionText, descriptionText, progressBar, null, closeImage, questionImage);
            ViewStyler.applyOptionStyle(ll, true); //applying option styles
            ViewStyler.hideEmptyTexts(question, questionText, descriptionText);
        }

    }
}
