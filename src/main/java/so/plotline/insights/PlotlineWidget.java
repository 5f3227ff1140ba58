/*
 * An Android LinearLayout that loads the stored widget campaign for its element id on a background
 * task and shows it as either a stories carousel, optionally under a header step, or a single flow
 * step view. renderView is the entry point. It can first apply a placeholder minimum height and
 * loader animation, and it falls back to the view's resource entry name when no element id was
 * given; test users see a labeled banner instead of any campaign. Content is built on the main
 * looper, and click effects from built views are handled by effect type and reported through
 * InsightsApi. Each render ends by passing the measured size in dp, or 0 by 0 on failure, to
 * widgetListener. widgetId, flowStepId and storyIds record what is on screen, so
 * checkForWidgetChange can tell the readiness callback or the refresh loop whether to reload.
 */
package so.plotline.insights;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Database.FlowValueWatcher;
import so.plotline.insights.Database.WidgetLoadTask;
import so.plotline.insights.Database.WidgetsSaveTask;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.FlowViews.FlowViewUtils;
import so.plotline.insights.FlowViews.PlotlineWidgetListener;
import so.plotline.insights.FlowViews.Stories.StoriesRecyclerView;
import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.JsonUtils;
import so.plotline.insights.Helpers.LottieCache;
import so.plotline.insights.Helpers.MapBuilder;
import so.plotline.insights.Helpers.ReadyNotifier;
import so.plotline.insights.Helpers.ResourceLoader;
import so.plotline.insights.Helpers.WidgetRefreshListener;
import so.plotline.insights.Listeners.PlotlineWidgetChangeListener;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.WidgetCampaign;
import so.plotline.insights.Network.InsightsApi;
import so.plotline.insights.Tasks.TaskRunner;

/**
 * Every constructor sizes the widget to match the parent's width and wrap its content, inflates
 * the shared layout into itself, then registers for readiness refreshes and widget-ready
 * callbacks; registration failures are only logged, so construction itself never fails on them.
 */
public class PlotlineWidget extends LinearLayout {

    /**
     * Campaign id of the DEFAULT widget last loaded, or null after clearWidgetState;
     * checkForWidgetChange compares fresh loads against it, and click reports send an empty string
     * when it is null.
     */
    public String widgetId;
    /**
     * Step id of the DEFAULT step last loaded; it is assigned only when the loaded campaign has a
     * step.
     */
    public String flowStepId;
    /**
     * Story ids of the last STORIES campaign; compared with set equality, so a reordering of the
     * same stories does not count as a change.
     */
    public Set<String> storyIds = new HashSet<>();

    /**
     * The view built by the last renderStoriesWithHeader or loadView; the layout listeners read
     * this field to measure and report the widget size.
     */
    public View widgetView;
    /**
     * Key matched against a campaign's clientElementId and looked up in the preloaded heights map;
     * it is also kept as the view tag.
     */
    public String elementId;
    public PlotlineWidgetListener widgetListener;
    public ReadyNotifier readyNotifier = ReadyNotifier.getInstance();
    /**
     * Placeholder animation added by setPreloadedHeight and removed, then set to null, by
     * resetPreloadedHeight.
     */
    public LottieAnimationView loaderView;
    /**
     * Labels of the last loaded campaign, attached to the DEFAULT show report and to every click
     * report.
     */
    public JSONObject analyticsData;
    /**
     * Static, so it is shared by all widget instances for the life of the process and a show event
     * goes out at most once per key. Story groups use the element id as the key and DEFAULT steps
     * use "campaignId_stepId".
     */
    public static final HashSet<String> shownStoryGroups = new HashSet<>();
    /**
     * Created only when a loaded DEFAULT campaign asks for refresh; while null, runRefreshLoop
     * does nothing.
     */
    public Handler refreshHandler = null;

    /**
     * elementId is set before the first render, so the load uses it directly instead of the
     * resource entry name.
     */
    public PlotlineWidget(Context context, String elementId) {
        super(context);
        this.setTag(elementId);
        this.elementId = elementId;

        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.plotline_view_layout, this, true);

        // renderView() clears any children and applies the preloaded minimum height before the
        // campaign arrives.
        renderView();

