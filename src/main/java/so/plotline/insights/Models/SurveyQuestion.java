/*
 * Models one survey question and parses a JSON array into a list of them, skipping any element
 * that lacks a required key. Optional colours, image, content layout, rating values and colour
 * list are layered on after the required fields. A separate builder returns a fixed one-question
 * sample list.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.StyleHelper;

public class SurveyQuestion {
    public String questionId;
    public String questionType;
    public String question;
    public String description;
    /**
     * Answer options, kept as raw JSON.
     */
    public JSONArray options;
    /**
     * Filled from the onAction key and kept as raw JSON.
     */
    public JSONArray skipLogic;

    public String imageUrl;
    public int imageWidth;
    public String buttonText;
    public String textPlaceholder;

    public Integer scaleRangeStart;
    public Integer scaleRangeEnd;
    public String lowLabel;
    public String highLabel;
    public Boolean requestPermission;
    public Integer maxRecordingTime;
    public Boolean isMandatory = false;
    public Boolean disableDismiss = false;
    /**
     * The three colours below are hex strings whose defaults stay unless isColored is set and a
     * valid replacement is given.
     */
    public Boolean isColored = false;
    public String promoterColor = "#008000";
    public String passiveColor = "#FFA500";
    public String detractorColor = "#FF0000";

    /**
     * Defaults keep content and both lists non-null when the JSON omits them.
     */
    public Layout content = new Layout();
    public ArrayList<String> colors = new ArrayList<>();
    public ArrayList<String> ratingValues = new ArrayList<>();

    /**
     * Stores each argument as given; the JSON arrays are kept by reference.
     */
    public SurveyQuestion(String questionId, String questionType, String question, String description, JSONArray options, JSONArray skipLogic,
                          String buttonText, String textPlaceholder, Integer scaleRangeStart, Integer scaleRangeEnd, String lowLabel, String highLabel,
                          Boolean requestPermission, Integer maxRecordingTime) {
        this.questionId = questionId;
        this.questionType = questionType;
        this.question = question;
        this.description = description;
        this.options = options;
        this.skipLogic = skipLogic;
        this.buttonText = buttonText;
        this.textPlaceholder = textPlaceholder;
        this.scaleRangeStart = scaleRangeStart;
        this.scaleRangeEnd = scaleRangeEnd;
        this.lowLabel = lowLabel;
        this.highLabel = highLabel;
        this.requestPermission = requestPermission;
        this.maxRecordingTime = maxRecordingTime;
    }

    public static List<SurveyQuestion> parseQuestions(JSONArray jsonArray) {

        List<SurveyQuestion> questions = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject json = jsonArray.getJSONObject(i);

                // All fourteen keys are required and read with throwing getters; one missing or
                // mistyped key drops this question through the outer catch while later questions
                // still parse. questionText fills question and onAction fills skipLogic.
                SurveyQuestion sq = new SurveyQuestion(
                        json.getString("questionId"),
                        json.getString("questionType"),
                        json.getString("questionText"),
                        json.getString("description"),
                        json.getJSONArray("options"),
                        json.getJSONArray("onAction"),
                        json.getString("buttonText"),
                        json.getString("textPlaceholder"),
                        json.getInt("scaleRangeStart"),
                        json.getInt("scaleRangeEnd"),
                        json.getString("lowLabel"),
                        json.getString("highLabel"),
                        json.getBoolean("requestPermission"),
                        json.getInt("maxRecordingTime")
                );

                // Custom colours are read only when isColored is true, and each must pass the hex
                // check or its default stays.
                if(json.has("isColored") && json.getBoolean("isColored")) {
                    sq.isColored = true;
                    if(json.has("promoterColor")) {
                        String promoterColor = json.getString("promoterColor");
                        if(StyleHelper.isValidHexColor(promoterColor)) {
                            sq.promoterColor = promoterColor;
                        }
                    }
                    if(json.has("passiveColor")) {
                        String passive = json.getString("passiveColor");
                        if(StyleHelper.isValidHexColor(passive)) {
                            sq.passiveColor = passive;
                        }
                    }
                    if(json.has("detractorColor")) {
                        String detractorColor = json.getString("detractorColor");
                        if(StyleHelper.isValidHexColor(detractorColor)) {
                            sq.detractorColor = detractorColor;
                        }
                    }
                }

                // Image and content errors are caught here so the question is still kept; url is
                // assigned before width, so an image without a width keeps its url with imageWidth
                // 0.
                try {
                    // has plus isNull lets an explicit JSON null count as absent.
                    if (json.has("image") && !json.isNull("image")) {
                        JSONObject image = json.getJSONObject("image");
                        sq.imageUrl = image.getString("url");
                        sq.imageWidth = image.getInt("width");
                    }
                    if (json.has("content") && !json.isNull("content")) {
                        JSONObject layoutJson = json.getJSONObject("content");
                        Layout layout = new Layout(layoutJson);
                        sq.content = layout;
                    }
                } catch (JSONException e) {
                    DebugHelper.logException(e);
                }
                // Both flags default to false when absent.
                sq.isMandatory = json.optBoolean("isMandatory", false);
                sq.disableDismiss = json.optBoolean("disableDismiss", false);
                if(json.has("ratingValueArray")) {
                    JSONArray ratingValueArray = json.getJSONArray("ratingValueArray");
                    // add at index j appends in array order, since the list starts empty and j
                    // equals its size each time; a failure here drops the question, being outside
                    // the inner catch.
                    for(int j=0;j<ratingValueArray.length();j++) {
                        sq.ratingValues.add(j, ratingValueArray.getString(j));
                    }
                }
                if(json.has("colorArray")) {
                    JSONArray colorArray = json.getJSONArray("colorArray");
                    for(int j=0;j<colorArray.length();j++) {
                        sq.colors.add(j, colorArray.getString(j));
                    }
                }
                questions.add(sq);
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
        return questions;
    }

    /**
     * Builds one MCQ_SINGLE_CHOICE question with four options, empty skip logic, no labels and a
     * maxRecordingTime of 10; if building the options throws, the list comes back empty.
     */
    public static List<SurveyQuestion> createSampleQuestions() {
        List<SurveyQuestion> questions = new ArrayList<>();
        try {
            // Question
            JSONArray questionOneOptions = new JSONArray();

            // Question One Options
            JSONObject questionOneOptionOne = new JSONObject();
            questionOneOptionOne.put("optionId", "option1");
            questionOneOptionOne.put("optionText", "Product-Led User Research");
            questionOneOptions.put(questionOneOptionOne);

            JSONObject questionOneOptionTwo = new JSONObject();
            questionOneOptionTwo.put("optionId", "option2");
            questionOneOptionTwo.put("optionText", "Cold calling users");
            questionOneOptions.put(questionOneOptionTwo);

            JSONObject questionOneOptionThree = new JSONObject();
            questionOneOptionThree.put("optionId", "option3");
            questionOneOptionThree.put("optionText", "Email Surveys");
            questionOneOptions.put(questionOneOptionThree);

            JSONObject questionOneOptionFour = new JSONObject();
            questionOneOptionFour.put("optionId", "option4");
            questionOneOptionFour.put("optionText", "Something Else");
            questionOneOptions.put(questionOneOptionFour);

            JSONArray skipLogicArray = new JSONArray();

            SurveyQuestion questionOne = new SurveyQuestion(
                    "question123",
                    "MCQ_SINGLE_CHOICE",
                    "What is the fastest way to get user inputs?",
                    "This will help us improve your experience",
                    questionOneOptions,
                    skipLogicArray,
                    "",
                    "",
                    0,
                    0,
                    "",
                    "",
                    false,
                    10);

            questions.add(questionOne);

        } catch (Exception e) {
            DebugHelper.logException(e);
        }

        return questions;
    }
}
