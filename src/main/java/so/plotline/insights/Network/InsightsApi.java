/*
 * Builds JSON request bodies for the SDK's backend routes and sends them asynchronously through
 * Retrofit ApiService proxies, created from the api client or, for the signed-URL, page-register
 * and permission routes, from the upload client. Every request carries headers from buildHeaders,
 * which reads identity, device, locale and screen data from the Plotline singleton and falls back
 * to stored preferences when a Context is given. Replies that carry a next flow are loaded into
 * the flow store, init replies go to a CacheStore task with the previous cached body, and trigger
 * replies go to the caller's ConfigCallback. Several methods also emit an integration event
 * through JsonUtils.trackEvent right after enqueuing, without waiting for the reply.
 */
package so.plotline.insights.Network;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import so.plotline.insights.Database.AttributeEntry;
import so.plotline.insights.Database.CachedResponse;
import so.plotline.insights.Database.CacheStore;
import so.plotline.insights.Database.PrefsStore;
import so.plotline.insights.FlowViews.FlowViewUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.JsonUtils;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.AttributesTask;
import so.plotline.insights.Tasks.TaskRunner;

// Class for dealing with API calls related to the Insights APIs
public class InsightsApi {
    /**
     * Writes to the Android error log under the "Plotline" tag; e.g. ("Init API", "timeout") logs
     * "Error in Init API: timeout".
     */
    public static void logError(String endpoint, String error) {
        Log.e("Plotline", String.format("Error in %s: %s", endpoint, error));
    }

    // Common headers, to be used by all APIs
    public static Map<String, String> buildHeaders(Context ctx) {
        // A fresh map is built on every call, so each request reads the current identity, locale
        // and screen state; ref-id, timezone and the two RAM fields are added only when their
        // values are available.
        HashMap<String, String> map = new HashMap<>();
        Plotline pl = Plotline.getInstance();
        String apiKey = pl.getApiKey();
        // When the in-memory key is empty, a Context lets the value saved under "apiKey" in
        // PrefsStore be used instead; in this class only registerPushToken and
        // sendNotificationEvent pass a Context, and every other caller passes null and so sends
        // whatever the singleton holds, possibly an empty string.
        if (apiKey.isEmpty() && ctx != null) {
            apiKey = PrefsStore.getString(ctx, "apiKey", "");
        }
        map.put("api-key", apiKey);
        String refId = pl.getIdentityManager().getRefId();
        // An empty ref-id leaves the header out entirely rather than sending an empty value.
        if (!refId.isEmpty()) {
            map.put("ref-id", refId);
        }
        // The device id is always sent, taken from the same identity manager as the ref-id.
        map.put("device-id", pl.getIdentityManager().getDeviceId());
        // Any exception while reading the default time zone is swallowed and only the timezone
        // header is omitted; the request still goes out.
        try {
            String timeZoneId = TimeZone.getDefault().getID();
            map.put("timezone", timeZoneId);
        } catch (Exception e) {
        }
        map.put("locale", Plotline.getInstance().getsLocale());
        map.put("sdk", pl.getDefaultAttributes().getSdkVersion());
        map.put("platform", pl.getDefaultAttributes().getPlatform());
        String appVersion = pl.getDefaultAttributes().getAppVersion();
        // Same fallback as the API key: an empty app version is replaced by the stored
        // "appVersion" preference only when a Context was given.
        if (appVersion.isEmpty() && ctx != null) {
            appVersion = PrefsStore.getString(ctx, "appVersion", "");
        }
        map.put("app-version", appVersion);
        map.put("test-user", pl.getIsTestUserHeader());
        // Numeric screen values are turned into strings because header values are strings; e.g. a
        // width of 411 dp is sent as "411".
        map.put("screen-height-dp", String.valueOf(FlowViewUtils.getScreenHeightDp()));
        map.put("screen-width-dp", String.valueOf(FlowViewUtils.getScreenWidthDp()));
        map.put("screen-orientation", JsonUtils.getOrientationName());
        map.put("is-tablet", String.valueOf(JsonUtils.isTablet()));
        map.put("screen-density", String.valueOf(JsonUtils.getDisplayDensity()));
        map.put("androidVersion", Plotline.getInstance().getDefaultAttributes().getAndroidVersion());
        // Memory stats are read using the currently resumed activity; when JsonUtils returns null,
        // both RAM headers are left out while the rest are still sent.
        JsonUtils.MemoryInfo memInfo = JsonUtils.getMemoryStats(Plotline.getInstance().getResumedActivity());
        if (memInfo != null) {
            map.put("availableRam", String.valueOf(memInfo.availMb));
            map.put("totalRam", String.valueOf(memInfo.totalMb));
        }

        return map;
    }

