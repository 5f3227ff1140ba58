/*
 * Shows one step of a flow and carries out what its buttons do. showFlowStep builds an action
 * listener for the step and records the step as current. It may then locate an on-screen anchor
 * element and check it before createFlowView wraps the dialog, sheet, activity or floating view
 * for the step type in a FlowView and hands it to a ViewReadyListener. displayStudy is the gated
 * entry point: it raises the global shown flag and schedules resource loading, and the action
 * listener lowers that flag again on dismissal. One lazily created controller instance holds the
 * current step, active view, pending task and loader, while static helpers run a test-user overlay
 * and look up an element inside a named fragment.
 */
package so.plotline.insights;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.BottomSheetViews.BottomSheetView;
import so.plotline.insights.FlowViews.FullPageDialog.FlowActivity;
import so.plotline.insights.FlowViews.FullPageDialog.FullPageDialogView;
import so.plotline.insights.FlowViews.ModalView.FlowDialog;
import so.plotline.insights.FlowViews.PipDialog;
import so.plotline.insights.FlowViews.PipFlowDialog;
import so.plotline.insights.FlowViews.FlowAudioPlayer;
import so.plotline.insights.FlowViews.FlowViewUtils;
import so.plotline.insights.FlowViews.HapticPlayer;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineScreenshotPositionsCompleteListener;
import so.plotline.insights.FlowViews.PlotlineViewPositionCompleteListener;
import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.ImageLoader;
import so.plotline.insights.Helpers.JsonUtils;
import so.plotline.insights.Helpers.MapBuilder;
import so.plotline.insights.Helpers.ReadyNotifier;
import so.plotline.insights.Helpers.ResourceLoader;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.EmbeddedFlowStep;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.ViewPosition;
import so.plotline.insights.Modal.LoaderDialog;
import so.plotline.insights.Modal.TestOverlay;
import so.plotline.insights.Network.InsightsApi;
import so.plotline.insights.Tasks.DelayedTask;
import so.plotline.insights.Tasks.ScreenshotTask;
import so.plotline.insights.Tasks.TaskRunner;

/**
 * Per-display state lives in the single instance returned by getInstance; the static methods read
 * and write its public fields from callbacks, so any code holding the instance sees the same
 * current step and view.
 */
public class FlowController {
    /**
     * Read by the action listener, which dismisses it when an action dismisses the step; while it
     * is null that dismissal is skipped and the rest of the action still runs.
     */
    public FlowView activeView = null;
    /**
     * Cancelled with interruption on every accepted action, so a delayed task does not run after
     * the user has acted on the step.
     */
    public DelayedTask pendingTask = null;
    /**
     * Set by showFlowStep before any anchor lookup; getCurrentStepId reads it so the action
     * listener can drop actions sent by a view whose step is no longer current.
     */
    public FlowStep currentFlowStep = null;
    /**
     * Reset to null by displayStudy each time a new step display starts.
     */
    public RectF lastAnchorRect = null;

    public float pivotX = 0;
    public float pivotY = 0;
    /**
     * Set by setLoader and dismissed and cleared by dismissLoader.
     */
    public LoaderDialog loader = null;

