/*
 * Starts the SDK in two stages. The constructor runs on the caller's thread. It opens the
 * database, reads app and device details and saves the API key, endpoint and app version into
 * PrefsStore. It also restores a saved locale, tracks an app update when the stored version code
 * is lower, and installs a FeatureFlagStore. doInBackground pushes the key and default attributes
 * into the Plotline singleton, then gets a config from the cache when it is still fresh, or
 * otherwise from InsightsApi.sendInit. applyConfig copies that config into the singleton and its
 * stores and marks the SDK initialized; only then does it track App Open, run init callbacks and
 * replay the events and attributes queued before init.
 */
package so.plotline.insights.Tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.CacheStore;
import so.plotline.insights.Database.CachedResponse;
import so.plotline.insights.Database.FeatureFlagsSaveTask;
import so.plotline.insights.Database.PrefsStore;
import so.plotline.insights.Database.WidgetsSaveTask;
import so.plotline.insights.FlowController;
import so.plotline.insights.FlowViews.FlowViewUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.JsonUtils;
import so.plotline.insights.Listeners.InitCallback;
import so.plotline.insights.Models.FeatureFlagStore;
import so.plotline.insights.Network.ConfigCallback;
import so.plotline.insights.Network.InsightsApi;
import so.plotline.insights.Plotline;

public class SdkInitTask extends AsyncTask<Void, Void, Void> {
    public Context context;
    public String apiKey;
    public String userId;

    /**
     * The constructor fills these and doInBackground reads them. Any of them stays an empty string
     * if the constructor fails before reaching it.
     */
    public String appVersion = "";
    public String sdkVersion = "";
    public String appVersionCode = "";
    public String deviceModel = "";
    public String manufacturer = "";

    @SuppressLint("HardwareIds")
    public SdkInitTask(Context context, String apiKey, String userId) {
        // Keeps the application context, so the task holds no Activity. The rest of the
        // constructor still uses the context that was passed in.
        this.context = context.getApplicationContext();
        try {
            // Every step in this try shares one catch, so an exception at any point skips all
            // later steps, including the feature flag store at the end. apiKey and userId are
            // still assigned below.
            Plotline.getInstance().initializeDb(context);

            // App Version
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName;

            // Holds the device's Android API level, not a library version.
            sdkVersion = String.valueOf(android.os.Build.VERSION.SDK_INT);

            // Caching of API key
            PrefsStore.putString(context, "apiKey", apiKey);
            PrefsStore.putString(context, "endpoint", Plotline.getInstance().getEndpoint());
            PrefsStore.putString(context, "appVersion", appVersion);

            // A locale kept by setLocale(Context, ...) on an earlier launch is current again; it
            // was sent as an attribute when it was set, so it is not sent again.
            String storedLocale = PrefsStore.getString(context, "locale", "");
            if (!storedLocale.isEmpty()) {
                Plotline.getInstance().sLocale = storedLocale;
            }

            deviceModel = android.os.Build.MODEL;
            manufacturer = android.os.Build.MANUFACTURER;

            appVersionCode = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);

            // An empty stored value means no code was saved before, as on the first launch after
            // install, so no update is tracked.
            String oldVersionCode = PrefsStore.getString(context, "appVersionCode", "");
            if (!oldVersionCode.isEmpty()) {
                // A stored value that isn't a number throws NumberFormatException here. The outer
                // catch then skips the rest of the constructor, including saving the new code.
                int oldCode = Integer.valueOf(oldVersionCode);
                int currentCode = Integer.valueOf(appVersionCode);
                // Only a strictly higher current code counts as an update. Stored "41" and current
                // 42 track App Updated with oldVersion "41" and currentVersion 42. Equal codes, a
                // downgrade or a stored 0 track nothing.
                if (oldCode != 0 && currentCode > oldCode) {
                    // App updated
                    JSONObject updateProps = new JSONObject();
                    updateProps.put("oldVersion", oldVersionCode);
                    updateProps.put("currentVersion", currentCode);
                    Plotline.track("Default: App Updated", updateProps);
                }
            }

            // Saved after the comparison, so the next launch compares against this launch's code.
            PrefsStore.putString(context, "appVersionCode", appVersionCode);


            // Assign store instance
            Plotline plotlineInstance = Plotline.getInstance();
            plotlineInstance.setFeatureFlagStore(new FeatureFlagStore(this.context));

        } catch (Exception e) {
            DebugHelper.logException(e);
        }

