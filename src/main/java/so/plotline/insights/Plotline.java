package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.room.Room;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.FlowValueWatcher;
import so.plotline.insights.Database.PrefsStore;
import so.plotline.insights.Database.UserDataCleaner;
import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.Database.WidgetData;
import so.plotline.insights.Database.WidgetsSaveTask;
import so.plotline.insights.FlowViews.Stories.StoriesAdapter;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.JsonUtils;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.Helpers.WebViewHelper;
import so.plotline.insights.Listeners.FeatureFlagsLoadedListener;
import so.plotline.insights.Listeners.InitCallback;
import so.plotline.insights.Listeners.PlotlineEventsListener;
import so.plotline.insights.Listeners.PlotlineRedirectListener;
import so.plotline.insights.Listeners.PlotlineRedirectUrlListener;
import so.plotline.insights.Modal.StudyDialog;
import so.plotline.insights.Models.ComposeCoordinate;
import so.plotline.insights.Models.DeviceInfo;
import so.plotline.insights.Models.FeatureFlagStore;
import so.plotline.insights.Models.FlowManager;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.IdentityManager;
import so.plotline.insights.Models.JourneyStore;
import so.plotline.insights.Models.StudyStore;
import so.plotline.insights.Models.SurveyQuestion;
import so.plotline.insights.Tasks.DecisionTask;
import so.plotline.insights.Tasks.EventsBatchUploader;
import so.plotline.insights.Tasks.PageInspector;
import so.plotline.insights.Tasks.TaskRunner;

/**
 * This is a singleton class constructed to hold and persist
 * configuration values which are independent of the surrounding context.
 */
public class Plotline {

    public static Plotline instance;  // Plotline singleton instance

    public Boolean initialized;

    public Boolean isFeatureFlagsLoaded = false; // To check whether feature flags are loaded or not.

    public Boolean studyShown; // if a study is already shown
    public Boolean isPaused;
    public Boolean shouldDisablePlotline; // if Plotline is disabled by user
    public Boolean shouldDetectOverlappingFragments; // if do we have to look for overlapping fragments to show the current fragment in screen
    public Boolean shouldRegisterAttributesEvents; // do we have to send attributes added events
    public Boolean shouldEnableFlows; // do we have to show flows or not
    public Boolean shouldEnableDebug; // do we have to output debug logs through SDK
    public Boolean shouldEnableDebugEvents; // do we have to output debug events through SDK
    public Boolean shouldEnableImageFail; // do we have to disable any flow which fails to load images
    public long searchIntervalMillis; // time gap between the 2 page inspector checks
    public long scrollIntervalMillis; // time gap after last scroll event to trigger page inspector
    public StyleHelper colorConfig;
    public int studyLandscapeWidth;
    public String apiKey = "";
    public String endpoint = "https://api.plotline.so";
    public String sLocale;
    public String metricEventsType;
    /**
     * Only disabledStepTypes is created here. The other three sets start null until the
     * constructor assigns them.
     */
    public Set<String> events, metricEvents, realtimeAttributes, disabledStepTypes = new HashSet<String>();
    public int sessionLimit;
    public int sessionCount;
    public Set<String> storedEvents;
    public Set<String> storedAttributes;
    public DeviceInfo defaultAttributes;
    public Set<String> attributes;
    public HashMap<String, ArrayList<JSONObject>> compositeCodeEventsMap;
    public List<InitCallback> initCallbacks;
    public List<FeatureFlagsLoadedListener> featureFlagsLoadedListeners;
    public List<PlotlineWidget.LoadCallback> widgetsReadyCallbacks;

    public List<Pair<String, JSONObject>> preInitEvents;
    public JSONObject preInitAttributes;
    /**
     * This is the cap on buffered pre-init events, enforced in addPreInitEvent.
     */
    public final int preInitLimit = 100;
    public List<FlowValueWatcher> attributeMonitors;

    public UserDatabase db;
    public PageInspector elementSearchTask;
    public DecisionTask decisionTask;

    public String currentPage = ""; // Stores the name of events tracked as pages

    public String framework = "NATIVE"; // Stores the framework name

    public Boolean isTestUser = false;
    public String testUserToken = "";

    public ActivityCallback activityCallback;
    public FlowController.PageCallback currentPageListener = null;
    public Map<Pair<String, String>, ComposeCoordinate> composeCoordinates = new HashMap<>();
    public Set<String> composeWidgets = new HashSet<>();

    public EventsBatchUploader eventsBatchUploader;

    public JSONObject pageCaptureUsers;
    public int minVideoAnalyticsDuration;

    public IdentityManager identityManager;
    public StudyStore studyStore;
    public List<WidgetData> widgetsData = new ArrayList<>();
    public WidgetsSaveTask.WidgetsDataListener widgetsDataListener = null;
    public FlowManager flowStore;
    public JourneyStore journeyStore;
    public FeatureFlagStore featureFlagStore;

    public PlotlineEventsListener plotlineEventListener = null;
    public PlotlineRedirectListener plotlineRedirectListener = null;
    public PlotlineRedirectUrlListener plotlineRedirectUrlListener = null;

    public boolean shouldDisableBackPressedListener = false;
    public boolean shouldPassthroughBackClicked = true;

    public boolean shouldAllowConcurrentTriggers = false;

    public boolean shouldCheckAccessibilityNodeInfo = true;
    public boolean shouldDisableFragmentExclusion = false;

    public boolean shouldDisableReflectionForLegacyCheck = false;

    // Map of flowId to <openTime, closeTime>
    public ConcurrentHashMap<String, Pair<Long, Long>> loadTimeMap = new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, Double> preloadedHeights = new ConcurrentHashMap<>();