    /**
     * The audio player, haptic player and action listener are built once here and shared by every
     * view created for this step. One of three paths is chosen: an element step whose trigger
     * events include the current page goes to ViewPositionListener; a step with no element id and
     * no valid selector is built directly; any other step first has its anchor located and
     * checked. In the third path every outcome ends in exactly one onFlowViewReady call.
     */
    public static void showFlowStep(final Activity activity, final FlowStep flowStep, final StepListener studyFlowListener,  final ViewReadyListener plotlineViewListener){
        // Created before the listener so that the listener can stop these exact instances, and the
        // same instances are passed to onFlowViewReady.
        final FlowAudioPlayer plotlineAudioPlayer = new FlowAudioPlayer(activity,flowStep);
        final HapticPlayer plotlineHaptics = new HapticPlayer(activity,flowStep);
        // Every FlowView made for this step forwards handleAction here, so all effects, the
        // shown-flag release and the action event are handled in this one place.
        StudyFlowActionListener actionListener = new StudyFlowActionListener() {
            @Override
            public void onAction(String studyIdentifier, String actionText, String actionEffect, String actionTarget, String studyPlatform, Boolean dismissStudy, Boolean autoAction) {
                // A null dismissStudy counts as a dismissal and a null autoAction as a manual
                // action. For example, onAction(id, "Ok", "END", null, null, null, null) dismisses
                // the view, stops audio and haptics, and reports completion.
                Boolean willDismiss = dismissStudy != null? dismissStudy: true;
                Boolean dismissedAction = autoAction != null? autoAction: false;
                // Actions from a view of an earlier step, whose id differs from the current one,
                // return before anything is cancelled or sent. Claims-page steps skip this check.
                // getCurrentStepId returns an empty string instead of null, so the equals call has
                // a value to compare.
                if(!studyIdentifier.equals(getCurrentStepId()) && !flowStep.isClaimsPageStep){
                    return;
                }

                // Cancelling first keeps a scheduled task from acting on a step that is being
                // answered.
                if(getInstance().pendingTask != null){
                    getInstance().pendingTask.cancel(true);
                }

                // Only a dismissing action closes the view. An automatic action with dismissStudy
                // false leaves the view open but still stops audio and haptics below. A failing
                // dismiss is logged so the effect and event still run.
                if(getInstance().activeView != null && willDismiss) {
                    try {
                        getInstance().activeView.dismiss();
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                }

                // stop() is called only while audio plays, and either flag is enough to stop it.
                if(dismissedAction|| willDismiss){
                    if(plotlineAudioPlayer.playing){
                        plotlineAudioPlayer.stop();
                    }
                }

                if(dismissedAction|| willDismiss){
                    // Haptics are stopped on the same flags, without any playing check.
                    plotlineHaptics.stopVibration();
                }

                // Flow and journey ids are read from the flow store when the action happens, not
                // when the step was shown, and are only used for the event sent at the end.
                String flowId = Plotline.getInstance().getFlowStore().activeFlowId;
                String stepId = flowStep.stepId;
                String journeyId = Plotline.getInstance().getFlowStore().activeJourneyId;
                // Stays null unless the REWARD case fills it; the value is sent with the action
                // event.
                String rewardData = null;
                // The switch uses effectToRun, but the event further down is keyed on the original
                // actionEffect. A substituted dismiss action therefore runs its effect but sends
                // no event.
                String effectToRun = actionEffect;
                // An automatic dismissal without an effect runs the step's own dismiss action
                if(actionEffect == null && dismissedAction){
                    // These values overwrite the flags after the view was already dismissed and
                    // audio stopped using the original flags. The new values only change
                    // releasesShown and the effect that runs.
                    effectToRun = flowStep.dismissAction.type;
                    actionTarget = flowStep.dismissAction.value;
                    studyPlatform = flowStep.dismissAction.data;
                    willDismiss = flowStep.dismissAction.shouldDismiss != null? flowStep.dismissAction.shouldDismiss :true;
                    dismissedAction = flowStep.dismissAction.shouldComplete != null? flowStep.dismissAction.shouldComplete :false;
                }
                // A dismiss outside a claims page releases the shown flag (LAUNCH_CAMPAIGN and below)
                boolean releasesShown = (willDismiss||dismissedAction) && !flowStep.isClaimsPageStep;

                // A null effect on a manual action runs no effect at all; the flag release below
                // still applies.
                if(effectToRun != null){
                    // Switching on a null String would throw, which the check above rules out.
                    switch(effectToRun){
                        // Moves the flow to the step whose id is the target; an empty target or a
                        // missing listener makes this a no-op.
                        case "SKIP":
                            if (actionTarget != null && !actionTarget.equals("") && studyFlowListener != null) {
                                studyFlowListener.onStepAction(flowStep.stepId, actionTarget);
                            }
                            break;

                        // Reports this step as completed, by its own id.
                        case "END":
                            if(studyFlowListener != null){
                                studyFlowListener.onStepCompleted(flowStep.stepId);
                            }
                            break;

                        // Closes the full-page activity and returns at once, so the shown flag is
                        // not released here and no action event is sent.
                        case "DISMISS_REWARDS_PAGE_POP":
                            FlowActivity.dismissActivity();
                            return;

                        // No break: after reporting completion, control falls through into
                        // CALLBACK and the callback also runs.
                        case "CALLBACKANDEND":
                            if (studyFlowListener != null) {
                                studyFlowListener.onStepCompleted(flowStep.stepId);
                            }
                        case "CALLBACK":
                            // Runs only for a non-null target on the ANDROID platform; a null
                            // platform skips it.
                            if (actionTarget != null && "ANDROID".equals(studyPlatform)) {
                                try {
                                    // The target must be a JSON object; otherwise the constructor
                                    // throws and the action is only logged. For example,
                                    // {"screen":"cart","id":"7"} reaches the redirect listener as
                                    // the map screen→cart, id→7.
                                    JSONObject targetObject = new JSONObject(actionTarget);

                                    // Without a registered redirect listener the target is parsed
                                    // and nothing else happens.
                                    if (Plotline.getInstance().getPlotlineRedirectListener() != null) {
                                        HashMap<String, String> params = new HashMap<>();
                                        Iterator<String> keys = targetObject.keys();
                                        while(keys.hasNext()) {
                                            String key = keys.next();
                                            String value = targetObject.getString(key);
                                            params.put(key, value);
                                        }
                                        Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(params);
                                    }
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;

                        // Falls through into REDIRECT after reporting completion, in the same way
                        // as CALLBACKANDEND.
                        case "REDIRECTANDEND":
                            if (studyFlowListener != null) {
                                studyFlowListener.onStepCompleted(flowStep.stepId);
                            }
                        case "REDIRECT":
                            // The same rule applies as for CALLBACK: a non-null target on the
                            // ANDROID platform.
                            if (actionTarget != null && "ANDROID".equals(studyPlatform)) {
                                try {
                                    // A registered URL listener takes precedence. Otherwise the
                                    // target is opened as an ACTION_VIEW intent, and if no app can
                                    // handle it, the ActivityNotFoundException is caught and
                                    // logged.
                                    if (Plotline.getInstance().getPlotlineRedirectUrlListener() != null) {
                                        Plotline.getInstance().getPlotlineRedirectUrlListener().onPlotlineRedirectUrl(actionTarget);
                                    } else {
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse(actionTarget));
                                        activity.startActivity(i);
                                    }
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;

                        case "REDIRECT_TO_SETTINGS":
                            // The braceless if covers the whole try block; the target's value is
                            // only checked for null and never read.
                            if( actionTarget != null)
                            try {
                                PlotlinePush.redirectToSettings(activity);
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                            break;

                        case "COPY_TEXT":
                            if (actionTarget != null) {
                                try {
                                    // Expects the keys copyText and copyToast. If copyText is
                                    // missing, nothing is copied. If only copyToast is missing,
                                    // the clip is already set when the exception skips the toast.
                                    JSONObject copyTextObject = new JSONObject(actionTarget);
                                    ClipboardManager plotlineClipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("Plotline", copyTextObject.getString("copyText"));
                                    plotlineClipboard.setPrimaryClip(clip);
                                    Toast toast = Toast.makeText(activity, copyTextObject.getString("copyToast"), Toast.LENGTH_LONG);
                                    toast.show();
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }

                            }
                            break;

                        case "IDENTIFY_USER":
                            if (actionTarget != null) {
                                try {
                                    JSONObject customFields = new JSONObject(actionTarget);
                                    // The whole target object is passed on as the user's custom
                                    // fields.
                                    Plotline.identify(customFields);
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;

                        case "TRACK_EVENT":
                            if (actionTarget != null) {
                                try {
                                    JSONObject tempTrackEventParams = new JSONObject(actionTarget);
                                    // eventName is required and properties is optional, defaulting
                                    // to an empty object. For example, {"eventName":"tapped"}
                                    // tracks "tapped" with {}.
                                    String trackEventName = tempTrackEventParams.getString("eventName");
                                    JSONObject trackEventAttributes = new JSONObject();
                                    if (tempTrackEventParams.has("properties")) {
                                        trackEventAttributes = tempTrackEventParams.getJSONObject("properties");
                                    }
                                    Plotline.track(trackEventName, trackEventAttributes);
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;

                        case "REQUEST_PUSH_PERMISSION":
                            if (actionTarget != null) {
                                try {
                                    // As with settings, the target only has to be non-null; its
                                    // content is not read.
                                    PlotlinePush.requestPushPermission(activity);
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;

                        case "LAUNCH_CAMPAIGN":
                            if (actionTarget != null) {
                                try {
                                    JSONObject launchParams = new JSONObject(actionTarget);
                                    // flowId is required and userRewardId is optional; when
                                    // present, userRewardId travels in the event properties. An
                                    // empty flowId, or a flow not in the store, launches nothing.
                                    String campaignIdToTrigger = launchParams.getString("flowId");
                                    String userRewardIdToTrigger = null;
                                    if(launchParams.has("userRewardId")){
                                        userRewardIdToTrigger = launchParams.getString("userRewardId");
                                    }
                                    if(!campaignIdToTrigger.isEmpty()){
                                        Flow flowToLaunch = Plotline.getInstance().getFlowStore().getFlow(campaignIdToTrigger);
                                        JSONObject eventProperties = new JSONObject();
                                        if(userRewardIdToTrigger != null){
                                            eventProperties.put("userRewardId", userRewardIdToTrigger);
                                        }
                                       if(flowToLaunch != null){
                                            // The flag is released before the request, so the named flow can show
                                            if(releasesShown) {
                                                Plotline.getInstance().setStudyShown(false);
                                            }
                                            // The flow is shown on the currently resumed activity,
                                            // not the activity of this step, so the launch follows
                                            // whatever screen is in front.
                                            Track.showCampaigns(Arrays.asList(new Campaign[]{flowToLaunch}),  null, null, eventProperties, Plotline.getInstance().getResumedActivity(),true );
                                        }
                                    }
                                } catch (Exception e){
                                    DebugHelper.logException(e);
                                }
                            }
                            break;

                        case "HAPTIC":
                            try {
                                // This case has no null check: a null or malformed target ends in
                                // the catch and is only logged. The target is parsed as an
                                // embedded step so HapticPlayer can read its settings from it.
                                JSONObject experienceJson = new JSONObject(actionTarget);
                                EmbeddedFlowStep tempStep = new EmbeddedFlowStep(experienceJson);
                                HapticPlayer hapticObject = new HapticPlayer(activity,tempStep);
                                hapticObject.playWaveform();
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                            // Returns straight after playing, so the view dismissal above still
                            // happened but the shown flag is not released here and no event is
                            // sent.
                            return;

                        case "REWARD":
                            // The same rule applies again: a non-null target on the ANDROID
                            // platform.
                            if (actionTarget != null && "ANDROID".equals(studyPlatform)) {
                                // rewardData is set before parsing, so a malformed target is still
                                // sent raw as reward data. The label then becomes the target's
                                // rewardId, or an empty string when that key is absent, and the
                                // label is sent with the event.
                                rewardData = actionTarget;
                                ImageLoader.getInstance().load(flowStep.userRewardId);
                                try {
                                    JSONObject targetObject = new JSONObject(actionTarget);
                                    flowStep.label = targetObject.optString("rewardId");
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;

                        default:
                            break;
                    }
                }

                // Runs after the effects so the next displayStudy call is no longer rejected by
                // the shown flag. For LAUNCH_CAMPAIGN this sets the already cleared flag a second
                // time.
                if(releasesShown) {
                    Plotline.getInstance().setStudyShown(false);
                }

                String eventType = "click";
                // Only actions with an original effect are reported. endStudy is true just for
                // END, REDIRECTANDEND and CALLBACKANDEND; for example, SKIP sends false. When this
                // branch runs, actionTarget is still the caller's value, because substitution
                // happens only when actionEffect is null.
                if(actionEffect != null ) {
                    Boolean endStudy = false;
                    if (actionEffect.equals("END") || actionEffect.equals("REDIRECTANDEND") || actionEffect.equals("CALLBACKANDEND")) {
                        endStudy = true;
                    }

                    InsightsApi.sendFlowAction(flowId, stepId, journeyId, eventType, actionText, endStudy, rewardData, flowStep.userRewardId, flowStep.label, actionEffect, actionTarget, null);
                }
            }
        };

        // Set before any lookup so that actions from this step's view pass the current-step check
        // in the listener.
        FlowController.getInstance().currentFlowStep = flowStep;



        // The null check on triggerEvents comes before contains, so steps without trigger events
        // fall through to the later branches.
        if(FlowStep.TYPES_ELEMENT.contains(flowStep.stepType) && flowStep.triggerEvents != null && flowStep.triggerEvents.contains(Plotline.getInstance().getCurrentPage())) {
            PlotlineInternal.getInstance().getPositionCallback().getViewPosition(activity, flowStep.clientFragmentId, flowStep.clientElementId, flowStep.clientElementSelector, new ViewPositionListener(flowStep, plotlineViewListener, plotlineAudioPlayer, plotlineHaptics, activity, studyFlowListener, actionListener));

        }else if (flowStep.clientElementId.isEmpty() && !ClientElementSelector.isValid(flowStep.clientElementSelector)) {
                // No anchor is needed, so the view is built immediately on the calling thread.
                createFlowView(flowStep, activity, actionListener, plotlineViewListener, plotlineAudioPlayer, plotlineHaptics);
        } else {
            // Locates the element by fragment id, element id and selector; the listener below
            // checks the result before any view is built.
            PlotlineInternal.getInstance().getPositionCallback().getViewPosition(activity, flowStep.clientFragmentId, flowStep.clientElementId, flowStep.clientElementSelector, new PlotlineViewPositionCompleteListener() {
                @Override
                public void onViewReady(ViewPosition watchPosition) {
                    // Read only to label the debug events sent on failure.
                    String flowId = Plotline.getInstance().getFlowStore().activeFlowId;

                    // Every failure path still calls onFlowViewReady with null, so the caller always
                    // receives exactly one answer.
                    if (watchPosition == null) {
                        // The element was not found: the step is not completed, only answered with
                        // null.
                        plotlineViewListener.onFlowViewReady(null, plotlineAudioPlayer, plotlineHaptics);
                        DebugHelper.sendDebugEvent(DebugCode.PL_E_ELEMENT_NOT_VISIBLE, MapBuilder.createMapFromPairs("stepId", FlowStep.getStepId(flowStep), "flowId", flowId));
                        return;
                    }

                    // Both rects come from the same call with the layout offsets, so they are
                    // equal unless getAnchorRect returns differing values.
                    RectF firstAnchorRect = watchPosition.getAnchorRect(flowStep.layout.offsetX, flowStep.layout.offsetY);
                    RectF secondAnchorRect = watchPosition.getAnchorRect(flowStep.layout.offsetX, flowStep.layout.offsetY);
                    // An element pushed off screen by the margin filter completes the step before
                    // answering null, unlike the not-found case above, so the flow can move on.
                    if (!FlowViewUtils.isWithinScreen(activity, firstAnchorRect, flowStep.marginFilter)) {
                        if (studyFlowListener != null) {
                            studyFlowListener.onStepCompleted(flowStep.stepId);
                        }
                        plotlineViewListener.onFlowViewReady(null, plotlineAudioPlayer, plotlineHaptics);
                        DebugHelper.sendDebugEvent(DebugCode.PL_E_ELEMENT_HIDDEN_BY_MARGIN_FILTER, MapBuilder.createMapFromPairs("stepId", FlowStep.getStepId(flowStep), "flowId", flowId));
                        return;
                    }

                    if (secondAnchorRect != null && firstAnchorRect != null) {
                        createFlowView(flowStep, activity, actionListener, plotlineViewListener, plotlineAudioPlayer, plotlineHaptics);
                    } else {
                        plotlineViewListener.onFlowViewReady(null, plotlineAudioPlayer, plotlineHaptics);
                        DebugHelper.sendDebugEvent(DebugCode.PL_E_NULL_ANCHOR_RECTS, MapBuilder.createMapFromPairs("stepId", FlowStep.getStepId(flowStep), "flowId", flowId));
                    }
                }
            });
        }
    }

    /**
     * Builds the view for the step type and hands it to plotlineViewListener. A null factory
     * result yields onFlowViewReady(null, null, null), so the audio and haptic players are not passed
     * on. Unknown types produce no callback at all.
     */
    public static void createFlowView(final FlowStep flowStep,
                               final Activity activity,
                               final StudyFlowActionListener studyFlowActionListener,
                               final ViewReadyListener plotlineViewListener,
                               final FlowAudioPlayer plotlineAudioPlayer,
                               final HapticPlayer plotlineHaptics) {
        // Used only to label the debug events for a null factory result.
        final String flowId = Plotline.getInstance().getFlowStore().activeFlowId;

        switch (flowStep.stepType) {
            case "MODAL":
                // The factory may return null; in that case the caller gets null for the view and
                // both players, and a debug event is sent.
                final FlowDialog flowDialog = FlowDialog.create(activity, flowStep, studyFlowActionListener);

                if(flowDialog == null) {
                    plotlineViewListener.onFlowViewReady(null, null, null);

                    DebugHelper.sendDebugEvent(DebugCode.PL_E_VIEW_FACTORY_RETURNED_NULL, MapBuilder.createMapFromPairs("stepId", FlowStep.getStepId(flowStep), "flowId", flowId));

                    break;
                }

                // The wrapper is handed over before anything is shown; the receiver decides when
                // to call show(). Show and dismiss failures are logged instead of thrown.
                plotlineViewListener.onFlowViewReady(new FlowView() {
                    @Override
                    public void show() {
                        try {
                            flowDialog.show();
                        }catch (Exception e){
                            DebugHelper.logException(e);
                        }
                    }

                    @Override
                    public void dismiss() {
                        try {
                            flowDialog.dismiss();
                        }catch (Exception e){
                            DebugHelper.logException(e);
                        }
                    }

                    @Override
                    public boolean isShowing() {
                        return (flowDialog != null && flowDialog.isShowing());
                    }

                    @Override
                    public void handleAction(String studyIdentifier, String actionText, String actionEffect, String actionTarget, String studyPlatform, Boolean dismissStudy, Boolean autoAction) {
                        if (studyFlowActionListener != null) {
                            studyFlowActionListener.onAction(studyIdentifier, actionText, actionEffect, actionTarget, studyPlatform, dismissStudy, autoAction);
                        }
                    }
                }, plotlineAudioPlayer, plotlineHaptics);

                break;

            case "FULLPAGEMODAL":
            case "FULLPAGECONTENT":
                // Both full-page step types share this view. Unlike dismiss, the wrapper's show()
                // has no try, so a failure there reaches the caller.
                final FullPageDialogView pageView = FullPageDialogView.show(activity, flowStep, studyFlowActionListener);

                if (pageView == null) {
                    plotlineViewListener.onFlowViewReady(null, null, null);

                    DebugHelper.sendDebugEvent(DebugCode.PL_E_VIEW_FACTORY_RETURNED_NULL, MapBuilder.createMapFromPairs("stepId", FlowStep.getStepId(flowStep), "flowId", flowId));

                    break;
                }

                plotlineViewListener.onFlowViewReady(new FlowView() {
                    @Override
                    public void show() {
                        pageView.show();
                    }

                    @Override
                    public void dismiss() {
                        try {
                            pageView.dismiss();
                        }catch (Exception e){
                            DebugHelper.logException(e);
                        }
                    }

                    @Override
                    public boolean isShowing() {
                        return (pageView != null && pageView.isShowing());
                    }

                    @Override
                    public void handleAction(String studyIdentifier, String actionText, String actionEffect, String actionTarget, String studyPlatform, Boolean dismissStudy, Boolean autoAction) {
                        if (studyFlowActionListener != null) {
                            studyFlowActionListener.onAction(studyIdentifier, actionText, actionEffect, actionTarget, studyPlatform, dismissStudy, autoAction);
                        }
                    }
                }, plotlineAudioPlayer, plotlineHaptics);
                break;

            case "FLOATER":
                // Floating view: isShowing() asks the dialog directly, since a null dialog has
                // already returned above.
                final PipDialog pipDialog = PipDialog.create(activity, flowStep, studyFlowActionListener);

                if(pipDialog == null) {
                    plotlineViewListener.onFlowViewReady(null, null, null);

                    DebugHelper.sendDebugEvent(DebugCode.PL_E_VIEW_FACTORY_RETURNED_NULL, MapBuilder.createMapFromPairs("stepId", FlowStep.getStepId(flowStep), "flowId", flowId));

                    break;
                }

                plotlineViewListener.onFlowViewReady(new FlowView() {
                    @Override
                    public void show() {
                        pipDialog.show();
                    }

                    @Override
                    public void dismiss() {
                        try {
                            pipDialog.dismiss();
                        }catch (Exception e){
                            DebugHelper.logException(e);
                        }
                    }

                    @Override
                    public boolean isShowing() {
                        return pipDialog.isShowing();
                    }

                    @Override
                    public void handleAction(String studyIdentifier, String actionText, String actionEffect, String actionTarget, String studyPlatform, Boolean dismissStudy, Boolean autoAction) {
                        if (studyFlowActionListener != null) {
                            studyFlowActionListener.onAction(studyIdentifier, actionText, actionEffect, actionTarget, studyPlatform, dismissStudy, autoAction);
                        }
                    }
                }, plotlineAudioPlayer, plotlineHaptics);

                break;

            case "PIPVIDEO":
                // The factory takes the listener before the step, unlike the other factories in
                // this switch.
                final PipFlowDialog pipFlowDialog = PipFlowDialog.create(activity, studyFlowActionListener, flowStep);

                if(pipFlowDialog == null) {
                    plotlineViewListener.onFlowViewReady(null, null, null);
                    DebugHelper.sendDebugEvent(DebugCode.PL_E_VIEW_FACTORY_RETURNED_NULL, MapBuilder.createMapFromPairs("stepId", FlowStep.getStepId(flowStep), "flowId", flowId));

                    break;
                }

                plotlineViewListener.onFlowViewReady(new FlowView() {
                    @Override
                    public void show() {
                        pipFlowDialog.show();
                    }

                    @Override
                    public void dismiss() {
                        try {
                            pipFlowDialog.dismiss();
                        }catch (Exception e){
                            DebugHelper.logException(e);
                        }
                    }

                    @Override
                    public boolean isShowing() {
                        return pipFlowDialog != null && pipFlowDialog.isShowing();
                    }

                    @Override
                    public void handleAction(String studyIdentifier, String actionText, String actionEffect, String actionTarget, String studyPlatform, Boolean dismissStudy, Boolean autoAction) {
                        if (studyFlowActionListener != null) {
                            studyFlowActionListener.onAction(studyIdentifier, actionText, actionEffect, actionTarget, studyPlatform, dismissStudy, autoAction);
                        }
                    }
                }, plotlineAudioPlayer, plotlineHaptics);

                break;

            case "ACTIVITY":
                // This branch has no factory, so it never answers null. The step and listener are
                // stored statically on FlowActivity before the intent exists, for the activity to
                // pick up when it starts.
                final Intent myintent = new Intent(activity, FlowActivity.class);
                FlowActivity.setFlowStepAndActionListener(flowStep, studyFlowActionListener);
                plotlineViewListener.onFlowViewReady(new FlowView() {
                    @Override
                    public void show() {
                        activity.startActivity(myintent);
                        // The shown flag is cleared as soon as the activity is started, so another
                        // step can be displayed while this one is still on screen.
                        Plotline.getInstance().setStudyShown(false);
                    }

                    @Override
                    public void dismiss() {
                        // Dismissal and isShowing go through static FlowActivity methods rather
                        // than through an instance held here.
                        FlowActivity.dismissActivity();
                    }

                    @Override
                    public boolean isShowing() {
                        return FlowActivity.isShowing();
                    }

                    @Override
                    public void handleAction(String studyIdentifier, String actionText, String actionEffect, String actionTarget, String studyPlatform, Boolean dismissStudy, Boolean autoAction) {
                        if(studyFlowActionListener != null) {
                            studyFlowActionListener.onAction(studyIdentifier, actionText, actionEffect, actionTarget, studyPlatform, dismissStudy, autoAction);
                        }
                    }
                }, plotlineAudioPlayer, plotlineHaptics);

                break;

            case "BOTTOMSHEET":
                // Bottom sheet: same null handling and delegation as the other factory-built
                // views.
                final BottomSheetView bottomSheetOb = BottomSheetView.create(activity, flowStep, studyFlowActionListener);

                if(bottomSheetOb == null) {
                    plotlineViewListener.onFlowViewReady(null, null, null);
                    DebugHelper.sendDebugEvent(DebugCode.PL_E_VIEW_FACTORY_RETURNED_NULL, MapBuilder.createMapFromPairs("stepId", FlowStep.getStepId(flowStep), "flowId", flowId));

                    break;
                }

                plotlineViewListener.onFlowViewReady(new FlowView() {
                    @Override
                    public void show() {
                        bottomSheetOb.show();
                    }

                    @Override
                    public void dismiss() {
                        try {
                            bottomSheetOb.dismiss();
                        }catch (Exception e){
                            DebugHelper.logException(e);
                        }
                    }

                    @Override
                    public boolean isShowing() {
                        return bottomSheetOb != null && bottomSheetOb.isShowing();
                    }

                    @Override
                    public void handleAction(String studyIdentifier, String actionText, String actionEffect, String actionTarget, String studyPlatform, Boolean dismissStudy, Boolean autoAction) {
                        if (studyFlowActionListener != null) {
                            studyFlowActionListener.onAction(studyIdentifier, actionText, actionEffect, actionTarget, studyPlatform, dismissStudy, autoAction);
                        }
                    }
                }, plotlineAudioPlayer, plotlineHaptics);

                break;

            default:
                break;
        }
    }

    /**
     * Replaces the field without dismissing a loader that is already set.
     */
    public void setLoader(LoaderDialog plotlineLoader){
        loader = plotlineLoader;
    }

    /**
     * Dismisses whatever loader is set. If dismiss throws, the field is not cleared, so a later
     * call tries the same loader again; with no loader the call just stores null.
     */
    public void dismissLoader(){
        try {
            // Reading the field once means the null check and the dismiss act on the same object.
            LoaderDialog tempLoader = loader;
            if (tempLoader != null) {
                tempLoader.dismiss();
            }
            loader = null;
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static void displayStudy(final Activity activity, final FlowStep flowStep, final StepListener studyFlowListener) {
        // Only one step may be shown at a time; a second call while the flag is raised is dropped
        // with a debug event.
        if (Plotline.getInstance().getStudyShown()) {
            DebugHelper.sendDebugEvent(DebugCode.PL_E_ACTIVE_CAMPAIGN_SHOWING, null);

            return;
        }

        // Raised before the delayed task is scheduled, so calls arriving during the delay are
        // already rejected.
        Plotline.getInstance().setStudyShown(true);

        FlowController.getInstance().lastAnchorRect = null;

        // After flowStep.delay the step's resources are loaded, and StepResourceCallback takes
        // over with the same activity, step and listener.
        DelayedTask task = new DelayedTask(() -> ResourceLoader.loadFlowSteps(activity, flowStep, new StepResourceCallback(activity, flowStep, studyFlowListener)), flowStep.delay);

        TaskRunner.execute(task);
    }

    /**
     * Receives step ids from the action listener: onStepCompleted for END-type effects and
     * margin-filtered anchors, and onStepAction with the current id and the target step id for
     * SKIP.
     */
    public interface StepListener {
        void onStepDone(String id);
        void onStepCompleted(String id);
        void onStepAction(String id, String skipId);
    }

    public interface PageCallback {
        void onPageChanged(String pageName);
    }

    /**
     * dismissStudy and the last flag may be null; the listener in showFlowStep treats null as true
     * and false respectively.
     */
    public interface ActionListener {
        void onAction(String studyIdentifier, String actionName, String actionEffect, String actionTarget, String studyPlatform, Boolean dismissStudy, Boolean autoDismiss);
    }

    public interface StudyFlowActionListener extends ActionListener {
    }

    /**
     * One uniform handle over the different step views; handleAction in each wrapper forwards to
     * the step's action listener.
     */
    public interface FlowView{
        void show();

        void dismiss();

        boolean isShowing();

        void handleAction(String studyIdentifier, String actionName, String actionEffect, String actionTarget, String studyPlatform, Boolean dismissStudy, Boolean autoAction);
    }

    /**
     * flowView is null when no view could be built. When a view factory returned null, both
     * players are null too.
     */
    public interface ViewReadyListener {

        void onFlowViewReady(FlowView flowView, FlowAudioPlayer plotlineAudioPlayer, HapticPlayer plotlineHaptics);
    }

    /**
     * Created on first call; later calls return the same object until the public instance field is
     * replaced.
     */
    static public FlowController getInstance() {
        if(instance == null) {
            instance = new FlowController();
        }

        return instance;
    }

    public static FlowController instance;

    /**
     * Returns an empty string when no step is current or its id is null, so callers can compare
     * without a null check.
     */
    public static String getCurrentStepId(){
        FlowStep flow = FlowController.getInstance().currentFlowStep;
        if(flow != null && flow.stepId != null){
            return flow.stepId;
        }
        return "";
    }

    /**
     * Null gives "", "a:Home" gives "Home", and "Home" stays "Home". Only one leading prefix is
     * removed, so "a:a:X" gives "a:X".
     */
    public static String stripPrefix(String name) {
        if (name == null) return "";
        if (name.startsWith("a:")) {
            name = name.substring(2);
        }
        return name;
    }

    /**
     * The capture-user map is read as identity to boolean. For example, {"u1":true} enables u1,
     * while {"u1":false} or an absent key does nothing. A non-boolean value fails the cast and is
     * only logged. Nothing here turns test mode off again.
     */
    public static void enableTestUserIfListed(String userIdentity){
        try{
            JSONObject testUsers = Plotline.getInstance().getPageCaptureUsers();
            if(testUsers != null && testUsers.has(userIdentity)){
                boolean isValid = (boolean) testUsers.get(userIdentity);
                if(isValid){
                    Plotline.getInstance().setIsTestUser(true);
                    attachTestListeners(Plotline.getInstance().getResumedActivity());
                }
            }
        } catch (Exception e){
            DebugHelper.logException(e);
        }
    }

    /********************************************************* Test Overlay Methods /***********************************************************/

    public static void attachTestListeners(Activity activity){
        // The overlay is shown directly only on the first attach, while focusListener is still
        // null. Each call also registers a new focus listener on the activity's content view, and
        // the static field keeps only the newest one.
        if(Plotline.getInstance().getIsTestUser()){
            ReadyNotifier.getInstance().notifyReady();
            if(focusListener == null) {
                showTestOverlay(activity);
            }
            // addOnWindowFocusChangeListener exists only from API 18, so older devices get the
            // overlay once with no focus-based re-show.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                focusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
                    @Override
                    public void onWindowFocusChanged(boolean hasFocus) {
                        // Runs on both gaining and losing focus, re-showing the overlay each time
                        // while the user is still a test user.
                        if(Plotline.getInstance().getIsTestUser()){
                            resumeTestOverlay(activity);
                        }
                    }
                };

                View contentView = activity.findViewById(android.R.id.content);
                contentView.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
            }
        }
    }

    /**
     * Non-null after the first attach on API 18 or later, which is what attachTestListeners tests
     * to skip the immediate show.
     */
    public static ViewTreeObserver.OnWindowFocusChangeListener focusListener;
    /**
     * Shows the overlay if it is hidden and restores the collapsed or expanded state. Each call
     * rebinds the screenshot button and the page-name listener, so the latest activity is the one
     * they use. Any failure is logged.
     */
    public static void showTestOverlay(Activity activity){
        try {
            boolean isCollapsed = TestOverlay.isCollapsed();
            TestOverlay testOverlay = TestOverlay.getInstance(activity);
            if (!testOverlay.isShowing()) {
                testOverlay.show();
            }
            if(isCollapsed) {
                testOverlay.showCollapsed();
            } else{
                testOverlay.showExpanded();
            }
            // The overlay is dismissed before the capture is scheduled. After the short delay a
            // screenshot and all element positions are collected, and ScreenshotTask receives
            // testOverlay::show to bring the overlay back.
            testOverlay.screenshotButton.setOnClickListener(viewA -> {
                if(testOverlay.isShowing()) {
                    testOverlay.dismiss();
                }
                TaskRunner.execute(new DelayedTask(() -> {
                    PlotlineInternal.getInstance().getScreenshotCallback().onScreenshot(activity, screenshotBitmap ->
                        PlotlineInternal.getInstance().getPositionCallback().getAllElements(activity, new PlotlineScreenshotPositionsCompleteListener() {
                            @Override
                            public void onPositionsReady(JSONArray array) {
                                new ScreenshotTask(activity, testOverlay::show, screenshotBitmap, array).execute();
                            }
                        })
                    );
                }, 1));
            });

            // Shows the current page without its prefix. The page listener keeps the label
            // current, and it is replaced on every call.
            TextView screenName  = testOverlay.findViewById(R.id.plotlinefloatingbutton_screen_name);
            screenName.setText(stripPrefix(Plotline.getInstance().getCurrentPage()));
            Plotline.getInstance().setCurrentPageListener(s -> {
                screenName.setText(stripPrefix(s));
            });

        }catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static void resumeTestOverlay(Activity activity){
        showTestOverlay(activity);
    }

    /**
     * Returns the view for an element id inside the named fragment, or null. An empty fragment id,
     * or a framework other than NATIVE, searches the whole content view instead. The result is
     * null again when overlap detection is on and other visible fragments cover the element,
     * except for elements found in a dialog fragment. A null activity returns null before any
     * search.
     */
    public static View findElementInActivity(Activity activity, String fragmentId, String stepId, ClientElementSelector clientElementSelector) {
        DebugHelper.log("Finding Element Id: " + stepId + "with FragmentId: " + fragmentId + "in function getElementInActivity");
        if (activity == null) {
            return null;
        }

        View element = null;
        Boolean dialogFragmentUsed = false;
        if(fragmentId.equals("") || !Plotline.getInstance().getFramework().equals("NATIVE")){
            DialogFragment df = PlotlineInternal.findActiveDialogFragment();
            // With fragment exclusion enabled, a dialog fragment showing and no valid selector, no
            // search happens, so nothing beneath an open dialog is returned.
            if(Plotline.getInstance().getShouldDisableFragmentExclusion() || !JsonUtils.isFragmentShowing(df) || ClientElementSelector.isValid(clientElementSelector)) {
                element = JsonUtils.findElementView(activity, activity.findViewById(android.R.id.content), stepId, clientElementSelector);
            }
        }else{
            try{
                // Fragments are searched in the order JsonUtils returns them; the first visible
                // match containing the element wins.
                List<Fragment> fragments = JsonUtils.getCurrentFragmentsDeep();
                for(Fragment fragment : fragments){
                    // A navigation host is swapped for its primary child unless the step names the
                    // host itself, so ids of the destination fragment can match.
                    if (fragment instanceof NavHostFragment && !fragmentId.equals("NavHostFragment")) {
                        fragment = ((NavHostFragment) fragment).getChildFragmentManager().getPrimaryNavigationFragment();
                    }
                    if(fragment == null){
                        continue;
                    }
                    // Matching is by simple class name, so every visible fragment of that class is
                    // tried until one contains the element.
                    if(fragment.getClass().getSimpleName().equals(fragmentId)){
                        if(!fragment.isVisible()){
                            continue;
                        }
                        if(fragment.getView() != null) {
                            element = JsonUtils.findElementView(activity, fragment.getView(), stepId, clientElementSelector);
                            if(element != null) {
                                DebugHelper.log("Found element in fragment: " + fragmentId);
                                break;
                            }
                        }
                    }
                }
                // The active dialog fragment is tried last, and only when it has the requested
                // class name.
                if(element == null){
                    DialogFragment df = PlotlineInternal.findActiveDialogFragment();
                    if(df != null  && df.getClass().getSimpleName().equals(fragmentId)){
                        element = JsonUtils.findElementView(activity, df.getView(), stepId, clientElementSelector);
                        // Marks a dialog hit so that the overlap check below, which would compare
                        // against fragments under the dialog, is skipped.
                        dialogFragmentUsed = true;
                    }
                }
            } catch (Exception e) {
                // A failure during the fragment walk is logged, and whatever element was found so
                // far still goes through the overlap check.
                DebugHelper.logException(e);
            }

        }

        if(element != null && !dialogFragmentUsed && Plotline.getInstance().getShouldDetectOverlappingFragments()){
            // When another visible fragment overlaps the element, null is returned so that no step
            // is anchored to a covered view.
            if(JsonUtils.isFragmentOverlapping(element,fragmentId, JsonUtils.getVisibleFragmentRects())){
                return null;
            }
        }
        return element;
    }
}