        try {
            // The notifier gets only a weak reference, so it is the renderListener field that
            // keeps the listener reachable while this widget lives.
            readyNotifier.addListener(new WeakReference<WidgetRefreshListener>(renderListener));
            registerCallback();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * No element id is set and no render runs here; content appears only after setElementId or a
     * readiness refresh through renderListener, which then tries the resource entry name of the
     * view's id.
     */
    public PlotlineWidget(Context context) {
        super(context);

        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.plotline_view_layout, this, true);

        try {
            readyNotifier.addListener(new WeakReference<WidgetRefreshListener>(renderListener));
            registerCallback();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * The listener is stored before the first render so that render's onWidgetReady result reaches
     * it.
     */
    public PlotlineWidget(Context context, String elementId, PlotlineWidgetListener listener) {
        super(context);
        this.setTag(elementId);
        this.elementId = elementId;
        this.widgetListener = listener;

        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.plotline_view_layout, this, true);

        renderView();
        try {
            readyNotifier.addListener(new WeakReference<WidgetRefreshListener>(renderListener));
            registerCallback();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Used for XML inflation; elementId is still null, so renderView derives it from the resource
     * entry name of this view's id, and a view with no id leaves it null and loads nothing.
     */
    public PlotlineWidget(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));


        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.plotline_view_layout, this, true);

        renderView();

        try {
            readyNotifier.addListener(new WeakReference<WidgetRefreshListener>(renderListener));
            registerCallback();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Initializes the database with the given context, then runs a save of an empty JSON array on
     * the task runner; an exception from either step is only logged.
     */
    public static void clearWidgetData(Context context) {
        try {
            Plotline.getInstance().initializeDb(context);
            TaskRunner.execute(new WidgetsSaveTask(new JSONArray()));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Sends the STORY_GROUP show event keyed by elementId only the first time that id is seen in
     * the process, so a second widget with the same element id sends nothing.
     */
    public final void trackStoryGroupShown() {
        if (!shownStoryGroups.contains(elementId)) {
            InsightsApi.sendFlowAction("STORY_GROUP", elementId, null, "show", "", false, null, null, null, null);
            shownStoryGroups.add(elementId);
        }
    }

    /**
     * A null header makes the bare StoriesRecyclerView the whole widget view.
     */
    public final void renderStories(WidgetCampaign widget) {
        renderStoriesWithHeader(widget, null);
    }

    public final void renderStoriesWithHeader(WidgetCampaign widget, FlowStep widgetHeader) {
        // All view work is posted to the main looper, so it runs on the UI thread whichever thread
        // the load or resource callbacks arrive on.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            // Drops the placeholder minimum height and loader before real content goes in.
            resetPreloadedHeight();
            if (widgetHeader != null) {
                // With a header, header and stories are stacked in a vertical wrapper, and that
                // wrapper becomes widgetView.
                LinearLayout parentLayout = new LinearLayout(getContext());
                parentLayout.setOrientation(LinearLayout.VERTICAL);
                parentLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT)

                );

                // Click callback from the header view: the effect picks a local side effect, and
                // every non-null effect is then reported below.
                View headerView = FlowViewBuilder.createFlowView(getContext(), widgetHeader, (stepId, action, effect, target, platform, requireDismiss, isDismissed) -> {
                    // Stays null except for REWARD on ANDROID, where it carries the target into
                    // the click report.
                    String urlActionType = null;
                    if (effect != null) {
                        switch (effect) {
                            case "REDIRECT":
                                // Runs only for a non-null target on the ANDROID platform.
                                if (target != null && "ANDROID".equals(platform)) {
                                    // Any failure, such as no activity able to handle the URI, is
                                    // logged, and the click is still reported below.
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(target));
                                        Activity context = Track.findActivity(getContext());
                                        context.startActivity(intent);
                                    } catch (Exception e) {
                                        DebugHelper.logException(e);
                                    }
                                }
                                break;
                            // target is JSON whose copyText is placed on the clipboard and whose
                            // copyToast is shown; for example
                            // {"copyText":"SAVE10","copyToast":"Copied"} copies SAVE10 and toasts
                            // Copied. getString throws on a missing key, so without copyToast the
                            // clip is set but no toast appears.
                            case "COPY_TEXT":
                                if (target != null) {
                                    try {
                                        JSONObject data = new JSONObject(target);
                                        Activity context = Track.findActivity(getContext());
                                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("Plotline", data.getString("copyText"));
                                        clipboard.setPrimaryClip(clip);
                                        Toast.makeText(context, data.getString("copyToast"), Toast.LENGTH_LONG).show();
                                    } catch (Exception e) {
                                        DebugHelper.logException(e);
                                    }
                                }
                                break;
                            // No local action; the target is only forwarded as urlActionType in
                            // the click report.
                            case "REWARD":
                                if (target != null && "ANDROID".equals(platform)) {
                                    urlActionType = target;
                                }
                                break;
                            // eventName is required and properties is optional, defaulting to an
                            // empty object; for example {"eventName":"cta_tap"} calls
                            // track("cta_tap", {}).
                            case "TRACK_EVENT":
                                if (target != null) {
                                    JSONObject data = null;
                                    try {
                                        data = new JSONObject(target);
                                        String eventNameTrack = data.getString("eventName");
                                        JSONObject properties = new JSONObject();
                                        if (data.has("properties")) {
                                            properties = data.getJSONObject("properties");
                                        }
                                        Plotline.track(eventNameTrack, properties);
                                    } catch (Exception e) {
                                        DebugHelper.logException(e);
                                    }
                                }
                                break;
                            // The whole parsed target object is passed to identify.
                            case "IDENTIFY_USER":
                                if (target != null) {
                                    try {
                                        JSONObject identifyData = new JSONObject(target);
                                        Plotline.identify(identifyData);
                                    } catch (Exception e) {
                                        DebugHelper.logException(e);
                                    }
                                }
                                break;
                            // target must be non-null even though its value is not read; the
                            // settings redirect uses only the resolved activity.
                            case "REDIRECT_TO_SETTINGS":
                                if (target != null) {
                                    try {
                                        Activity context = Track.findActivity(getContext());
                                        PlotlinePush.redirectToSettings(context);
                                    } catch (Exception e) {
                                        DebugHelper.logException(e);
                                    }
                                }
                                break;
                            // As with the settings redirect, target only gates the call; its
                            // content is not used.
                            case "REQUEST_PUSH_PERMISSION":
                                if (target != null) {
                                    try {
                                        Activity context = Track.findActivity(getContext());
                                        PlotlinePush.requestPushPermission(context);
                                    } catch (Exception e) {
                                        DebugHelper.logException(e);
                                    }
                                }
                                break;
                            // Each top-level key is copied with getString, which in Android's
                            // org.json turns non-string values into text; for example
                            // {"screen":"offers","id":5} becomes {screen=offers, id=5}. Nothing
                            // happens when no redirect listener is registered.
                            case "CALLBACK":
                                if (target != null && "ANDROID".equals(platform)) {
                                    try {
                                        JSONObject redirectData = new JSONObject(target);
                                        if (Plotline.getInstance().getPlotlineRedirectListener() != null) {
                                            HashMap<String, String> properties = new HashMap<>();
                                            for (Iterator<String> iter = redirectData.keys(); iter.hasNext(); ) {
                                                String key = iter.next();
                                                properties.put(key, redirectData.getString(key));
                                            }
                                            Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(properties);
                                        }
                                    } catch (Exception e) {
                                        DebugHelper.logException(e);
                                    }
                                }
                                break;
                        }
                    }

                    // Effects with no case above are still reported as clicks. isEnd is true only
                    // for END or REDIRECTANDEND, and the header's stepId identifies the step.
                    if (effect != null) {
                        String widgetIdToUse = widgetId != null ? widgetId : "";
                        InsightsApi.sendFlowAction(widgetIdToUse, widgetHeader.stepId, null, "click", action, (effect.equals("END") || effect.equals("REDIRECTANDEND")),
                                urlActionType, effect, target, analyticsData);
                    }
                });
                // A header that fails to build is skipped, and the stories still show.
                if (headerView != null) {
                    parentLayout.addView(headerView);
                }

                StoriesRecyclerView storiesView = new StoriesRecyclerView(this.getContext(), widget);
                parentLayout.addView(storiesView);

                widgetView = parentLayout;
            } else {
                widgetView = new StoriesRecyclerView(this.getContext(), widget);
            }
            if (widgetView == null) {
                if (widgetListener != null) {
                    widgetListener.onWidgetReady(0, 0);
                }
                return;
            }

            // Children are removed before the element check, so a mismatched campaign leaves the
            // widget empty rather than showing stale content.
            this.removeAllViews();
            // Shows the campaign only if it targets this element, for example not when
            // setElementId changed elementId after the load began.
            if (widget.clientElementId == null || elementId == null || !widget.clientElementId.equals(elementId)) {
                clearWidgetState();
                if (widgetListener != null) {
                    widgetListener.onWidgetReady(0, 0);
                }
                return;
            }
            this.addView(widgetView);

            // The padding array is read as top, right, bottom, left and reordered for setPadding;
            // for example [8,16,8,16] gives 16dp left and right and 8dp top and bottom.
            int topMargin = (int) FlowViewUtils.dpToPx(widget.content.settings.padding[0]);
            int rightMargin = (int) FlowViewUtils.dpToPx(widget.content.settings.padding[1]);
            int bottomMargin = (int) FlowViewUtils.dpToPx(widget.content.settings.padding[2]);
            int leftMargin = (int) FlowViewUtils.dpToPx(widget.content.settings.padding[3]);
            widgetView.setPadding(leftMargin, topMargin, rightMargin, bottomMargin);

            // Reports the size once, after the first layout of the new view, when width and height
            // are known.
            widgetView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    // Ensure you call it only once :
                                    widgetView.getViewTreeObserver()
                                            .removeOnGlobalLayoutListener(this);

                                    MarginLayoutParams widgetLayoutParams = (MarginLayoutParams) widgetView.getLayoutParams();
                                    // Pixel size plus layout margins, converted by pxToDp and
                                    // truncated to whole dp.
                                    int widgetWidth = widgetView.getWidth() + widgetLayoutParams.leftMargin + widgetLayoutParams.rightMargin;
                                    int widgetHeight = widgetView.getHeight() + widgetLayoutParams.topMargin + widgetLayoutParams.bottomMargin;
                                    widgetWidth = (int) FlowViewUtils.pxToDp(widgetWidth);
                                    widgetHeight = (int) FlowViewUtils.pxToDp(widgetHeight);
                                    DebugHelper.log("Plotline Widget:" + widgetWidth + ", " + widgetHeight);
                                    if (widgetListener != null) {
                                        widgetListener.onWidgetReady(widgetWidth, widgetHeight);
                                    }
                                }
                            });
        });
    }

    /**
     * onRefresh runs the full renderView(true), so each readiness refresh clears the widget and
     * reapplies the placeholder height before loading.
     */
    public WidgetRefreshListener renderListener = new WidgetRefreshListener() {
        @Override
        public void onRefresh() {
            renderView();
        }
    };

    /**
     * The global callback holds the widget only weakly, so a dropped widget is skipped instead of
     * kept alive. When the callback fires it reloads without a placeholder, and only if
     * checkForWidgetChange reports a change.
     */
    public void registerCallback() {
        try {
            WeakReference<PlotlineWidget> weakRef = new WeakReference<>(this);
            Plotline.getInstance().registerWidgetReadyCallback(() -> {
                PlotlineWidget w = weakRef.get();
                if (w != null) {
                    w.checkForWidgetChange(new PlotlineWidgetChangeListener() {
                        @Override
                        public void didWidgetChange(boolean didChange) {
                            if (didChange)
                                w.reload();
                        }
                    });
                }
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Affects only reports made after the call; a render already reported is not repeated.
     */
    public void setPlotlineWidgetListener(PlotlineWidgetListener listener) {
        this.widgetListener = listener;
    }

    /**
     * A full renderView(true) clears the old element's content and applies the new element's
     * preloaded height before loading.
     */
    public void setElementId(String elementId) {
        DebugHelper.log("setElementId called for " + elementId);
        this.elementId = elementId;
        this.setTag(elementId);
        renderView();
    }

    /**
     * Leaves the current views on screen until the load result arrives; the load callback then
     * removes them and applies the campaign's own loader.
     */
    public void reload() {
        renderView(false);
    }

    /**
     * With widgetId and flowStepId null, the next DEFAULT change check sees any non-null campaign
     * id as new and reports a change.
     */
    public void clearWidgetState() {
        try {
            widgetId = null;
            flowStepId = null;
            storyIds.clear();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * One refresh cycle: reload if the stored campaign changed, then schedule the next check. A
     * reload that throws returns before rescheduling, which ends the loop.
     */
    public void intervalFunction(int searchInterval) {
        checkForWidgetChange(didWidgetChange -> {
            if (didWidgetChange) {
                try {
                    reload();
                } catch (Exception e) {
                    DebugHelper.logException(e);
                    return;
                }
            }
            try {
                runRefreshLoop(searchInterval);
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        });
    }

    /**
     * searchInterval is in milliseconds, as postDelayed expects. A pending check is replaced, so
     * renders and the running cycle share one loop. With no handler this does nothing, which is
     * how the loop ends after detach.
     */
    public void runRefreshLoop(int searchInterval) {
        if (this.refreshHandler != null) {
            this.refreshHandler.removeCallbacksAndMessages(null);
            this.refreshHandler.postDelayed(() -> {
                this.intervalFunction(searchInterval);
            }, searchInterval);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.refreshHandler != null) {
            this.refreshHandler.removeCallbacksAndMessages(null);
            this.refreshHandler = null;
        }
    }

    /**
     * Preloaded heights are in dp and keyed by elementId; only a present, non-null value above
     * zero is applied, and NaN also fails the check. For example, 120.0 sets the minimum height to
     * dpToPx(120).
     */
    public void setPreloadedHeight(String url) {
        try {
            if (!Plotline.getInstance().getPreloadedHeights().containsKey(elementId)) {
                return;
            }
            Double preloadedHeight = Plotline.getInstance().getPreloadedHeights().get(elementId);
            if (preloadedHeight == null) {
                return;
            }
            if (!(preloadedHeight > 0)) {
                return;
            }

            DebugHelper.log("[Preloaded Height] Setting preloaded height " + preloadedHeight);
            this.setMinimumHeight((int) FlowViewUtils.dpToPx(preloadedHeight.floatValue()));
            try {
                // renderView(true) passes an empty string, so only the minimum height is applied
                // until the campaign's loader URL is known.
                if (url != null && !url.isEmpty()) {
                    loaderView = new LottieAnimationView(getContext());
                    loaderView.setRepeatCount(LottieDrawable.INFINITE);
                    LottieCache.loadAnimationInto(getContext(), loaderView, url);

                    // The loader fills the width and exactly the preloaded height.
                    LayoutParams loaderParams = new LayoutParams(LayoutParams.MATCH_PARENT, (int) FlowViewUtils.dpToPx(preloadedHeight.floatValue()));
                    loaderParams.gravity = Gravity.CENTER;

                    loaderView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    loaderView.setLayoutParams(loaderParams);
                    loaderView.playAnimation();

                    this.addView(loaderView);
                }
                // On the FLUTTER framework the loader's laid-out size is reported through
                // onWidgetReady first, and the real content reports again after it renders.
                if (loaderView != null && Plotline.getInstance().getFramework().equals("FLUTTER")) {
                    loaderView.getViewTreeObserver()
                            .addOnGlobalLayoutListener(
                                    new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            // Ensure you call it only once :
                                            if (loaderView != null) {
                                                loaderView.getViewTreeObserver()
                                                        .removeOnGlobalLayoutListener(this);

                                                MarginLayoutParams widgetLayoutParams = (MarginLayoutParams) loaderView.getLayoutParams();
                                                int widgetWidth = loaderView.getWidth() + widgetLayoutParams.leftMargin + widgetLayoutParams.rightMargin;
                                                int widgetHeight = loaderView.getHeight() + widgetLayoutParams.topMargin + widgetLayoutParams.bottomMargin;
                                                widgetWidth = (int) FlowViewUtils.pxToDp(widgetWidth);
                                                widgetHeight = (int) FlowViewUtils.pxToDp(widgetHeight);
                                                DebugHelper.log("Plotline Widget:" + widgetWidth + ", " + widgetHeight);
                                                if (widgetListener != null) {
                                                    widgetListener.onWidgetReady(widgetWidth, widgetHeight);
                                                }
                                            }
                                        }
                                    });
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }

    }

    /**
     * Clears the minimum height under the same conditions setPreloadedHeight used to apply it; the
     * loader is removed whenever one exists.
     */
    public void resetPreloadedHeight() {
        try {
            if (Plotline.getInstance().getPreloadedHeights().containsKey(elementId)) {
                Double preloadedHeight = Plotline.getInstance().getPreloadedHeights().get(elementId);
                if (preloadedHeight != null && preloadedHeight > 0) {
                    DebugHelper.log("[Preloaded Height] Resetting preloaded height " + preloadedHeight);
                    this.setMinimumHeight(0);
                }
            }

            if (loaderView != null) {
                this.removeView(loaderView);
                loaderView = null;
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void renderView() {
        renderView(true);
    }

    /**
     * true clears the widget right away and shows only the preloaded height; false keeps the
     * current views until the load callback replaces them.
     */
    public void renderView(Boolean shouldSetPreloadedHeight) {
        DebugHelper.log("renderView called for " + elementId);

        if (shouldSetPreloadedHeight) {
            this.removeAllViews();
            setPreloadedHeight("");
        }

        // An id declared in XML as home_banner, for example, becomes the element id home_banner; a
        // view without a resolvable id logs the lookup failure and loads nothing.
        if (elementId == null) {
            try {
                elementId = this.getResources().getResourceEntryName(this.getId());
            } catch (Resources.NotFoundException e) {
                DebugHelper.logException(e);
            }
        }

        if (elementId != null) {
            // Test users get a fixed banner naming the element instead of any campaign; no load
            // task, show event or refresh loop runs.
            if (Plotline.getInstance().getIsTestUser()) {
                // On the true path the views were already removed above.
                if (!shouldSetPreloadedHeight)
                    this.removeAllViews();
                resetPreloadedHeight();
                TextView text = new TextView(getContext());
                text.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                text.setPadding(0, (int) FlowViewUtils.dpToPx(20), 0, (int) FlowViewUtils.dpToPx(20));

                String message = "Plotline Widget: " + this.elementId;
                text.setText(message);
                text.setGravity(Gravity.CENTER);
                text.setBackgroundColor(Color.parseColor("#e8e6f7"));
                text.setTextColor(Color.parseColor("#6255ff"));

                this.addView(text);
                // Reports the banner's size after layout, as for real content.
                text.getViewTreeObserver()
                        .addOnGlobalLayoutListener(
                                new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        // Ensure you call it only once :
                                        text.getViewTreeObserver()
                                                .removeOnGlobalLayoutListener(this);

                                        MarginLayoutParams widgetLayoutParams = (MarginLayoutParams) text.getLayoutParams();
                                        int widgetWidth = text.getWidth() + widgetLayoutParams.leftMargin + widgetLayoutParams.rightMargin;
                                        int widgetHeight = text.getHeight() + widgetLayoutParams.topMargin + widgetLayoutParams.bottomMargin;
                                        widgetWidth = (int) FlowViewUtils.pxToDp(widgetWidth);
                                        widgetHeight = (int) FlowViewUtils.pxToDp(widgetHeight);
                                        DebugHelper.log("Plotline Widget:" + widgetWidth + ", " + widgetHeight);
                                        if (widgetListener != null) {
                                            widgetListener.onWidgetReady(widgetWidth, widgetHeight);
                                        }
                                    }
                                });
            } else {

                // The campaign is loaded on the task runner, and the callback receives a
                // WidgetCampaign, or null when none is stored for elementId.
                WidgetLoadTask task = new WidgetLoadTask(this.getContext(), elementId, widget -> {
                    if (!shouldSetPreloadedHeight)
                        this.removeAllViews();
                    // Nothing to show: identity is cleared, the placeholder is removed and 0 by 0
                    // is reported.
                    if (widget == null || (widget.widgetStep == null && !widget.content.hasStories)) {
                        DebugHelper.log("No widget configured for " + this.elementId);
                        clearWidgetState();
                        resetPreloadedHeight();
                        if (widgetListener != null) {
                            widgetListener.onWidgetReady(0, 0);
                        }
                        return;
                    }

                    // On the reload path the loader is only added now, using the campaign's own
                    // loader URL.
                    if (!shouldSetPreloadedHeight)
                        setPreloadedHeight(widget.widgetLoaderUrl);

                    DebugHelper.log("Loading widget for " + this.elementId + " with widgetId " + widget.campaignId);
                    analyticsData = widget.labels;
                    // A widgetType other than STORIES or DEFAULT does nothing further, so any
                    // placeholder height set above stays.
                    switch (widget.widgetType) {
                        case "STORIES":
                            // Under legacy material, stories are not rendered and storyIds keeps
                            // its previous value.
                            if (Plotline.getInstance().getShouldUseLegacyMaterial()) {
                                return;
                            }
                            // storyIds is recorded before rendering, so later change checks
                            // compare against this campaign.
                            this.storyIds = JsonUtils.getStoryIds(widget.content.stories);

                            if (widget.content.settings.header != null) {
                                // A header step is built from the header layout with stepId
                                // "PL_STORY_HEADER_" plus the element id, for example
                                // PL_STORY_HEADER_home.
                                FlowStep widgetHeader = new FlowStep();
                                widgetHeader.stepType = "WIDGET";
                                widgetHeader.layout = widget.content.settings.header;
                                widgetHeader.stepId = "PL_STORY_HEADER_" + elementId;

                                // Header resources are loaded before rendering; if loading fails,
                                // the stories still show without the header and the group show
                                // event is still sent.
                                ResourceLoader.loadFlowSteps(getContext(), widgetHeader, new ResourceLoader.LoadListener() {
                                    @Override
                                    public void onComplete() {
                                        trackStoryGroupShownFor(PlotlineWidget.this);
                                        renderStoriesWithHeaderFor(PlotlineWidget.this, widget, widgetHeader);
                                    }

                                    @Override
                                    public void onError(String errorMessage) {
                                        DebugHelper.log("Failed to load widget resources: " + errorMessage);
                                        DebugHelper.sendDebugEvent(DebugCode.PL_E_RESOURCE_LOADING_FAILED, MapBuilder.createMapFromPairs(new String[]{"stepId", widgetHeader.stepId, "flowId", elementId}));
                                        trackStoryGroupShownFor(PlotlineWidget.this);
                                        renderStoriesFor(PlotlineWidget.this, widget);
                                    }
                                });
                            } else {
                                trackStoryGroupShown();
                                renderStories(widget);
                            }
                            break;
                        case "DEFAULT":
                            FlowStep flowStep = widget.widgetStep;

                            // widgetId is set before resources load; if loading fails, onError
                            // clears it again.
                            widgetId = widget.campaignId;

                            if (flowStep != null) {
                                flowStepId = flowStep.stepId;
                            }

                            // On success the step view is built, the placeholder is removed, tag
                            // watching starts and the show event is sent.
                            ResourceLoader.loadFlowSteps(getContext(), flowStep, new ResourceLoader.LoadListener() {
                                @Override
                                public void onComplete() {
                                    loadView(flowStep);
                                    resetPreloadedHeight();

                                    if (flowStep.tags.size() > 0) {
                                        // Reload the view whenever a watched tag value changes
                                        FlowValueWatcher.start(new FlowValueWatcher(flowStep.tags, (Map<String, String> tagValues) -> {
                                            // Each watched tag is compared with customData, and a
                                            // missing or different value is stored and triggers a
                                            // rebuild; for example customData points=10 and a
                                            // delivered points=12 stores 12 and calls loadView
                                            // again.
                                            Boolean changed = false;
                                            for (String key : tagValues.keySet()) {
                                                String currentValue = null;
                                                if (flowStep.customData.containsKey(key)) {
                                                    currentValue = flowStep.customData.get(key);
                                                }
                                                if (currentValue == null || !currentValue.equals(tagValues.get(key))) {
                                                    changed = true;
                                                    flowStep.customData.put(key, tagValues.get(key));
                                                }
                                            }
                                            if (changed) {
                                                loadView(flowStep);
                                            }
                                        }));
                                    }

                                    // The show event is sent once per process for each campaign
                                    // and step pair, for example the key c1_s1.
                                    if (!getShownStoryGroups().contains(widget.campaignId + "_" + flowStep.stepId)) {
                                        InsightsApi.sendFlowAction(widget.campaignId, flowStep.stepId, null, "show", "", false, null, null, null, analyticsData);
                                        getShownStoryGroups().add(widget.campaignId + "_" + flowStep.stepId);
                                    }
                                }

                                @Override
                                public void onError(String errorMessage) {
                                    DebugHelper.log("Failed to load widget resources: " + errorMessage);
                                    DebugHelper.sendDebugEvent(DebugCode.PL_E_RESOURCE_LOADING_FAILED, MapBuilder.createMapFromPairs(new String[]{"stepId", flowStep.stepId, "flowId", elementId}));
                                    // Clearing identity makes the next change check report a
                                    // change whenever the campaign id is non-null, so the refresh
                                    // loop or readiness callback retries the render.
                                    clearWidgetState();
                                    resetPreloadedHeight();
                                    if (widgetListener != null) {
                                        widgetListener.onWidgetReady(0, 0);
                                    }
                                }
                            });
                            // The refresh loop is started or restarted without waiting for
                            // resources; one handler is reused across renders, and refreshInterval
                            // is in milliseconds.
                            if (widget.shouldRefreshWidget) {
                                if (this.refreshHandler == null) {
                                    this.refreshHandler = new Handler(Looper.getMainLooper());
                                }
                                runRefreshLoop(widget.refreshInterval);
                            }
                            break;
                    }
                });
                TaskRunner.execute(task);
            }
        }
    }

    /**
     * Loads the stored campaign again and compares it with what this widget recorded, reporting
     * true or false to the listener. A null or empty campaign always counts as changed, so the
     * reload clears the view. Legacy material and unknown widget types report nothing.
     */
    public void checkForWidgetChange(PlotlineWidgetChangeListener listener) {
        WidgetLoadTask task = new WidgetLoadTask(this.getContext(), elementId, widget -> {
            if (widget == null || (widget.widgetStep == null && !widget.content.hasStories)) {
                if (listener != null) {
                    listener.didWidgetChange(true);
                }
                return;
            }

            switch (widget.widgetType) {
                case "STORIES":
                    if (Plotline.getInstance().getShouldUseLegacyMaterial()) {
                        return;
                    }
                    // Set equality: added or removed story ids count as a change, order does not.
                    Set<String> newStoryIds = JsonUtils.getStoryIds(widget.content.stories);
                    if (!this.storyIds.equals(newStoryIds) && listener != null) {
                        listener.didWidgetChange(true);
                    } else if (listener != null) {
                        listener.didWidgetChange(false);
                    }
                    break;
                case "DEFAULT":
                    if (listener != null) {
                        // A changed campaign id counts as a change; a step id change counts only
                        // when the new campaign has a step.
                        boolean idChange = !Objects.equals(widget.campaignId, widgetId);
                        boolean stepIdChange = widget.widgetStep != null && !Objects.equals(widget.widgetStep.stepId, flowStepId);
                        listener.didWidgetChange(idChange || stepIdChange);
                    }
                    break;
            }
        });

        TaskRunner.execute(task);
    }

    /**
     * Builds and shows a single flow step on the main looper with the same effect handling as the
     * story header. It reports the laid-out size in dp, or 0 by 0 when the view can't be built or
     * belongs to another element.
     */
    public void loadView(FlowStep step) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            widgetView = FlowViewBuilder.createFlowView(getContext(), step, (stepId, action, effect, target, platform, requireDismiss, isDismissed) -> {
                String urlActionType = null;

                // Each effect behaves as in the header click handler of renderStoriesWithHeader.
                if (effect != null) {
                    switch (effect) {
                        case "REDIRECT":
                            if (target != null && "ANDROID".equals(platform)) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(target));
                                    Activity context = Track.findActivity(getContext());
                                    context.startActivity(intent);
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;
                        case "COPY_TEXT":
                            if (target != null) {
                                try {
                                    JSONObject data = new JSONObject(target);
                                    Activity context = Track.findActivity(getContext());
                                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("Plotline", data.getString("copyText"));
                                    clipboard.setPrimaryClip(clip);
                                    Toast.makeText(context, data.getString("copyToast"), Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;
                        case "REWARD":
                            if (target != null && "ANDROID".equals(platform)) {
                                urlActionType = target;
                            }
                            break;
                        case "TRACK_EVENT":
                            if (target != null) {
                                JSONObject data = null;
                                try {
                                    data = new JSONObject(target);
                                    String eventNameTrack = data.getString("eventName");
                                    JSONObject properties = new JSONObject();
                                    if (data.has("properties")) {
                                        properties = data.getJSONObject("properties");
                                    }
                                    Plotline.track(eventNameTrack, properties);
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;
                        case "IDENTIFY_USER":
                            if (target != null) {
                                try {
                                    JSONObject identifyData = new JSONObject(target);
                                    Plotline.identify(identifyData);
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;
                        case "REDIRECT_TO_SETTINGS":
                            if (target != null) {
                                try {
                                    Activity context = Track.findActivity(getContext());
                                    PlotlinePush.redirectToSettings(context);
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;
                        case "REQUEST_PUSH_PERMISSION":
                            if (target != null) {
                                try {
                                    Activity context = Track.findActivity(getContext());
                                    PlotlinePush.requestPushPermission(context);
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;
                        case "CALLBACK":
                            if (target != null && "ANDROID".equals(platform)) {
                                try {
                                    JSONObject redirectData = new JSONObject(target);
                                    if (Plotline.getInstance().getPlotlineRedirectListener() != null) {
                                        HashMap<String, String> properties = new HashMap<>();
                                        for (Iterator<String> iter = redirectData.keys(); iter.hasNext(); ) {
                                            String key = iter.next();
                                            properties.put(key, redirectData.getString(key));
                                        }
                                        Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(properties);
                                    }
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;
                    }
                }

                // Reported with this step's stepId, an empty widget id when widgetId is null, and
                // the current analyticsData.
                if (effect != null) {
                    String widgetIdToUse = widgetId != null ? widgetId : "";
                    InsightsApi.sendFlowAction(widgetIdToUse, step.stepId, null, "click", action, (effect.equals("END") || effect.equals("REDIRECTANDEND")),
                            urlActionType, effect, target, analyticsData);
                }
            });
            // The builder returned no view, so the widget reports 0 by 0 and keeps its current
            // children.
            if (widgetView == null) {
                if (widgetListener != null) {
                    widgetListener.onWidgetReady(0, 0);
                }
                return;
            }

            this.removeAllViews();
            // The built view is discarded unless the step targets this element.
            if (step == null || step.clientElementId == null || elementId == null || !step.clientElementId.equals(elementId)) {
                clearWidgetState();
                if (widgetListener != null) {
                    widgetListener.onWidgetReady(0, 0);
                }
                return;
            }

            this.addView(widgetView);

            // Measures after the first layout, adds layout margins and converts to dp, as in the
            // stories path.
            widgetView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    // Ensure you call it only once :
                                    widgetView.getViewTreeObserver()
                                            .removeOnGlobalLayoutListener(this);

                                    MarginLayoutParams widgetLayoutParams = (MarginLayoutParams) widgetView.getLayoutParams();
                                    int widgetWidth = widgetView.getWidth() + widgetLayoutParams.leftMargin + widgetLayoutParams.rightMargin;
                                    int widgetHeight = widgetView.getHeight() + widgetLayoutParams.topMargin + widgetLayoutParams.bottomMargin;
                                    widgetWidth = (int) FlowViewUtils.pxToDp(widgetWidth);
                                    widgetHeight = (int) FlowViewUtils.pxToDp(widgetHeight);
                                    DebugHelper.log("Plotline Widget:" + widgetWidth + ", " + widgetHeight);
                                    if (widgetListener != null) {
                                        widgetListener.onWidgetReady(widgetWidth, widgetHeight);
                                    }
                                }
                            });
        });
    }

    public interface LoadCallback {
        void onLoaded();
    }

    /**
     * Returns the live static set, not a copy; the DEFAULT show path adds keys to it directly.
     */
    public static HashSet getShownStoryGroups() {
        return shownStoryGroups;
    }

    /**
     * Static forwarding helpers called from the resource listeners in renderView.
     */
    public static void trackStoryGroupShownFor(PlotlineWidget widget) {
        widget.trackStoryGroupShown();
    }

    public static void renderStoriesWithHeaderFor(PlotlineWidget widget, WidgetCampaign campaign, FlowStep header) {
        widget.renderStoriesWithHeader(campaign, header);
    }

    public static void renderStoriesFor(PlotlineWidget widget, WidgetCampaign campaign) {
        widget.renderStories(campaign);
    }
}