    public Plotline() {
        initialized = false;
        studyShown = false;
        isPaused = false;
        shouldDisablePlotline = false;
        shouldDetectOverlappingFragments = false;
        shouldRegisterAttributesEvents = true;
        shouldEnableFlows = true;
        shouldEnableDebug = false;
        shouldEnableDebugEvents = false;
        shouldEnableImageFail = true;
        searchIntervalMillis = 1000;
        scrollIntervalMillis = 500;
        identityManager = new IdentityManager();
        defaultAttributes = new DeviceInfo();
        sLocale = "en";
        events = new HashSet<String>();
        attributes = new HashSet<String>();
        compositeCodeEventsMap = new HashMap<>();
        metricEventsType = "NONE";
        metricEvents = new HashSet<String>();
        realtimeAttributes = new HashSet<String>();
        // A sessionLimit of 0 means no flow limit. See incrementSessionCount and
        // hasExceededFlowsLimit.
        sessionLimit = 0;
        sessionCount = 0;
        storedEvents = new HashSet<String>();
        storedAttributes = new HashSet<String>();
        studyStore = new StudyStore();
        flowStore = new FlowManager();
        journeyStore = new JourneyStore();
        featureFlagStore = null;
        initCallbacks = new ArrayList<>();
        featureFlagsLoadedListeners = new ArrayList<>();
        widgetsReadyCallbacks = new ArrayList<>();
        preInitEvents = new ArrayList<>();
        preInitAttributes = new JSONObject();
        attributeMonitors = new ArrayList<>();
        colorConfig = new StyleHelper();
        // A width of -1 marks the landscape width as unset.
        studyLandscapeWidth = -1;
        currentPage = "";
        framework = "NATIVE";
        currentPageListener = null;
        composeCoordinates = new HashMap<>();
        composeWidgets = new HashSet<>();
        widgetsData = new ArrayList<>();
        widgetsDataListener = null;
        plotlineEventListener = null;
        plotlineRedirectListener = null;
        plotlineRedirectUrlListener = null;
        pageCaptureUsers = null;
        minVideoAnalyticsDuration = 0;
        shouldDisableBackPressedListener = false;
        shouldPassthroughBackClicked = true;
        shouldAllowConcurrentTriggers = false;
        shouldCheckAccessibilityNodeInfo = true;
        shouldDisableFragmentExclusion = false;
        shouldDisableReflectionForLegacyCheck = false;
        loadTimeMap = new ConcurrentHashMap<>();
        preloadedHeights = new ConcurrentHashMap<>();

    }

    /**
     * The lazy creation is not synchronized. Two threads hitting it first could each create an
     * instance, and the one assigned last wins.
     */
    public static Plotline getInstance() {
        if (instance == null) {
            instance = new Plotline();
        }
        return instance;
    }

    /**
     * Call when the Plotline's backPressed listener needs to be disable by the host app
     * @param shouldDisableBackPressedListener Pass true to disable Plotline's backPressed listener in the SDK
     */
    public static void setShouldDisableBackPressedListener(boolean shouldDisableBackPressedListener) {
        getInstance().shouldDisableBackPressedListener = shouldDisableBackPressedListener;
    }

    /**
     * Call when you have implemented passthrough of backPressedListener from Plotline's end to the main activity after dismissal of Plotline's modal dialog / WebView.
     * @param shouldPassthroughBackClicked Pass true to delegate the events to main activity after dismissal of Plotline's modal dialog / WebView
     */
    public static void setShouldPassthroughBackClicked(boolean shouldPassthroughBackClicked) {
        getInstance().shouldPassthroughBackClicked = shouldPassthroughBackClicked;
    }

    /**
     * Method which adds the compose elements to all elements map, keyed by the current page and the element tag.
     *
     * <p>
     *     <strong>Note:</strong> Ensure you call {@link #removeComposeCoordinates(String)} to clear this map, if you do not wish to continue inspecting these elements
     *     </p>
     * @param elementTag Tag to identify the composable
     * @param rect The coordinates of the element
     */
    public static void addComposeCoordinates(String elementTag, RectF rect) {
        addComposeCoordinates(elementTag, "", rect);
    }

