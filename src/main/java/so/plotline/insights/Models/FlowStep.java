/*
 * Parses one step of a flow, such as a tooltip, modal, banner or widget, from JSON into public
 * fields, and records in valid whether parsing succeeded. Required keys are read with get calls;
 * optional ones sit behind has checks or opt defaults. The first required key that is missing or
 * has the wrong type throws, which leaves valid false and stops parsing, so later fields keep
 * their defaults. A Layout that reports itself invalid also stops parsing with valid false, so
 * callers must check valid before using a step.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.JsonUtils;

public class FlowStep {
    public static final String TRANSITION_FADE = "FADE";
    public static final String TRANSITION_SCALE = "SCALE";
    public static final String TRANSITION_NONE = "NONE";
    public static final String PLOTLINE_AUDIO_PREFIX  = "FCD9AHG11";

    public static final String TYPE_TOOLTIP = "TOOLTIP";
    public static final String TYPE_MODAL = "MODAL";
    public static final String TYPE_BADGE = "BADGE";
    public static final String TYPE_BOTTOMSHEET = "BOTTOMSHEET";
    public static final String TYPE_COACHMARK = "COACHMARK";
    public static final String TYPE_SPOTLIGHT = "SPOTLIGHT";
    public static final String TYPE_BANNER = "BANNER";
    public static final String TYPE_FULLPAGEMODAL = "FULLPAGEMODAL";
    public static final String TYPE_FULLPAGECONTENT = "FULLPAGECONTENT";
    public static final String TYPE_PIP_VIDEO = "PIPVIDEO";
    public static final String TYPE_FLOATER = "FLOATER";
    public static final String TYPE_WIDGET = "WIDGET";
    public static final String TYPE_ACTIVITY = "ACTIVITY";
    public static final int DISMISS_DISABLED = -1;
    /**
     * Groups five of the type constants into a fixed-size list; the modal, bottom sheet,
     * full-page, video, floater, widget and activity types are not in it.
     */
    public static final List<String> TYPES_ELEMENT = Arrays.asList(TYPE_TOOLTIP, TYPE_COACHMARK, TYPE_BADGE, TYPE_SPOTLIGHT, TYPE_BANNER);
    /**
     * False after the no-argument constructor and after any failed parse; the JSON constructor
     * sets it true only on reaching its last line.
     */
    public Boolean valid = false;
    public String stepId = "";

    public String stepType = "";




    public List<String> triggerEvents = new ArrayList<>();
    public String clientElementId = "";
    /**
     * Null unless the JSON holds a non-null "clientElementSelector" object.
     */
    public ClientElementSelector clientElementSelector;
    public boolean enablePagePopScroll = true;
    public String clientFragmentId = "";
    @Nullable
    public JSONArray marginFilter;
    public Integer delay = 0;
    public Integer dismissAfter = 0;
    public Boolean showBackdrop = false;
    public String backdropColor = "#000000";
    public Boolean shouldDisableHighlightedButton = false;
    public Boolean showCloseButton = false;
    public String closeColor = "#000000";
    public Integer closeSize = 0;
    /**
     * The default of 8 applies when "closeButtonPadding" is absent, while closeSize falls back to
     * 0.
     */
    public Integer closePadding = 8;
    public String position = "TOP";
    /**
     * Null when "userRewardId" is absent.
     */
    public String userRewardId = null;


    public String transitionIn = "";


    public String transitionOut = "";


    public Integer arrowWidth = 0;
    public Integer arrowHeight = 0;
    public Layout layout = new Layout();
    public Boolean showAnimation = false;
    public Boolean isSticky = false;
    public String label = "";
    public Integer spotlightRadius = 3;
    public Integer spotlightPadding = 0;
    public String audioUrl = "";
    public Boolean audioRepeat = false;
    public EmbeddedFlowStep hapticSettings = new EmbeddedFlowStep();
    public Boolean dismissible = true;
    /**
     * Same default as WidgetCampaign's ttl; it is replaced only when the JSON has a "ttl" key.
     */
    public Long ttl = 86400000L;
    public List<String> tags = new ArrayList<>();
    public Map<String, String> customData = new HashMap<>();

    public Boolean isClaimsPageStep = false;

    public ActionData dismissAction = new ActionData();


    public FlowStep() {}

    /**
     * Returns null for a null step instead of throwing.
     */
    public static String getStepId(FlowStep flowStep) {
        if (flowStep == null) return null;

        return flowStep.stepId;
    }


    public FlowStep(JSONObject stepObject) {
        try {
            stepId = stepObject.getString("stepId");//Id of the flow-step
            stepType = stepObject.getString("stepType"); // type of the flow step
            triggerEvents = JsonUtils.toStringList(stepObject.getJSONArray("triggerEvents"));//A list of events that trigger flow-step
            clientElementId = stepObject.getString("clientElementId");
            // The literal text "null" becomes an empty string, so callers only need to test for
            // empty.
            if (clientElementId.equals("null")) clientElementId = "";

            if(stepObject.has("clientFragmentId")){
                this.clientFragmentId = stepObject.getString("clientFragmentId");
            }

            this.userRewardId = stepObject.optString("userRewardId", null);
            // delay and dismissAfter are both required; if either is missing, the constructor
            // throws and marks the step invalid.
            this.delay = stepObject.getInt("delay"); //Time the flow step waits before showing up
            dismissAfter = stepObject.getInt("dismissAfter"); // Time the flow step waits before automatically dismissing
            showBackdrop = stepObject.getBoolean("showBackdrop");
            backdropColor = stepObject.getString("backdropColor");
            showCloseButton = stepObject.getBoolean("showCloseButton");
            closeColor = stepObject.getString("closeButtonColor");
            closeSize = stepObject.optInt("closeButtonSize", 0);
            if(stepObject.has("closeButtonPadding"))
                closePadding = stepObject.getInt("closeButtonPadding");
            this.position = stepObject.getString("position");
            this.transitionIn = stepObject.getString("transitionIn");
            this.transitionOut = stepObject.getString("transitionOut");
            this.arrowHeight = stepObject.getInt("arrowHeight");
            this.arrowWidth = stepObject.getInt("arrowWidth");
            showAnimation = stepObject.getBoolean("showAnimation");

            if (stepObject.has("shouldDisableHighlightedButton")) {
                shouldDisableHighlightedButton = stepObject.getBoolean("shouldDisableHighlightedButton");
            }

            if (stepObject.has("spotlightRadius")) {
                spotlightRadius = stepObject.getInt("spotlightRadius");
            }

            if (stepObject.has("spotlightPadding")) {
                spotlightPadding = stepObject.getInt("spotlightPadding");
            }

            // The layout is required. If it parses but is not valid, the step is rejected before
            // the optional fields below are read, so those keep their defaults.
            layout = new Layout(stepObject.getJSONObject("layout"));
            if (!layout.valid) {
                valid = false;
                return;
            }
            if (stepObject.has("marginFilter")) {
                marginFilter = stepObject.getJSONArray("marginFilter");
            }

            if (stepObject.has("audioUrl")) {
                audioUrl = stepObject.getString("audioUrl");
            }

            if (stepObject.has("audioRepeat")) {
                audioRepeat = stepObject.getBoolean("audioRepeat");
            }
            if (stepObject.has("ttl")) {
                ttl = stepObject.getLong("ttl");
            }

            this.isClaimsPageStep = stepObject.optBoolean("isClaimsPageStep", false);

            // Both checks are needed: has alone would accept a JSON null, which optJSONObject
            // reports as null, so hapticSettings keeps its empty default.
            if (stepObject.has("hapticSettings")
                    && stepObject.optJSONObject("hapticSettings") != null) {
                this.hapticSettings = new EmbeddedFlowStep(stepObject.getJSONObject("hapticSettings"));
            }

            if (stepObject.has("clientElementSelector")
                    && !stepObject.isNull("clientElementSelector")) {
                this.clientElementSelector = new ClientElementSelector(
                        stepObject.getJSONObject("clientElementSelector")
                );
            }

            this.isSticky = stepObject.optBoolean("isSticky", false);


            // A malformed dismissAction is swallowed here and the default ActionData is kept, so
            // it never makes the step invalid.
            if(stepObject.has("dismissAction")){
                try {
                    dismissAction = new ActionData(stepObject.getJSONObject("dismissAction"));
                }catch (JSONException ignored){}
            }


            this.enablePagePopScroll = stepObject.optBoolean("enablePagePopScroll", true);
            // Set last, so valid is true only after every required key and the layout were
            // accepted.
            valid = true;
        } catch (JSONException e) {
            valid = false;
            DebugHelper.logException(e);
        }
    }
}