    // Sends an init API call
    public static void sendInit(final ConfigCallback callback) {
        // Each call creates a new ApiService proxy from RetrofitClient's api client.
        ApiService apiClient = RetrofitClient.getApiClient().create(ApiService.class);
        Plotline.getInstance();

        // The last known response for this call.
        String oldResponseBody = null;
        // The body stays "{}" when there is no cached response to send back.
        JSONObject body = new JSONObject();

        // The previous cached init response, if any, is sent back to the server as a raw string
        // under "oldResponseBody".
        CachedResponse prevResponse = CacheStore.getCachedResponse();
        if (prevResponse != null) {
            oldResponseBody = prevResponse.responseBody;
        }

        if (oldResponseBody != null) {
            try {
                body.put("oldResponseBody", oldResponseBody);
            } catch(JSONException e) {
                DebugHelper.logException(e);
            }
        }

        // Copied into a final local because the anonymous callback below can only capture
        // effectively final variables, and oldResponseBody is reassigned above.
        final String finalOldResponseBody = oldResponseBody;
        // Init passes a null Context, so the headers come only from the singleton's in-memory
        // values, with no preference fallback.
        Call<ResponseBody> call = apiClient.init(buildHeaders(null), body.toString());
        // The call is enqueued, so sendInit returns before the reply arrives and all handling
        // happens in the callback methods.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // A non-null body is parsed and handed, together with the previous cached body
                    // and the caller's callback, to a CacheStore task run through TaskRunner; the
                    // callback is not called directly here, only passed on to that task.
                    if (response.body() != null) {
                        String responseBody = response.body().string();
                        JSONObject jsonResponse = new JSONObject(responseBody);
                        TaskRunner.execute(new CacheStore(finalOldResponseBody, jsonResponse, callback));
                    } else {
                        // Error replies land here: their text is logged and reported through
                        // notifyInitFailure; when both body and error body are null, nothing is
                        // logged or reported.
                        if (response.errorBody() != null) {
                            String err = response.errorBody().string();
                            logError("Init API", err);
                            JsonUtils.notifyInitFailure(err);
                        }
                    }
                } catch (IOException | JSONException e) {
                    // An unreadable body or invalid JSON is logged only; notifyInitFailure is not
                    // called on this path and the callback is not reached.
                    logError("Init API", e.toString());
                    DebugHelper.logException(e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Transport failures are logged and reported through notifyInitFailure with the
                // throwable's text.
                if (t != null) {
                    logError("Init API", t.toString());
                    JsonUtils.notifyInitFailure(t.toString());
                }
            }
        });
    }

    @SuppressWarnings("unused")
    // Sends an event registration to the Backend
    public static void sendEventRegistration(String eventName, List<String> propertyKeys,
                                             String activityName, List<String> ids) {
        ApiService apiClient = RetrofitClient.getApiClient().create(ApiService.class);
        Plotline.getInstance();
        // Fields appear only when their argument is non-null; e.g. eventName "Purchase" with null
        // lists and activity gives {"eventName":"Purchase"}.
        JSONObject body = new JSONObject();
        try {
            body.put("eventName", eventName);
            if (propertyKeys != null) {
                JSONArray properties = new JSONArray();
                for (String key : propertyKeys) {
                    properties.put(key);
                }
                body.put("propertyKeys", properties);
            }

            if (activityName != null) {
                body.put("activityName", activityName);
            }

            if (ids != null) {
                JSONArray idArray = new JSONArray();
                for (String id : ids) {
                    idArray.put(id);
                }
                // The ids list is sent under the key "androidIds", in the order given.
                body.put("androidIds", idArray);
            }
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }

        // Both reply callbacks ignore the outcome, so a failed registration is neither retried nor
        // reported.
        Call<ResponseBody> call = apiClient.registerEvent(buildHeaders(null), body.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Nothing to do
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Nothing to do
            }
        });
    }

    // Sends the user's attributes to the backend
    public static void sendAttributes(JSONArray attributes) {
        ApiService apiClient = RetrofitClient.getApiClient().create(ApiService.class);
        Plotline.getInstance();
        JSONObject body = new JSONObject();
        try {
            // The array is sent as given under "attributes"; putting a null array removes the key,
            // so a null argument produces "{}".
            body.put("attributes", attributes);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }

        Call<ResponseBody> call = apiClient.sendAttributes(buildHeaders(null), body.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Nothing to do
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Nothing to do
            }
        });
    }

    // Sends an API call with a particular answer from the user's survey
    public static void sendSurveyAnswer(String studyId, String questionId,
                                        JSONArray answer, Boolean isCompleted) {
        ApiService apiClient = RetrofitClient.getApiClient().create(ApiService.class);
        Plotline.getInstance();
        JSONObject payload = new JSONObject();
        try {
            payload.put("studyId", studyId);
            payload.put("questionId", questionId);
            payload.put("answer", answer);
            // isCompleted is a boxed Boolean; a null value drops the key from the payload rather
            // than sending false.
            payload.put("isCompleted", isCompleted);
            // The timestamp is the device's wall-clock time in milliseconds since the epoch, taken
            // when this payload is built.
            payload.put("timestamp", System.currentTimeMillis());
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }

        Call<ResponseBody> call = apiClient.sendAnswer(buildHeaders(null), payload.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Nothing to do
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Nothing to do
            }
        });
    }

    // Sends the screenshot of a page capture page to the backend
    public static void uploadPageImage(String clientPageId, String imgFile, final ConfigCallback callback) {
        // Uses the upload client instead of the api client, as registerPage and
        // sendPermissionStatus do.
        ApiService apiClient = RetrofitClient.getUploadClient().create(ApiService.class);
        Plotline pl = Plotline.getInstance();
        JSONObject payload = new JSONObject();
        try {
            payload.put("clientPageId", clientPageId);
            payload.put("operation", "putObject");
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }

        // Requests a signed URL for a "putObject" operation on this page id, sending the test user
        // token alongside the headers; ImageUploadCallback receives the reply together with the
        // local image file path and the caller's callback.
        Call<ResponseBody> signedUrlCall = apiClient.getSignedUrl(buildHeaders(null),
                pl.getTestUserToken(), payload.toString());
        signedUrlCall.enqueue(new ImageUploadCallback(imgFile, callback));
    }

    // Registers a page capture page with the backend
    public static void registerPage(String imgPath, String clientPageId, int pageHeight, int pageWidth,
                                    JSONArray pageElements, String pageOrientation) {
        // imgPath is sent as "pageImage", the height and width as numbers and pageElements as a
        // nested array.
        ApiService apiClient = RetrofitClient.getUploadClient().create(ApiService.class);
        Plotline.getInstance();
        JSONObject payload = new JSONObject();
        try {
            payload.put("clientPageId", clientPageId);
            payload.put("pageImage", imgPath);
            payload.put("pageHeight", pageHeight);
            payload.put("pageWidth", pageWidth);
            payload.put("pageElements", pageElements);
            payload.put("pageOrientation", pageOrientation);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }

        Call<ResponseBody> registerCall = apiClient.registerPage(buildHeaders(null), payload.toString());
        registerCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Nothing to do
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Failures are only written to the debug log; a successful reply is ignored.
                Log.d("Plotline", "Error in Page Register" + t.toString());
            }
        });
    }

    // Sends an API call for flows that are triggered by an event
    @SuppressWarnings("unused")
    public static void requestTriggeredCampaigns(final List<Campaign> campaigns, final String trigger,
                                                 final JSONObject eventProps, final ConfigCallback callback) {
        ApiService apiClient = RetrofitClient.getApiClient().create(ApiService.class);
        Plotline.getInstance();

        // Lets gather all the attributes
        // based on the trigger on each of these flows
        // and send it along with the request
        Set<String> desiredUserAttributes = new HashSet<>();
        Map<String, Set<String>> desiredEventAttributes = new HashMap<>();

        // Gather the list of user and event attributes to fetch
        for (Campaign c: campaigns) {
            desiredUserAttributes.addAll(c.userAttributes);
            // Each campaign's event attributes are parsed and merged per key into one map by
            // JsonUtils.mergeStringSetMaps.
            JsonUtils.mergeStringSetMaps(desiredEventAttributes, JsonUtils.parseEventAttributes(c.eventAttributes));
        }

        // When concurrent triggers are not allowed, the study-shown flag is raised before the
        // request and cleared again in both onResponse and onFailure below.
        if (!Plotline.getInstance().getShouldAllowConcurrentTriggers()) {
            Plotline.getInstance().setStudyShown(true);
        }

        // The attribute lookup runs as a TaskRunner task; the request body is built and sent only
        // inside its callback, which receives the user attribute entries and the event attribute
        // data.
        TaskRunner.execute(new AttributesTask(
                new ArrayList<>(desiredUserAttributes),
                desiredEventAttributes,
                (userAttributeEntries, eventAttributeData) -> {
                    JSONObject body = new JSONObject();
                    JSONArray flowIds = new JSONArray();
                    JSONArray journeyFlowIds = new JSONArray();
                    JSONArray studyIds = new JSONArray();
                    JSONArray journeyIds = new JSONArray();
                    // Dict for user attributes
                    JSONObject userAttributes = new JSONObject();

                    try {
                        // Campaigns are sorted by type: FLOW campaigns with a journeyId go into
                        // journeyFlowIds as {journeyId, flowId} pairs, other FLOWs into flowIds,
                        // JOURNEY and STUDY into their own arrays; any other type is skipped. A
                        // FLOW campaign is cast to Flow, so it must be a Flow instance.
                        for (Campaign campaign: campaigns) {
                            switch (campaign.campaignType) {
                                case "FLOW":
                                    if (((Flow) campaign).journeyId != null) {
                                        JSONObject idObj = new JSONObject();
                                        idObj.put("journeyId", ((Flow) campaign).journeyId);
                                        idObj.put("flowId", campaign.campaignId);
                                        journeyFlowIds.put(idObj);
                                    } else {
                                        flowIds.put(campaign.campaignId);
                                    }
                                    break;
                                case "JOURNEY":
                                    journeyIds.put(campaign.campaignId);
                                    break;
                                case "STUDY":
                                    studyIds.put(campaign.campaignId);
                                    break;
                            }
                        }

                        // Extract user information
                        for (AttributeEntry userAttribute: userAttributeEntries) {
                            // Entries are keyed by attribute name; if a key repeats, the later
                            // value replaces the earlier one.
                            userAttributes.put(userAttribute.key, userAttribute.value);
                        }

                        // The event attribute data is wrapped in a JSONObject so it can be nested
                        // in the body under "eventAttributes".
                        JSONObject eventAttributes = new JSONObject(eventAttributeData);

                        body.put("flowIds", flowIds);
                        body.put("studyIds", studyIds);
                        body.put("journeyIds", journeyIds);
                        body.put("journeyFlowIds", journeyFlowIds);
                        body.put("triggerEvent", trigger);
                        // A null eventProps is sent as an empty object, so "properties" is always
                        // present in the body.
                        if (eventProps != null) {
                            body.put("properties", eventProps);
                        } else {
                            body.put("properties", new JSONObject());
                        }
                        body.put("userAttributes", userAttributes);
                        body.put("eventAttributes", eventAttributes);
                    } catch (JSONException e) {
                        DebugHelper.logException(e);
                    }

                    Call<ResponseBody> thisCall = apiClient.getTriggeredCampaigns(buildHeaders(null), body.toString());
                    thisCall.enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            // The flag is cleared before the body is inspected, so it is reset
                            // even when the reply has no body or fails to parse.
                            if (!Plotline.getInstance().getShouldAllowConcurrentTriggers()) {
                                Plotline.getInstance().setStudyShown(false);
                            }

                            // Only a parsed body reaches callback.onConfigReceived; error replies,
                            // parse failures and transport failures leave the callback uncalled.
                            if (response.body() != null) {
                                try {
                                    String responseBody = response.body().string();
                                    JSONObject jsonResponse = new JSONObject(responseBody);
                                    callback.onConfigReceived(jsonResponse);
                                } catch (IOException | JSONException e) {
                                    DebugHelper.logException(e);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            if (!Plotline.getInstance().getShouldAllowConcurrentTriggers()) {
                                Plotline.getInstance().setStudyShown(false);
                            }
                        }
                    });
                }));
    }

    // Sends an API call based on an action taken by the user on a flow
    public static void sendFlowAction(String flowId, String stepId, String journeyId,
                                      String actionType, String action, Boolean isCompleted,
                                      String actionProperties, String effect, String target) {
        // Overload without reward ids or custom reporting properties; it passes null for all three
        // to the full form.
        sendFlowAction(flowId, stepId, journeyId, actionType, action,
                isCompleted, actionProperties, null, null, effect, target, null);
    }

    public static void sendFlowAction(String flowId, String stepId, String journeyId,
                                      String actionType, String action, Boolean isCompleted,
                                      String actionProperties, String effect, String target,
                                      JSONObject customReportingProps) {
        // Keeps customReportingProps but passes null for both reward ids.
        sendFlowAction(flowId, stepId, journeyId, actionType, action,
                isCompleted, actionProperties, null, null, effect, target, customReportingProps);
    }

    /**
     * Full form that the other two overloads delegate to; it sends the request and then tracks an
     * integration event.
     */
    public static void sendFlowAction(String flowId, String stepId, String journeyId,
                                      String actionType, String action, Boolean isCompleted,
                                      String actionProperties, String userRewardId, String rewardId,
                                      String effect, String target, JSONObject customReportingProps) {
        ApiService apiClient = RetrofitClient.getApiClient().create(ApiService.class);
        JSONObject body = new JSONObject();
        Long apiTime = null, loadTime = null;
        try {
            // Only the `show` action of a flow has these reporting properties
            if (actionType != null && actionType.equals("show")) {
                Pair<Long, Long> times = JsonUtils.takeCampaignTiming(flowId);
                if (times != null) {
                    apiTime = times.first;
                    loadTime = times.second;
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }

        try {
            body.put("flowId", flowId);
            body.put("stepId", stepId);
            body.put("actionType", actionType);
            body.put("action", action);
            body.put("isCompleted", isCompleted);
            // Optional fields are added only when non-null and non-empty; e.g. a journeyId of ""
            // is treated like null and omitted.
            if (actionProperties != null && !actionProperties.isEmpty()) {
                // actionProperties goes into the request as a raw string; it is parsed into
                // separate keys only for the integration event below.
                body.put("actionProperties", actionProperties);
            }
            if (userRewardId != null && !userRewardId.isEmpty()) {
                body.put("userRewardId", userRewardId);
            }
            if (rewardId != null && !rewardId.isEmpty()) {
                body.put("rewardId", rewardId);
            }
            if (journeyId != null && !journeyId.isEmpty()) {
                body.put("journeyId", journeyId);
            }
            if (apiTime != null) {
                body.put("apiTime", apiTime);
            }
            if (loadTime != null) {
                body.put("loadTime", loadTime);
            }
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }

        // The request is enqueued and the method moves straight on to the integration event, so
        // that event never depends on the reply.
        Call<ResponseBody> thisCall = apiClient.sendFlowAction(buildHeaders(null), body.toString());
        thisCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                    try {
                        String responseBody = response.body().string();
                        JSONObject jsonResponse = new JSONObject(responseBody);
                        // A reply without "data" or "nextFlow" throws from getJSONObject and is
                        // only logged, so nothing is loaded into the flow store.
                        JSONObject nextFlow = jsonResponse.getJSONObject("data").getJSONObject("nextFlow");
                        JSONArray flowArray = new JSONArray();
                        // loadFlows takes an array, so the single flow is wrapped in one.
                        flowArray.put(nextFlow);
                        Plotline.getInstance().getFlowStore().loadFlows(flowArray);
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Nothing to do
            }
        });

        // Send integration events
        try {
            // Without explicit reporting properties, the flow's labels from the flow store are
            // used; if the flow is not in the store they stay null.
            if (customReportingProps == null) {
                Flow flow = Plotline.getInstance().getFlowStore().flows.get(flowId);
                if (flow != null) {
                    customReportingProps = flow.labels;
                }
            }

            // The event is "Plotline Flow Shown" for a "show" action and is renamed to "Plotline
            // Flow Action" for any other action type below.
            String eventName = "Plotline Flow Shown";
            JSONObject eventProperties = new JSONObject();
            eventProperties.put("flowId", flowId);
            eventProperties.put("stepId", stepId);
            if (effect != null) {
                eventProperties.put("effect", effect);
            }
            if (target != null) {
                eventProperties.put("target", target);
            }

            // A null actionType throws here; the catch below logs it and no integration event is
            // tracked, although the request above was already sent.
            if (!actionType.equals("show")) {
                eventName = "Plotline Flow Action";
                eventProperties.put("actionType", actionType);
                eventProperties.put("actionId", action);
                if (rewardId != null && !rewardId.isEmpty()) {
                    eventProperties.put("rewardId", rewardId);
                }
            } else {
                // Timing values go into the event only for show actions, matching what the request
                // body carried.
                if (apiTime != null) {
                    eventProperties.put("apiTime", apiTime);
                }
                if (loadTime != null) {
                    eventProperties.put("loadTime", loadTime);
                }
            }

            // Parse and add actionProperties to eventProperties
            if (actionProperties != null && !actionProperties.isEmpty()) {
                // Each key of the parsed actionProperties is copied as a string and overwrites a
                // same-named key set above; e.g. {"flowId":"x","score":5} replaces flowId with "x"
                // and adds score "5". Invalid JSON throws and skips the event.
                JSONObject actionPropsObject = new JSONObject(actionProperties);
                for (Iterator<String> iter = actionPropsObject.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    String value = actionPropsObject.getString(key);
                    eventProperties.put(key, value);
                }
            }

            // The event name, its properties and the reporting properties resolved above are
            // handed to JsonUtils.trackEvent together.
            JsonUtils.trackEvent(eventName, eventProperties, customReportingProps);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    // Sends an API call to assign the user to a flow's control group
    public static void trackControlGroup(String flowId) {
        ApiService apiClient = RetrofitClient.getApiClient().create(ApiService.class);
        Plotline.getInstance();

        // The control group assignment is reported as a "show" action on the flow-action route,
        // with stepId set to the flowId, an empty action and isCompleted false.
        JSONObject body = new JSONObject();
        try {
            body.put("flowId", flowId);
            body.put("stepId", flowId);
            body.put("actionType", "show");
            body.put("action", "");
            body.put("isCompleted", false);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }

        // Uses the same route as sendFlowAction, reporting a "show" action
        Call<ResponseBody> call = apiClient.sendFlowAction(buildHeaders(null), body.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                    try {
                        String responseBody = response.body().string();
                        JSONObject jsonResponse = new JSONObject(responseBody);
                        // As in sendFlowAction, a returned data.nextFlow is loaded into the flow
                        // store, and a reply without it is only logged.
                        JSONObject nextFlow = jsonResponse.getJSONObject("data").getJSONObject("nextFlow");
                        JSONArray flowArray = new JSONArray();
                        flowArray.put(nextFlow);
                        Plotline.getInstance().getFlowStore().loadFlows(flowArray);
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Nothing to do
            }
        });

        // Send integration events
        try {
            // The event carries only flowId, plus the flow's labels as reporting properties when
            // the flow is in the store.
            Flow flow = Plotline.getInstance().getFlowStore().flows.get(flowId);
            JSONObject customReportingProps = null;
            if (flow != null) {
                customReportingProps = flow.labels;
            }
            JSONObject eventProperties = new JSONObject();
            eventProperties.put("flowId", flowId);
            JsonUtils.trackEvent("Plotline Control Group Assigned", eventProperties, customReportingProps);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    // Sends an API call for events that happen on a story
    public static void sendStoryEvent(String storyId, String slideId, String actionType,
                                      String action, Boolean isCompleted) {
        ApiService apiClient = RetrofitClient.getApiClient().create(ApiService.class);
        Plotline.getInstance();

        JSONObject body = new JSONObject();
        try {
            // Story events reuse the flow-action route, sending storyId and slideId in place of
            // flowId and stepId.
            body.put("storyId", storyId);
            body.put("slideId", slideId);
            body.put("actionType", actionType);
            body.put("action", action);
            body.put("isCompleted", isCompleted);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }

        Call<ResponseBody> call = apiClient.sendFlowAction(buildHeaders(null), body.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Nothing to do
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Nothing to do
            }
        });


        // Send integration events
        try {
            String eventName = "Plotline Story Shown";
            JSONObject eventProperties = new JSONObject();
            eventProperties.put("storyId", storyId);
            eventProperties.put("slideId", slideId);
            // Same naming rule as for flows: "show" gives "Plotline Story Shown", anything else
            // "Plotline Story Action" with the action type and id; no reporting properties are
            // passed.
            if (!actionType.equals("show")) {
                eventName = "Plotline Story Action";
                eventProperties.put("actionType", actionType);
                eventProperties.put("actionId", action);
            }

            JsonUtils.trackEvent(eventName, eventProperties, null);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    // Sends the batch of events that were queued.
    public static void sendEventsBatch(JSONArray eventsData, final EventsCallback callback) {
        ApiService apiClient = RetrofitClient.getApiClient().create(ApiService.class);
        Plotline.getInstance();

        JSONObject body = new JSONObject();
        try {
            // The queued events are sent as given under "eventsData".
            body.put("eventsData", eventsData);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }

        Call<ResponseBody> call = apiClient.sendEvents(buildHeaders(null), body.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // With a null callback the reply is ignored entirely.
                if (callback != null) {
                    try {
                        // A null body, as on an error reply, throws here and ends in onError
                        // through the catch; so does unparseable JSON.
                        String responseString = response.body().string();
                        JSONObject responseObj = new JSONObject(responseString);
                        // Success requires a status of exactly "success"; a missing status
                        // defaults to "error", so a reply of {} is reported through onError.
                        if (responseObj.optString("status", "error").equals("success")) {
                            callback.onResponse(responseObj);
                        } else {
                            callback.onError();
                        }
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                        callback.onError();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Transport failures also go to onError, so every outcome reaches a non-null
                // callback.
                if (callback != null) {
                    callback.onError();
                }
            }
        });
    }

    // Registers the push token with the backend
    public static void registerPushToken(Context context, final String token, final String platform) {
        Plotline pl = Plotline.getInstance();
        // The identity manager is initialised from the Context first, because the user-id check
        // and the headers below read from it.
        pl.getIdentityManager().init(context);
        String endpoint = PrefsStore.getString(context, "endpoint", "");
        String lastKnownUserId = PrefsStore.getString(context, "lastKnownUserId" + platform, "");
        // Without a saved endpoint nothing is sent; otherwise the endpoint is applied to the
        // singleton before the API client is created.
        if (endpoint.isEmpty()) {
            return;
        }

        Plotline.getInstance().setEndpoint(endpoint);

        // Only "fcm" and "huawei" have a saved-token key; for any other platform savedToken stays
        // "", so a non-empty token is always sent and never saved afterwards.
        String savedToken = "";
        switch (platform) {
            case "fcm":
                savedToken = PrefsStore.getString(context, "fcmToken", "");
                break;
            case "huawei":
                savedToken = PrefsStore.getString(context, "huaweiToken", "");
                break;
        }

        // Registers when the token differs from the saved one or the current user is not the last
        // one registered for this platform; e.g. the same FCM token is sent again after a user
        // switch. The last user id is stored per platform under "lastKnownUserId" + platform.
        if (!savedToken.equals(token) ||
                !pl.getIdentityManager().isCurrentUser(lastKnownUserId)) {
            JSONObject body = new JSONObject();
            try {
                body.put("token", token);
                body.put("platform", platform);
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
            ApiService apiClient = RetrofitClient.getApiClient().create(ApiService.class);
            // The Context is passed so the headers can fall back to the stored apiKey and
            // appVersion.
            Call<ResponseBody> call = apiClient.registerPushToken(buildHeaders(context), body.toString());
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Only a 2xx reply saves the token and user id, so a failed attempt is
                    // repeated on the next call with the same token.
                    if (response.isSuccessful()) {
                        switch (platform) {
                            case "fcm":
                                PrefsStore.putString(context, "fcmToken", token);
                                break;
                            case "huawei":
                                PrefsStore.putString(context, "huaweiToken", token);
                                break;
                        }

                        // Send integration events
                        JSONObject eventProperties = new JSONObject();
                        try {
                            eventProperties.put("platform", platform);
                            eventProperties.put("token", token);
                        } catch (JSONException e) {
                            // Nothing to do
                        }
                        // The integration event and the stored user id are written only after a
                        // successful registration.
                        Plotline.track("Default: Push Token Registered", eventProperties);
                        PrefsStore.putString(context, "lastKnownUserId" + platform, pl.getIdentityManager().getUserId());
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Nothing to do
                }
            });
        }
    }

    @SuppressWarnings("unused")
    // Notifies the backend about the notification permission status
    public static void sendPermissionStatus(Boolean granted) {
        // Sent through the upload client, with the granted flag as its only field; a null flag
        // removes the key.
        ApiService apiClient = RetrofitClient.getUploadClient().create(ApiService.class);
        Plotline.getInstance();
        JSONObject body = new JSONObject();
        try {
            body.put("granted", granted);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }

        Call<ResponseBody> call = apiClient.sendNotificationPermission(buildHeaders(null), body.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Nothing to do
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Nothing to do
            }
        });
    }

    public static void sendNotificationEvent(Context context, String notificationId,
                                             String campaignId, String actionType) {
        // Passes a null action, so neither the request nor the integration event carries an
        // "action" field.
        sendNotificationEvent(context, notificationId, campaignId, actionType, null);
    }

    // Sends events (eg. clicks) that happened on a notification
    public static void sendNotificationEvent(Context context, String notificationId,
                                             String campaignId, String actionType,
                                             String action) {
        Plotline pl = Plotline.getInstance();
        pl.getIdentityManager().init(context);
        String endpoint = PrefsStore.getString(context, "endpoint", "");
        String appVersion = PrefsStore.getString(context, "appVersion", "");
        // Both a saved endpoint and a saved app version are required; if either is missing, no
        // request and no integration event are produced.
        if (endpoint.isEmpty() || appVersion.isEmpty()) {
            // Nothing to do
            return;
        }

        Plotline.getInstance().setEndpoint(endpoint);

        JSONObject body = new JSONObject();
        try {
            body.put("campaignId", campaignId);
            body.put("notificationId", notificationId);
            body.put("actionType", actionType);
            if (action != null) {
                body.put("action", action);
            }
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }

        ApiService apiClient = RetrofitClient.getApiClient().create(ApiService.class);
        // The Context is passed so the headers can fall back to stored preferences.
        Call<ResponseBody> call = apiClient.sendNotificationEvent(buildHeaders(context), body.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.body() != null) {
                        String responseBody = response.body().string();
                        JSONObject jsonResponse = new JSONObject(responseBody);
                        // A returned data.nextFlow is loaded into the flow store; a reply without
                        // it is only logged.
                        JSONObject nextFlow = jsonResponse.getJSONObject("data").getJSONObject("nextFlow");
                        JSONArray flowArray = new JSONArray();
                        flowArray.put(nextFlow);
                        Plotline.getInstance().getFlowStore().loadFlows(flowArray);
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Nothing to do
            }
        });

        // Send integration events
        try {
            // "show" gives "Plotline Push Notification Shown"; any other action type gives
            // "Plotline Push Notification Clicked" with the action type and, when present, the
            // action.
            String eventName = "Plotline Push Notification Shown";
            JSONObject eventProperties = new JSONObject();
            eventProperties.put("campaignId", campaignId);
            eventProperties.put("notificationId", notificationId);
            if (!actionType.equals("show")) {
                eventName = "Plotline Push Notification Clicked";
                eventProperties.put("actionType", actionType);
                if (action != null) {
                    eventProperties.put("action", action);
                }
            }

            JsonUtils.trackEvent(eventName, eventProperties, null);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    // Removes the current page capture user from the backend
    public static void removePageCaptureUser() {
        ApiService apiClient = RetrofitClient.getApiClient().create(ApiService.class);
        Plotline.getInstance();
        // The body is sent as "{}", so the user is identified only through the headers.
        JSONObject body = new JSONObject();

        Call<ResponseBody> call = apiClient.removePageCaptureUser(buildHeaders(null), body.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Only error replies are logged; a successful reply is ignored.
                    if (response.body() == null && response.errorBody() != null) {
                        String err = response.errorBody().string();
                        logError("Remove Page Capture User API", err);
                    }
                } catch (Exception e) {
                    logError("Remove Page Capture User API", e.toString());
                    DebugHelper.logException(e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (t != null) {
                    logError("Remove Page Capture User API", t.toString());
                }
            }
        });
    }

    // Sends updated feature flag variant information
    public static void sendFeatureFlagsUpdate(JSONArray updatedFlags, JSONObject eventProperties) {
        ApiService apiClient = RetrofitClient.getApiClient().create(ApiService.class);
        // The request is skipped for an empty array, but the integration event below is tracked
        // either way.
        if (updatedFlags.length() > 0) {
            JSONObject body = new JSONObject();
            try {
                body.put("updatedFlags", updatedFlags);
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }

            Call<ResponseBody> call = apiClient.updateFeatureFlags(buildHeaders(null), body.toString());
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Nothing to do
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Nothing to do
                }
            });
        }

        // Send integration events
        try {
            // eventProperties is passed to trackEvent as given, with no reporting properties.
            JsonUtils.trackEvent("Plotline Feature Flags Updated", eventProperties, null);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