    /**
     * Method which adds the compose elements to all elements map, keyed by the current page and the element tag.
     *
     * <p>
     *     <strong>Note:</strong> Ensure you call {@link #removeComposeCoordinates(String)} to clear the same, if you do not wish to continue inspecting these elements
     *     </p>
     * @param elementTag Tag to identify the composable
     * @param fragmentId Id of the fragment / component that contains the composable
     * @param rect The coordinates of the element
     */
    public static void addComposeCoordinates(String elementTag, String fragmentId, RectF rect) {
        try {
            // Coordinates are ignored while Plotline is disabled. Entries are keyed by the current
            // page and the tag, so the same tag on another page is a separate entry.
            if (!Plotline.getInstance().getShouldDisablePlotline())
                Plotline.getInstance().getComposeCoordinates().put(new Pair<>(Plotline.getInstance().getCurrentPage(), elementTag), new ComposeCoordinate(fragmentId, rect, System.currentTimeMillis()));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Method to remove compose coordinates for the given elementTag from the current page name.
     * @param elementTag Tag to identify the composable, which has to be removed
     */
    public static void removeComposeCoordinates(String elementTag) {
        // Removal uses the current page. Once the page has changed, this no longer matches an
        // entry that was added on the earlier page.
        Plotline.getInstance().getComposeCoordinates().remove(new Pair<>(Plotline.getInstance().getCurrentPage(), elementTag));
    }


    /**
     * Helper method to keep track of widgets added inside a screen
     */
    public static void addComposeWidget(String widgetId) {
        Plotline.getInstance().getComposeWidgets().add(widgetId);
    }

    /**
     * Call this method before doing any call to Plotline.
     *
     * @param context current android Activity
     * @param key REST API KEY
     * @param userId Internal User Id
     *
     */

    public static void init(Context context, String key, String userId) {

        if (context != null && context.getApplicationContext() != null) {
            // Lifecycle callbacks are registered only the first time through. A repeated init
            // reuses the existing ActivityCallback and does not register it twice.
            if (getInstance().activityCallback == null) {
                getInstance().activityCallback = new ActivityCallback();

                // This cast assumes the application context is an Application instance.
                final Application app = (Application) context.getApplicationContext();

                final Activity activity = Track.findActivity(context);
                if (activity != null) {
                    if (getInstance().activityCallback != null) {
                        try {
                            // Track the current activity on the main looper
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            // The current activity was already resumed before registration, so the
                            // lifecycle callbacks would miss it. It is tracked explicitly, and
                            // this is posted so it runs on the main thread.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        getInstance().activityCallback.trackActivity(activity);
                                    } catch (Exception e) {
                                        DebugHelper.logException(e);
                                    }
                                }
                            });
                        } catch (NullPointerException e) {
                            DebugHelper.logException(e);
                        }

                    }
                }

                // Registration comes after the posted tracking call. That call runs later on the
                // main looper, by which time the callback is attached.
                if (getInstance().activityCallback != null) {
                    app.registerActivityLifecycleCallbacks(getInstance().activityCallback);
                    app.registerComponentCallbacks(getInstance().activityCallback);
                }
            }
        }

        // The identity manager resolves the user id here, including the empty id from the
        // anonymous path. Init receives the resolved id rather than the raw argument.
        getInstance().getIdentityManager().initialize(context, userId);

        // With a null context or key, only identity setup happens and no initialization is
        // started.
        if (context != null && key != null) {
            Init.init(context, key, getInstance().getIdentityManager().getUserId());
        }
    }

    /**
     * Call this method before doing any call to Plotline.
     *
     * @param context current android Activity
     * @param key REST API KEY
     * @param userId Internal User Id
     * @param endpoint Plotline API endpoint
     */

    public static void init(Context context, String key, String userId, String endpoint) {

        if (endpoint != null) {
            getInstance().setEndpoint(endpoint);
        }

        init(context, key, userId);
    }

    /**
     * Call this method to initialize Plotline for anonymous users
     *
     * @param context current android Activity
     * @param key REST API KEY
     * @param deviceId optional Id given by the external source
     */

    public static void initAnonymousUser(Context context, String key, String deviceId) {
        try {
            // An empty deviceId, which is the default from the two-argument overload, leaves any
            // stored deviceId untouched. A null deviceId throws here and is logged, and init still
            // runs.
            if (!deviceId.isEmpty()) {
                PrefsStore.putString(context, "deviceId", deviceId);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }

        init(context, key);
    }

    /**
     * Call this method to initialize Plotline for anonymous users
     *
     * @param context current android Activity
     * @param key REST API KEY
     */

    public static void initAnonymousUser(Context context, String key) {
        initAnonymousUser(context, key, "");
    }

    /**
     * Call this method before doing any call to Plotline.
     *
     * @param context current android Activity
     * @param key REST API KEY
     */

    public static void init(Context context, String key) {
        init(context, key, "");
    }

    /**
     * Call this method to track events.
     *
     * @param event An internal identifier, generated by you in the app, which identifies a specific goal post of engagement. Examples include: questionnaire_completed, purchase etc. These events can also include custom data in them.
     * e.g. can be name of the screen: like "a:Homepage"
     */

    public static void track(String event) {
        if (event != null) {
            Track.track(event);
        }
    }

    /**
     * Call this method to track events.
     *
     * @param event An internal identifier, generated by you in the app, which identifies a specific goal post of engagement. Examples include: questionnaire_completed, purchase etc. These events can also include custom data in them.
     * e.g. can be name of the screen: like "a:Homepage"
     * @param data JsonObject with custom data.
     */

    public static void track(String event, JSONObject data) {
        if (event != null) {
            Track.track(event, data);
        }
    }


    /**
     * Call this method to track events.
     *
     * <p>
     *     Call this event with the context of the activity which is currently open.
     *     </p>
     *
     * @param event An internal identifier, generated by you in the app, which identifies a specific goal post of engagement. Examples include: questionnaire_completed, purchase etc. These events can also include custom data in them.
     * e.g. can be name of the screen: like "a:Homepage"
     * @param context The <code>Activity</code> in which the event is being called in
     */

    public static void track(String event, Context context) {
        if (event != null) {
            Track.trackEvent(event, null, context);
        }
    }


    /**
     * Call this method to track events.
     *
     * <p>
     *     Call this event with the context of the activity which is currently open.
     *     </p>
     *
     * @param event An internal identifier, generated by you in the app, which identifies a specific goal post of engagement. Examples include: questionnaire_completed, purchase etc. These events can also include custom data in them.
     * e.g. can be name of the screen: like "a:Homepage"
     * @param data JsonObject with custom data.
     * @param context The <code>Activity</code> in which the event is being called in
     */

    public static void track(String event, JSONObject data, Context context) {
        if (event != null) {
            Track.trackEvent(event, data, context);
        }
    }

    /**
     * Call this method to add attributes of users.
     *
     * @param data JSONObject with custom attributes data.
     */

    public static void identify(JSONObject data) {
        if (data != null) {
            Identify.identify(data);
        }
    }

    /**
     * Shows a sample study in the activity of the given context.
     *
     * @param context Current context to template the study
     */
    public static void showMockStudy(Context context) {
        List<SurveyQuestion> questions = SurveyQuestion.createSampleQuestions();
        BottomSheetDialog studyDialog;
        Activity activity = Track.findActivity(context);
        if (activity == null) // Block method execution, if activity/ context is null
            return;
        // The mock study is shown only when an Activity can be found from the context.
        studyDialog = StudyDialog.create(activity, "mockStudy", questions, true, "Thanks for your input", false);
        studyDialog.show();
    }

    /**
     * Default value for setting locale is English.
     * <p>
     *     This locale will be used for all the events fired from this point onwards<br />
     *     We recommend using {@link Plotline#setLocale(Context, String)}, as it allows for persistence of the locale across app launches
     *     </p>
     *
     * @param locale current locale
     */

    @Deprecated(forRemoval = true)
    public static void setLocale(String locale) {
        if (locale != null) {
            getInstance().setsLocale(locale);
        }
    }

    /**
     * Call this method set the locale of the current device user. Default value for setting locale is English.
     *
     * @param context current android activity
     * @param locale current locale
     */

    public static void setLocale(Context context, String locale) {
        if (locale != null) {
            getInstance().setsLocale(locale);
            PrefsStore.putString(context, "locale", locale);
        }
    }

    /**
     * Call this method with the color config of the Android app to enable Plotline to decide the color of text, button etc.
     *
     * @param color JSONObject of color configuration which will be used by Plotline.
     */

    public static void setColor(JSONObject color) {
        if (color != null) {
            getInstance().colorConfig.parseStyleJson(color);
        }
    }

    /**
     * Method which aims to aggregate screen / fragment names and allow for the same to be shown to the customer in the Plotline dashboard.
     *
     * <p>
     *     Shall internally forward the same to {@link #setCurrentPage(String)} and {@link #track(String)}
     * </p>
     * @param page page name to be aggregated for any future reference and also tracked as an event
     */

    public static void trackPage(String page) {
        if (page != null) {
            trackPage(page, null);
        }
    }

    /**
     * Method which aims to aggregate screen / fragment names and allow for the same to be shown to the customer in the Plotline dashboard.
     *
     * <p>
     *     Shall internally forward the same to {@link #setCurrentPage(String)} and {@link #track(String)}
     * </p>
     * @param page page name to be aggregated for any future reference and also tracked as an event
     * @param activity Activity in which the page is inspected
     */

    public static void trackPage(String page, Activity activity) {
        if (page != null) {
            // Page names are normalised to the "a:" event prefix, so "Home" and "a:Home" track as
            // the same page.
            if (!page.startsWith("a:"))
                // Added a: prefix, in case the client does not provide the same
                page = "a:" + page;
            // The current page is set before tracking. Because of this, the page listener and any
            // compose coordinates keyed by page already see the new name.
            Plotline.getInstance().setCurrentPage(page);
            // Forward request to track method, with the same
            Plotline.track(page);

            // Stop previous inspection, if any that is running
            if (Plotline.getInstance().getElementSearchTask() != null)
                Plotline.getInstance().getElementSearchTask().setStopped(true);

            // create new instance of page inspector for the current page
            Plotline.getInstance().elementSearchTask = new PageInspector(page);
            Plotline.getInstance().getElementSearchTask().inspectPage(activity);

            try {
                // getStudyShown is also true when Plotline is disabled, so this block can run even
                // with no flow open. It does nothing there only if no step is current.
                if (getInstance().getStudyShown()) {
                    final String finalPage = page;
                    Handler mainHandler = new Handler(Looper.getMainLooper());

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                FlowStep step = FlowController.getInstance().currentFlowStep;

                                // A step anchored to a client element is refreshed when it moves
                                // to a page that is not among its trigger events.
                                if (step != null && !step.clientElementId.isEmpty() && step.triggerEvents != null && !step.triggerEvents.contains(finalPage)) {
                                    // The current step is not triggered on the new page
                                    ActivityCallback.refreshActiveFlow();
                                }
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }

    /**
     * Method which sets the development platform that the app was developed in.
     *
     * @param framework name of the framework used
     */

    public static void setFramework(String framework) {
        if (framework != null) {
            Plotline.getInstance().setPlotlineFramework(framework);
        }
    }

    /**
     * Methods adds the application reference, to help further activity Lifecycle callbacks
     *
     * @param application application class, given by the Application extended class
     */
    public static void registerApplication(Application application) {
        // Like init, this registers an ActivityCallback only when none exists yet.
        if (application != null && getInstance().activityCallback == null) {
            getInstance().activityCallback = new ActivityCallback();
            if (getInstance().activityCallback != null) {
                application.registerActivityLifecycleCallbacks(getInstance().activityCallback);
                application.registerComponentCallbacks(getInstance().activityCallback);
            }
        }
    }

    /**
     * Method which returns the boolean value to check if the Plotline Survey is visible.
     *
     * @return Returns we are in the study.
     */

    public static boolean isPlotlineVisible() {
        return getInstance().getStudyShown();
    }

    /**
     * Method which configures the debugging of the interface.
     *
     * @param shouldDebug Debug YES / NO
     */

    public static void debug(boolean shouldDebug) {
        getInstance().setShouldEnableDebug(shouldDebug);
    }

    /**
     * Method which sets the WebView to be used by Plotline; passing null disables it
     *
     * @param wv WebView to be used
     */

    public static void setWebView(WebView wv) {
        // A null WebView disables the helper. The two-argument overload instead ignores null.
        if (wv != null) {
            WebViewHelper.getInstance().setWebView(wv, null);
        }
        else {
            WebViewHelper.getInstance().setEnabled(false);
        }
    }

    /**
     * Method which sets the WebView to be used by Plotline within the given activity
     *
     * @param wv WebView to be used
     * @param activity Current Activity context
     */

    public static void setWebView(WebView wv, Activity activity) {
        if (wv != null) {
            WebViewHelper.getInstance().setWebView(wv, activity);
        }
    }

    /**
     * Method to add a listener when Plotline events fired
     */

    public static void setPlotlineEventsListener(PlotlineEventsListener plotlineEventsListener) {
        getInstance().plotlineEventListener = plotlineEventsListener;
    }

    /**
     * Method to add a listener when Plotline redirects are triggered on click
     */

    public static void setPlotlineRedirectListener(PlotlineRedirectListener plotlineRedirectListener) {
        getInstance().plotlineRedirectListener = plotlineRedirectListener;
    }

    public static void setPlotlineRedirectUrlListener(PlotlineRedirectUrlListener plotlineRedirectUrlListener) {
        getInstance().plotlineRedirectUrlListener = plotlineRedirectUrlListener;
    }

    /**
     * Method to clear old data from plotline, used in case of changing / logging out of user accounts.
     *
     */
    @Deprecated(forRemoval = true)
    public static void logout() {
        // Unlike logout(Context), this stops background work but leaves identity and stored user
        // data in place.
        Plotline.getInstance().setInitialized(false);
        EventsBatchUploader.stop();
        DecisionTask.stopDecisionTask();
        ActivityCallback.refreshActiveFlow();
        // sending an empty list, to reset the widget data from storage
        TaskRunner.execute(new WidgetsSaveTask(new JSONArray()));
    }


    public static void logout(Context context) {
        try {
            Plotline.getInstance().setInitialized(false);
            EventsBatchUploader.stop();
            DecisionTask.stopDecisionTask();
            ActivityCallback.refreshActiveFlow();
            // sending an empty list, to reset the widget data from storage
            TaskRunner.execute(new WidgetsSaveTask(new JSONArray()));

            // Identity is reset and user data cleared only after uploads and decisions have
            // stopped, so pending work does not write under the old user.
            getInstance().getIdentityManager().reset(context);
            UserDataCleaner.clear(context);
        }
        catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Toggle turn on and off actual Plotline survey pop-ups
     *
     * @param value boolean to indicate whether to disable
     */
    public static void setShouldDisablePlotline(Boolean value) {
        try {
            getInstance().shouldDisablePlotline = value;
            // Only disabling refreshes the active flow and stops element search, when a search task
            // exists.
            if (value) {
                ActivityCallback.refreshActiveFlow();
                // Stop element search tasks, to prevent any queue building
                if (getInstance().getElementSearchTask() != null)
                    getInstance().getElementSearchTask().setStopped(true);
                JsonUtils.trackEvent(
                        "Plotline Disabled",
                        new JSONObject(),
                        new JSONObject()
                );
            }
            else {
                // turning plotline back on
                JsonUtils.trackEvent(
                        "Plotline Enabled",
                        new JSONObject(),
                        new JSONObject()
                );
            }
        }
        catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Disables plotline on specified step types.
     *
     * @param disabledSteps An array of the steps types you wish to disable.
     *
     */
    public static void setDisabledStepTypes (String[] disabledSteps) {
        if (disabledSteps != null) {
            try {
                // Step types accumulate across calls, and duplicates collapse in the set. Only
                // enableAllCampaignTypes clears them.
                for (String stepType : disabledSteps)
                    getInstance().disabledStepTypes.add(stepType);
                // new JSONArray(Object) needs API 19, so the event is logged only on KITKAT and
                // later. The step types themselves are still recorded on every version.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    JsonUtils.trackEvent("Plotline Disabled",
                        new JSONObject().put("stepTypes", new JSONArray(disabledSteps)),
                        new JSONObject());
                }
            }
            catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }

    /**
     *
     * @return The set of step types which are disabled in the SDK.
     */

    public static Set<String> getDisabledStepTypes () {
        return getInstance().disabledStepTypes;
    }

    /**
     * Enables all campaign types that have been previously disabled by calling
     * setDisabledStepTypes().
     */

    public static void enableAllCampaignTypes () {
        try {
            // Clear all disabled types
            getInstance().disabledStepTypes.clear();
            JsonUtils.trackEvent(
                    "Plotline Enabled",
                    new JSONObject().put("allStepTypes", true),
                    new JSONObject()
            );
        }
        catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Notifies the sdk that the screen has scrolled and any step with "when shown" trigger may be available in screen.
     */

    public static void notifyScroll() {
        if (getInstance().getElementSearchTask() != null) {
            getInstance().getElementSearchTask().onScrolled();
        }
    }

    /**
     * Show a Plotline story which has been setup in the Plotline App
     *
     * @param activity Activity to show the story in
     * @param storyName Id of the story to show
     * @param slideId Id of the slide to show
     */
    public static void showStory(Context activity, String storyName, String slideId) {
        StoriesAdapter.showStoriesIfReady(activity, storyName, slideId);
    }

    /**
     * Clears out the cache of stored widget data
     */
    public static void clearWidgetData(Context context) {
        PlotlineWidget.clearWidgetData(context);
    }

    /**
     * Sets whether overlapping fragments should be detected.
     *
     * @param detectOverlaps Boolean specifying whether or not to check for fragment overlaps
     */
    public static void setShouldDetectOverlappingFragments(boolean detectOverlaps) {
        getInstance().shouldDetectOverlappingFragments = detectOverlaps;
    }

    /**
     * Evaluate whether a feature is enabled for a specific flag value.
     *
     * @param flagKey Key for which to check data for
     * @return Boolean indicating if the feature is enabled or not
     */
    public static Boolean isFeatureEnabled(String flagKey) {
        return FeatureFlagStore.isFeatureEnabled(flagKey);
    }

    /**
     * Get flag variant key for an experiment.
     * @param flagKey Key for which to get data for
     * @return Variant ID of the experiment
     */
    public static String getFeatureFlag(String flagKey) {
        return FeatureFlagStore.getVariantId(flagKey);
    }

    /**
     * Get payload value for an experiment.
     * @param flagKey Key for which to get data for
     * @return JSON Payload set for the matching experiment
     */
    public static String getFeatureFlagPayload(String flagKey) {
        return FeatureFlagStore.getPayload(flagKey);
    }

    /**
     * Set listener to know when Feature flags are loaded, can also be used to run code after the flag load is complete. A max of 15 listeners can be registered before the flags load.
     *
     * @param listener listener for which a callback is to be registered
     */
    public static void setOnFeatureFlagsLoadedListener(FeatureFlagsLoadedListener listener) {
        try {
            Handler mainHandler = new Handler(Looper.getMainLooper());

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A null listener is discarded inside the posted runnable, so it never reaches
                    // the stored list.
                    if (listener == null)
                        return;
                    // Check if flags are already loaded
                    if (getInstance().getIsFeatureFlagsLoaded()) {
                        listener.onLoaded();
                        return;
                    }
                    // Add to storage, max of 15 listeners
                    if (getInstance().featureFlagsLoadedListeners.size() < 15)
                        getInstance().featureFlagsLoadedListeners.add(listener);
                }
            });
        }
        catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public boolean getShouldDisableBackPressedListener() {
        return shouldDisableBackPressedListener;
    }

    public boolean getShouldPassthroughBackClicked() {
        return shouldPassthroughBackClicked;
    }

    public boolean getShouldCheckAccessibilityNodeInfo() {
        return shouldCheckAccessibilityNodeInfo;
    }

    public boolean getShouldDisableFragmentExclusion() {
        return shouldDisableFragmentExclusion;
    }

    public String getApiKey() {
        return this.apiKey;
    }

    public void setApiKey(String sApiKey) {
        this.apiKey = sApiKey;
    }

    public String getEndpoint() {
        return this.endpoint;
    }

    public void setEndpoint(String sEndpoint) {
        this.endpoint = sEndpoint;
    }

    public DeviceInfo getDefaultAttributes() {
        return defaultAttributes;
    }

    public String getsLocale() {
        return sLocale;
    }

    public ActivityCallback getActivityCallback() {
        return activityCallback;
    }

    /**
     * Every locale change is also sent as a "locale" attribute through identify.
     */
    public void setsLocale(String sLocale) {
        this.sLocale = sLocale;
        // Identify the new locale
        try {
            Plotline.identify(new JSONObject().put("locale", sLocale));
        } catch (JSONException e) {
        }
    }

    public Set<String> getEvents() {
        return this.events;
    }

    public void setEvents(Set<String> sEvents) {
        // Null is ignored here and in the other set-if-not-null setters, so these collections are
        // never replaced with null.
        if (sEvents != null)
            this.events = sEvents;
    }

    public Set<String> getMetricEvents() {
        return this.metricEvents;
    }

    public void setsMetricEvents(Set<String> sMetricEvents) {
        if (sMetricEvents != null)
            this.metricEvents = sMetricEvents;
    }

    public Set<String> getRealtimeAttributes() {
        return this.realtimeAttributes;
    }

    public void setsRealtimeAttributes(Set<String> sRealtimeAttributes) {
        if (sRealtimeAttributes != null)
            this.realtimeAttributes = sRealtimeAttributes;
    }

    public  void setSessionLimit(int sLimit) {
        this.sessionLimit = sLimit;
    }

    public  void incrementSessionCount() {
        try {
            // When sessionLimit is 0, the limit counts as unset. The counter is then frozen, and
            // hasExceededFlowsLimit always reports false.
            if (this.sessionLimit == 0) {
                return; // Do not increment if limit not set
            }
            this.sessionCount++;
            DebugHelper.log("Incremented Session Count:" + this.sessionCount);
        }
        catch (Exception e) {

        }
    }

    public void setShouldCheckAccessibilityNodeInfo(boolean value) { shouldCheckAccessibilityNodeInfo = value; }

    public void setShouldDisableFragmentExclusion(boolean value) { shouldDisableFragmentExclusion = value; }

    public void resetSessionCount() {
        this.sessionCount = 0;
    }

    public boolean hasExceededFlowsLimit() {
        int currentLimit;
        try {
            currentLimit = this.sessionLimit;
            if (currentLimit == 0) {
                return false;
            }
            int currentCount = this.sessionCount;
            // The limit is reached at equality. With a limit of 3, the third increment makes this
            // return true.
            if (currentCount >= currentLimit) {
                return true;
            }
        }
        catch (Exception e) {

        }
        return false;
    }

    public Set<String> getStoredEvents() {
        return this.storedEvents;
    }

    public void setStoredEvents(Set<String> sEvents) {
        if (sEvents != null)
            this.storedEvents = sEvents;
    }

    public Set<String> getStoredAttributes() {
        return this.storedAttributes;
    }

    public void setStoredAttributes(Set<String> sAttributes) {
        if (sAttributes != null)
            this.storedAttributes = sAttributes;
    }

    public String getMetricEventsType() { return  this.metricEventsType; }

    public void setsMetricEventsType(String sMetricEventsType) {
        if (sMetricEventsType != null) {
            this.metricEventsType = sMetricEventsType;
        }
    }

    public void setShouldEnableDebug(boolean shouldEnableLog) {
        shouldEnableDebug = shouldEnableLog;
    }

    public boolean getShouldEnableDebug() {
        return shouldEnableDebug;
    }

    public void setShouldEnableDebugEvents(boolean shouldEnableLog) {
        shouldEnableDebugEvents = shouldEnableLog;
    }

    public boolean getShouldEnableImageFail() {
        return shouldEnableImageFail;
    }

    public void setShouldEnableImageFail(boolean shouldEnableFail) {
        shouldEnableImageFail = shouldEnableFail;
    }

    public boolean getShouldEnableDebugEvents() {
        return shouldEnableDebugEvents;
    }

    public long getSearchIntervalMillis() {
        return searchIntervalMillis;
    }

    public void setSearchIntervalMillis(long intervalMillis) {
        searchIntervalMillis = intervalMillis;
    }

    public long getScrollIntervalMillis() {
        return scrollIntervalMillis;
    }

    public void setScrollIntervalMillis(long intervalMillis) {
        scrollIntervalMillis = intervalMillis;
    }

    public Set<String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Set<String> sAttributes) {
        if (sAttributes != null)
            attributes = sAttributes;
    }

    public HashMap<String, ArrayList<JSONObject>> getCompositeCodeEventsMap() {
        return compositeCodeEventsMap;
    }

    public void setCompositeCodeEventsMap(HashMap<String, ArrayList<JSONObject>> sCompositeCodeEventsMap) {
        if (sCompositeCodeEventsMap != null)
            compositeCodeEventsMap = sCompositeCodeEventsMap;
    }

    public StudyStore getStudyStore() {
        return studyStore;
    }

    public FlowManager getFlowStore() {
        return flowStore;
    }

    public JourneyStore getJourneyStore() {
        return journeyStore;
    }

    public FeatureFlagStore getFeatureFlagStore() {
        return featureFlagStore;
    }

    public void setFeatureFlagStore(FeatureFlagStore store) {
        featureFlagStore = store;
    }

    public  PageInspector getElementSearchTask() {
        return elementSearchTask;
    }

    public JSONObject getPageCaptureUsers() {
        return this.pageCaptureUsers;
    }

    public void setPageCaptureUsers(JSONObject pageCaptureUsersInput) {
        this.pageCaptureUsers = pageCaptureUsersInput;
    }

    public int getMinVideoAnalyticsDuration() {
        return minVideoAnalyticsDuration;
    }

    public void setMinVideoAnalyticsDuration(int durationSeconds) {
        this.minVideoAnalyticsDuration = durationSeconds;
    }

    public IdentityManager getIdentityManager() {
        return identityManager;
    }

    public ConcurrentHashMap<String, Pair<Long, Long>> getLoadTimeMap() {
        return loadTimeMap;
    }

    public ConcurrentHashMap<String, Double> getPreloadedHeights() {
        return preloadedHeights;
    }

    /**
     * This is synchronized and returns early once db is set, so concurrent callers build only one
     * Room instance. The application context is used so that no Activity is held.
     */
    public synchronized void initializeDb(Context context) {
        if (db != null) {
            return;
        }
 
        // Each migration must advance exactly one version and be registered in the builder below.
        // A missing step leaves Room with no path from older installs to the current version.
        Migration MIGRATION_1_2 = new Migration(1, 2) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                // ALTER TABLE ADD COLUMN fails if the column already exists. Because of that,
                // these steps depend on Room running each migration only once per version step.
                database.execSQL("ALTER TABLE events ADD COLUMN timestamps TEXT");
                database.execSQL("CREATE TABLE IF NOT EXISTS `widget_data` (`clientElementId` TEXT NOT NULL, `widgetData` TEXT, `lastUpdated` INTEGER, PRIMARY KEY(`clientElementId`))");
            }
        };

        Migration MIGRATION_2_3 = new Migration(2, 3) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `init_data` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `initData` TEXT)");
            }
        };

        Migration MIGRATION_3_4 = new Migration(3, 4) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `storyview` (`storyId` TEXT NOT NULL PRIMARY KEY, `last_viewed_slide_index` INTEGER, `lastUpdated` INTEGER)");
                database.execSQL("ALTER TABLE events ADD COLUMN properties TEXT");
            }
        };

        Migration MIGRATION_4_5 = new Migration(4, 5) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                database.execSQL("ALTER TABLE `init_data` ADD COLUMN `ttl` INTEGER");
                database.execSQL("ALTER TABLE `init_data` ADD COLUMN `lastInitTime` INTEGER");
            }
        };

        Migration MIGRATION_5_6 = new Migration(5, 6) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `stored_events` (`eventId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `eventName` TEXT, `eventProperties` TEXT, `timestamp` INTEGER)");
            }
        };

        Migration MIGRATION_6_7 = new Migration(6, 7) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `feature_flags` (`featureFlagId` TEXT PRIMARY KEY NOT NULL, `key` TEXT, `inTargetGroup` INTEGER, `experimentType` TEXT, `variantId` TEXT, `payload` TEXT)");
            }
        };

        // The file name stays "event-db-4" while the schema version climbs through the migrations.
        // Renaming it would open a new empty database rather than migrate the existing one.
        db = Room.databaseBuilder(context.getApplicationContext(),
                UserDatabase.class, "event-db-4").addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7)
                .build();
    }

    public UserDatabase getDb() {
        return db;
    }

    public Boolean getInitialized() {
        return initialized;
    }

    public void setInitialized(Boolean initialized) {
        this.initialized = initialized;
    }

    public Boolean getIsFeatureFlagsLoaded() {
        return isFeatureFlagsLoaded;
    }

    public void setIsFeatureFlagsLoaded(Boolean isFeatureFlagsLoaded) {
        this.isFeatureFlagsLoaded = isFeatureFlagsLoaded;
    }

    public Activity getResumedActivity() {
        // Reads getCurrentActivity twice, and the second read is the one returned.
        if (this.activityCallback != null && this.activityCallback.getCurrentActivity() != null)
            return this.activityCallback.getCurrentActivity();
        return null;
    }

    public List<Fragment> getCurrentFragments() {
        // Fragments come from the callback only when a current activity exists. Otherwise this
        // returns null, not an empty list.
        if (this.activityCallback != null && this.activityCallback.getCurrentActivity() != null)
            return this.activityCallback.getActiveFragments();
        return null;
    }

    /**
     * Reports a study as shown whenever Plotline is disabled, so every caller that checks this
     * (isPlotlineVisible, trackPage) treats a disabled SDK as busy and does not start new work.
     */
    public Boolean getStudyShown() {
        return (studyShown || shouldDisablePlotline);
    }

    public Boolean getShouldDisablePlotline() {
        return shouldDisablePlotline;
    }

    public Boolean getShouldDetectOverlappingFragments() {
        return shouldDetectOverlappingFragments;
    }

    public void setStudyShown(Boolean study_shown) {
        studyShown = study_shown;
    }

    public Boolean shouldRegisterAttributesEvents() { return shouldRegisterAttributesEvents; }

    public void setShouldRegisterAttributesEvents(Boolean registerEvents) {
        shouldRegisterAttributesEvents = registerEvents;
    }

    public Boolean getShouldEnableFlows() {
        return shouldEnableFlows;
    }

    public void setShouldEnableFlows(Boolean shouldEnableFlows) {
        this.shouldEnableFlows = shouldEnableFlows;
    }

    public Boolean getShouldAllowConcurrentTriggers() { return shouldAllowConcurrentTriggers; }

    public void setShouldAllowConcurrentTriggers(Boolean value) { shouldAllowConcurrentTriggers = value; }

    public Boolean getShouldUseLegacyMaterial() {

        // The reflection probe runs only while reflection is allowed. With it disabled this always
        // returns false, so the non-legacy path is assumed without checking.
        if (!shouldDisableReflectionForLegacyCheck) {
            boolean isMaterialAvailable = true;
            try {
                // The lookup is repeated on every call, and the result is not cached. The legacy
                // path is chosen only when MaterialTextView cannot be loaded.
                Class.forName("com.google.android.material.textview.MaterialTextView");
            } catch (ClassNotFoundException e) {
                isMaterialAvailable = false;
                DebugHelper.log("MaterialTextView is disabled");
            }

            return !isMaterialAvailable;
        }
        return false;
    }

    public void setShouldDisableReflectionForLegacyCheck(Boolean value) { shouldDisableReflectionForLegacyCheck = value; }

    public void registerInitCallback(InitCallback callback) {
        try {
            // Allow only upto 15 init callbacks
            if (initCallbacks.size() < 15)
                initCallbacks.add(callback);
        }
        catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public List<InitCallback> getInitCallbacks() {
        return initCallbacks;
    }

    public void clearCallBacks() {
        initCallbacks = new ArrayList<>();
    }

    public List<FeatureFlagsLoadedListener> getFeatureFlagsLoadedListeners() {
        return featureFlagsLoadedListeners;
    }

    public void clearFeatureFlagsLoadedListeners() {
        try {
            featureFlagsLoadedListeners.clear();
        }
        catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void registerWidgetReadyCallback(PlotlineWidget.LoadCallback callback) {
        try {
            // Widget callbacks are queued only before init completes. Once initialized is true,
            // later registrations are silently dropped.
            if (!initialized)
                widgetsReadyCallbacks.add(callback);
        }
        catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public List<PlotlineWidget.LoadCallback> getWidgetsReadyCallbacks() {
        return widgetsReadyCallbacks;
    }

    public void clearWidgetReadyCallBacks() {
        widgetsReadyCallbacks = new ArrayList<>();
    }

    public void addPreInitEvent(String event, JSONObject properties) {
        try {
            Pair<String, JSONObject> eventObj = new Pair<>(event, properties);
            // Allow only upto 100 pre-init events
            if (preInitEvents.size() >= preInitLimit)
                preInitEvents.remove(0);
            preInitEvents.add(eventObj);
        }
        catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public List<Pair<String, JSONObject>> getPreInitEvents() {
        // Returns a copy, so the caller can iterate it while new pre-init events are appended or
        // cleared.
        return new ArrayList<>(preInitEvents);
    }

    public void clearPreInitEvents() {
        preInitEvents = new ArrayList<>();
    }

    public void addPreInitAttributes(JSONObject attrs) {
        // Attributes identified before init accumulate into one object through JsonUtils.mergeJson
        // until clearPreInitAttributes resets it.
        preInitAttributes = JsonUtils.mergeJson(preInitAttributes, attrs);
    }

    public JSONObject getPreInitAttributes() {
        return preInitAttributes;
    }

    public void clearPreInitAttributes() {
        preInitAttributes = new JSONObject();
    }

    public List<FlowValueWatcher> getAttributeMonitors() {
        return attributeMonitors;
    }

    public Map<Pair<String, String>, ComposeCoordinate> getComposeCoordinates() {
        return composeCoordinates;
    }

    public Set<String> getComposeWidgets() {
        return composeWidgets;
    }

    public void setIsTestUser(Boolean sIsTestUser) {
        isTestUser = sIsTestUser;
    }

    public void setTestUserToken(String token) {
        testUserToken = token;
    }

    public String getTestUserToken() { return testUserToken; }

    public Boolean getIsTestUser() {
        return isTestUser;
    }

    /**
     * This is the string value sent as a header: "yes" for test users, "no" otherwise.
     */
    public String getIsTestUserHeader() {
        if (isTestUser == true) {
            return "yes";
        }
        return "no";
    }

    public String getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(String page) {
        currentPage = page;

        // Forward page call back to Flow Controller, if required
        if (currentPageListener != null)
            currentPageListener.onPageChanged(currentPage);
    }

    public void setCurrentPageListener(FlowController.PageCallback listener) {
        this.currentPageListener = listener;
    }

    public String getFramework() {
        return this.framework;
    }

    public void setPlotlineFramework(String framework) {
        this.framework = framework;
    }

    public void setEventsBatchUploader(EventsBatchUploader eventsBatchUploader) {
        this.eventsBatchUploader = eventsBatchUploader;
    }

    public EventsBatchUploader getEventsBatchUploader() {
        return this.eventsBatchUploader;
    }

    public void setDecisionScheduler(DecisionTask task) {
        this.decisionTask = task;
    }

    public DecisionTask getDecisionTask() {
        return this.decisionTask;
    }

    public void setStudyLandscapeWidth(int width) {
        studyLandscapeWidth = width;
    }

    public int getStudyLandscapeWidth() {
        return studyLandscapeWidth;
    }

    public List<WidgetData> getWidgetsData() {
        return this.widgetsData;
    }

    public void setWidgetsData(List<WidgetData> widgetsData) {
        this.widgetsData = widgetsData;
    }

    public WidgetsSaveTask.WidgetsDataListener getWidgetsDataListener() {
        return this.widgetsDataListener;
    }

    public void setWidgetsDataListener(WidgetsSaveTask.WidgetsDataListener widgetsDataListener) {
        this.widgetsDataListener = widgetsDataListener;
    }

    public void setDefaultAttributes(String appVersion, String androidVersion, String appVersionCode,
                                     String deviceModel, String deviceManufacturer) {
        getDefaultAttributes().setAppVersion(appVersion);
        getDefaultAttributes().setAndroidVersion(androidVersion);
        getDefaultAttributes().setAppVersionCode(appVersionCode);
        getDefaultAttributes().setDeviceModel(deviceModel);
        getDefaultAttributes().setDeviceManufacturer(deviceManufacturer);
    }

    public PlotlineEventsListener getPlotlineEventListener() {
        // This and the other listener getters read from the singleton, not from this object.
        return getInstance().plotlineEventListener;
    }

    public PlotlineRedirectListener getPlotlineRedirectListener() {
        return getInstance().plotlineRedirectListener;
    }

    public PlotlineRedirectUrlListener getPlotlineRedirectUrlListener() {
        return getInstance().plotlineRedirectUrlListener;
    }
}