        // Assigned outside the try, so these hold even when a step above failed.
        this.apiKey = apiKey;
        this.userId = userId;
    }

    @Override
    public Void doInBackground(Void... voids) {
        Plotline plotline = Plotline.getInstance();
        plotline.setApiKey(apiKey);
        plotline.setDefaultAttributes(appVersion, sdkVersion, appVersionCode, deviceModel, manufacturer);

        // A fresh cache skips the network. A null result (no cache, expired or unreadable)
        // triggers sendInit, and applyConfig then runs from the callback on whichever thread
        // InsightsApi calls it, possibly after this method has returned.
        final JSONObject cachedConfig = loadCachedConfig();
        if (cachedConfig == null) {
            //no cached config -> init network call
            InsightsApi.sendInit(new ConfigCallback() {
                @Override
                public void onConfigReceived(JSONObject data) {
                    applyConfig(data);
                }
            });
        } else {
            applyConfig(cachedConfig);
        }

        return null;
    }

    //returns JSONObject of cached or null if cache is empty or expired
    public final JSONObject loadCachedConfig() {
        try {
            CachedResponse cachedResponse = CacheStore.getCachedResponse();

            if (cachedResponse == null || cachedResponse.ttl == null || cachedResponse.timestamp == null) return null; //no access to ttl, assume expired

            long currentTime = System.currentTimeMillis();
            long cacheTime = cachedResponse.timestamp;
            long ttl = cachedResponse.ttl;

            // The age must exceed ttl for the cache to expire. Stored at 1000 with ttl 500, a read
            // at 1500 still returns the cache and a read at 1501 does not.
            if(currentTime - cacheTime > ttl) return null; //cache expired

            // A body that isn't valid JSON throws here and, like any failure, yields null, so the
            // caller falls back to the network.
            return new JSONObject(cachedResponse.responseBody);
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }
    }

    //configure SDK from server or cache response
    public final void applyConfig(JSONObject data) {
        JSONArray events = new JSONArray();
        JSONArray attributes = new JSONArray();
        JSONArray studies = new JSONArray();
        JSONObject pageCaptureUsers = new JSONObject();
        JSONArray metricEvents = new JSONArray();
        JSONArray serverEvents = new JSONArray();
        JSONArray widgets = new JSONArray();
        JSONArray realtimeAttributes = new JSONArray();
        List<String> storedEvents = new ArrayList<>();

        HashMap<String, ArrayList<JSONObject>> compositeCodeEventsMap = new HashMap<>();

        try {
            // events, attributes, studies and compositeCodeEvents are read with getJSONArray. A
            // config missing any of them throws, and the outer catch skips every later step,
            // including setInitialized(true).
            events = data.getJSONArray("events");
            attributes = data.getJSONArray("attributes");
            studies = data.getJSONArray("studies");

            // Parse code composite events
            JSONArray compositeCodeEventsJson = data.getJSONArray("compositeCodeEvents");
            List<JSONObject> compositeCodeEvents = JsonUtils.toJsonObjectList(compositeCodeEventsJson);
            // Groups entries by codeEventName, keeping config order. Two entries named "checkout"
            // and one named "login" give a map with a two-item list and a one-item list.
            for (JSONObject compositeCodeEvent : compositeCodeEvents) {
                String codeEventName = compositeCodeEvent.getString("codeEventName");
                if (!compositeCodeEventsMap.containsKey(codeEventName)) {
                    compositeCodeEventsMap.put(codeEventName, new ArrayList<JSONObject>());
                }
                compositeCodeEventsMap.get(codeEventName).add(compositeCodeEvent);
            }

            // Each has-guarded setting below keeps its current value when its key is absent. The
            // optBoolean settings at the end instead fall back to a default on every config.
            if (data.has("shouldRegisterAttributesEvents"))
                Plotline.getInstance().setShouldRegisterAttributesEvents(data.getBoolean("shouldRegisterAttributesEvents"));

            if (data.has("shouldEnableFlows"))
                Plotline.getInstance().setShouldEnableFlows(data.getBoolean("shouldEnableFlows"));

            if (data.has("searchIntervalMillis"))
                Plotline.getInstance().setSearchIntervalMillis(data.getLong("searchIntervalMillis"));

            if (data.has("scrollIntervalMillis"))
                Plotline.getInstance().setScrollIntervalMillis(data.getLong("scrollIntervalMillis"));

            if (data.has("productColors")) {
                JSONObject productColors = data.getJSONObject("productColors");
                Plotline.setColor(productColors);
            }

            if (data.has("studyLandscapeWidth")) {
                int studyLandscapeWidth = data.getInt("studyLandscapeWidth");
                Plotline.getInstance().setStudyLandscapeWidth(studyLandscapeWidth);
            }

            if (data.has("journeys")) {
                JSONArray journeys = data.getJSONArray("journeys");
                // Journeys are cleared before loading, so each config replaces the earlier set
                // rather than adding to it.
                Plotline.getInstance().getJourneyStore().clear();
                Plotline.getInstance().getJourneyStore().load(journeys);
                int interval = 10;
                if (data.has("decisionTaskInterval")) {
                    interval = data.getInt("decisionTaskInterval");
                }
                // The decision scheduler is built only once, with the interval defaulting to 10. A
                // later config's decisionTaskInterval does not change an existing task.
                if (Plotline.getInstance().getDecisionTask() == null) {
                    Plotline.getInstance().setDecisionScheduler(new DecisionTask(interval));
                }
            }

            if (data.has("flows")) {
                JSONArray flows = data.getJSONArray("flows");
                // Flows are cleared before loading, so the config's list replaces any earlier one.
                Plotline.getInstance().getFlowStore().clearFlows();
                Plotline.getInstance().getFlowStore().loadFlows(flows);
            }

            if (data.has("pageCaptureUsers")) {
                // Has its own try, so a bad pageCaptureUsers value doesn't stop the rest of the
                // config. The test-user check is posted to the main looper, so it runs later on
                // the main thread, not here.
                try {
                    pageCaptureUsers = data.getJSONObject("pageCaptureUsers");
                    Plotline.getInstance().setPageCaptureUsers(pageCaptureUsers);
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            FlowController.enableTestUserIfListed(userId);
                        }
                    });
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }

            if (data.has("metricEventsType")) {
                String metricEventsType = data.optString("metricEventsType", "NONE");
                Plotline.getInstance().setsMetricEventsType(metricEventsType);
                // Only ALL and SELECTED start batch uploading. Any other value, including the
                // "NONE" fallback, only records the type.
                if (metricEventsType.equals("ALL") || metricEventsType.equals("SELECTED")) {

                    // The defaults 100 and 30 apply when the config omits these keys. The uploader
                    // is built only once, so later configs cannot change these limits.
                    int maxEventsBatch = 100, maxEventsWaitTime = 30;

                    if (data.has("maxEventsBatch")) {
                        maxEventsBatch = data.getInt("maxEventsBatch");
                    }

                    if (data.has("maxEventsWaitTime")) {
                        maxEventsWaitTime = data.getInt("maxEventsWaitTime");
                    }

                    if (Plotline.getInstance().getEventsBatchUploader() == null) {
                        Plotline.getInstance().setEventsBatchUploader(new EventsBatchUploader(maxEventsBatch, maxEventsWaitTime));
                    }

                    // SELECTED also records which events and attributes are kept. optJSONArray
                    // gives null for a missing or non-array key.
                    if (metricEventsType.equals("SELECTED")) {
                        JSONArray eventsArray = data.optJSONArray("storedEvents");
                        JSONArray attributesArray = data.optJSONArray("storedAttributes");
                        Plotline.getInstance().setStoredEvents(JsonUtils.toStringSet(eventsArray));
                        Plotline.getInstance().setStoredAttributes(JsonUtils.toStringSet(attributesArray));
                    }
                }
            }

            if (data.has("metricEvents")) {
                metricEvents = data.getJSONArray("metricEvents");
                Plotline.getInstance().setsMetricEvents(JsonUtils.toStringSet(metricEvents));
            }

            if (data.has("realtimeAttributes")) {
                realtimeAttributes = data.getJSONArray("realtimeAttributes");
                Plotline.getInstance().setsRealtimeAttributes(JsonUtils.toStringSet(realtimeAttributes));
            }

            if (data.has("sessionLimit")) {
                // optInt falls back to 0 when the value cannot be read as an int.
                int sessionLimit = data.optInt("sessionLimit", 0);
                Plotline.getInstance().setSessionLimit(sessionLimit);
            }

            if (data.has("minVideoAnalyticsDuration")) {
                Plotline.getInstance().setMinVideoAnalyticsDuration(data.getInt("minVideoAnalyticsDuration"));
            }


            if (data.has("widgets")) {
                widgets = data.getJSONArray("widgets");
                boolean shouldReloadWidgets = data.optBoolean("shouldReloadWidgets", false);
                // Widget and flag storage are queued on TaskRunner rather than done here.
                TaskRunner.execute(new WidgetsSaveTask(widgets, shouldReloadWidgets));
            }

            if (data.has("shouldDetectOverlappingFragments")) {
                boolean shouldDetectOverlappingFragments = data.optBoolean("shouldDetectOverlappingFragments", false);
                Plotline.setShouldDetectOverlappingFragments(shouldDetectOverlappingFragments);
            }

            if (data.has("shouldAllowConcurrentTriggers")) {
                boolean shouldAllowConcurrentTriggers = data.optBoolean("shouldAllowConcurrentTriggers", false);
                Plotline.getInstance().setShouldAllowConcurrentTriggers(shouldAllowConcurrentTriggers);
            }

            if (data.has("shouldDisableReflectionForLegacyCheck")) {
                boolean shouldDisableReflectionForLegacyCheck = data.optBoolean("shouldDisableReflectionForLegacyCheck", false);
                Plotline.getInstance().setShouldDisableReflectionForLegacyCheck(shouldDisableReflectionForLegacyCheck);
            }

            if (data.has("featureFlags")) {
                JSONArray featureFlagsJson = data.getJSONArray("featureFlags");
                // Save in database
                TaskRunner.execute(new FeatureFlagsSaveTask(context, featureFlagsJson));
            }

            // Set after all optional settings. Events and attributes become string sets of the
            // config's arrays, and the study store is replaced the same way as journeys and flows.
            Plotline.getInstance().setEvents(JsonUtils.toStringSet(events));
            Plotline.getInstance().setAttributes(JsonUtils.toStringSet(attributes));
            Plotline.getInstance().setCompositeCodeEventsMap(compositeCodeEventsMap);

            Plotline.getInstance().getStudyStore().clear();
            Plotline.getInstance().getStudyStore().load(studies);

            // The initialized flag is set before identify and the App Open track, so those calls
            // run once the SDK already counts as initialized.
            Plotline.getInstance().setInitialized(true);
            Plotline.identify(new JSONObject());
            Plotline.track("Default: App Open");
            Log.d("Plotline", "Plotline SDK successfully initialized");

            if (data.has("serverEvents")) {
                // Has its own catch, so a malformed server event stops the remaining server events
                // but not the rest of init. Each event needs an eventName string and a properties
                // object.
                try {
                    serverEvents = data.getJSONArray("serverEvents");
                    for (int i = 0; i < serverEvents.length(); i++) {
                        JSONObject event = serverEvents.getJSONObject(i);
                        Plotline.track(event.getString("eventName"), event.getJSONObject("properties"));
                    }
                } catch (JSONException e) {
                    DebugHelper.logException(e);
                }
            }

            if (data.has("res")) {
                try {
                    JSONArray resArray = data.getJSONArray("res");
                    for (int i = 0; i < resArray.length(); i++) {
                        // Each res entry must be a string. Prefetching starts for each entry, with
                        // no callback.
                        FlowViewUtils.prefetchImage(resArray.getString(i), context, null);
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }

            // Each callback has its own try, so one that throws doesn't stop the others. The list
            // is cleared afterwards, so each registered callback runs once.
            for (InitCallback initCallback : Plotline.getInstance().getInitCallbacks()) {
                try {
                    initCallback.onInitialized();
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }

            Plotline.getInstance().clearCallBacks();

            // Events queued before init are replayed in stored order, then cleared so they are not
            // replayed again.
            List<Pair<String, JSONObject>> preInitEvents = Plotline.getInstance().getPreInitEvents();
            for (Pair<String, JSONObject> preInitEvent : preInitEvents) {
                Plotline.track(preInitEvent.first, preInitEvent.second);
            }

            Plotline.getInstance().clearPreInitEvents();

            // Queued attributes are sent only when the object has at least one key.
            if (Plotline.getInstance().getPreInitAttributes().length() > 0) {
                Plotline.identify(Plotline.getInstance().getPreInitAttributes());
                Plotline.getInstance().clearPreInitAttributes();
            }

            Plotline.getInstance().getIdentityManager().loadIdentity(context);

            // These final flags have defaults and are set on every config. For example, a config
            // without shouldInitializeWebView still preloads the WebView.
            boolean shouldInitializeWebView = data.optBoolean("shouldInitializeWebView", true);
            if (shouldInitializeWebView) {
                JsonUtils.preloadWebView(context);
            }

            boolean shouldCheckAccessibilityNodeInfo = data.optBoolean("shouldCheckAccessibilityNodeInfo", true);
            Plotline.getInstance().setShouldCheckAccessibilityNodeInfo(shouldCheckAccessibilityNodeInfo);

            boolean shouldDisableFragmentExclusion = data.optBoolean("shouldDisableFragmentExclusion", false);
            Plotline.getInstance().setShouldDisableFragmentExclusion(shouldDisableFragmentExclusion);

            boolean shouldEnableDebugEvents = data.optBoolean("shouldEnableDebugEvents", false);
            Plotline.getInstance().setShouldEnableDebugEvents(shouldEnableDebugEvents);

            boolean shouldEnableImageFail = data.optBoolean("shouldEnableImageFail", true);
            Plotline.getInstance().setShouldEnableImageFail(shouldEnableImageFail);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
