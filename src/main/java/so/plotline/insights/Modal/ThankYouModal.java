/*
 * Builds the thank-you screen shown after an answer and reports completion through the
 * AnswerListener after 1500 ms. It inflates a fixed layout, then colors the background, title,
 * check icon and footer text from StyleHelper values, with resource colors as fallbacks. The
 * delayed listener call is the screen's only output, and the view keeps no state once built.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import so.plotline.insights.Helpers.JsonUtils;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.Helpers.ViewStyler;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.R;

public class ThankYouModal extends LinearLayout {


    /**
     * hidePoweredBy is unboxed by the if below, so it must not be null. The constructor must run
     * on a thread with a Looper, because new Handler() binds to the current thread's Looper.
     */
    public ThankYouModal(Context context, final Integer questionIndex, String content, final AnswerListener answerListener, Boolean hidePoweredBy) {
        super(context);
        inflate(getContext(), R.layout.plotline_thank_you_layout, this);

        LinearLayout thankYouLayout = (LinearLayout) findViewById(R.id.thank_you_layout);
        int backgroundColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.backgroundColor, R.color.plotline_background);
        thankYouLayout.setBackground(JsonUtils.createTopRoundedDrawable(StyleHelper.backgroundRadius,backgroundColor));

        TextView thankYouScreenText = (TextView) findViewById(R.id.thank_you_screen_text);
        int titleTextColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.titleColor, R.color.plotline_title);
        thankYouScreenText.setTextColor(titleTextColor);
        ViewStyler.applyTextStyle(thankYouScreenText, content, titleTextColor, "TEXT_TYPE_TITLE");
        thankYouScreenText.setText(content);

        ImageView thankYouImgv = (ImageView) findViewById(R.id.thank_you_imgv);
        // The check icon is tinted with the title color, so the icon and the heading always match.
        Drawable checkIcon = StyleHelper.tintDrawable(getContext(), R.drawable.plotline_ic_check, titleTextColor);
        thankYouImgv.setImageDrawable(checkIcon);

        TextView poweredByText = (TextView) findViewById(R.id.plotline);
        poweredByText.setTextColor(StyleHelper.parseColorOrDefault(getContext(), StyleHelper.descriptionColor, R.color.plotline_description));
        poweredByText.setTextSize(StyleHelper.poweredFontSize);
        if (hidePoweredBy)
            poweredByText.setVisibility(GONE);

        ViewStyler.applyQuestionStyles(thankYouLayout, null, null, null, null, null, null);

        // The delayed callback always reports type "thankyou", the given questionIndex and true,
        // with null as the last argument.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                answerListener.onAnswer("thankyou", questionIndex,true,null);
            }
        }, 1500);
    }

}
