/*
 * Turns a tree of Layout nodes from NotificationData into Android RemoteViews for custom push
 * notifications, and handles taps on them. buildViews builds an expanded and a collapsed tree
 * through buildElement, which dispatches on layoutType and recurses through containers, grids and
 * carousels. Every image URL met on the way is queued in one shared list instead of loaded.
 * buildAsync then loads those images with Glide and hands both trees to a listener once every load
 * has ended. Clickable buttons and images carry a PendingIntent to PlotlinePushActivity whose
 * bundle handleClick later reads back, while progress notifications are posted and then driven by
 * exact alarms aimed at ProgressUpdateReceiver.
 */
package so.plotline.insights.FlowViews;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import so.plotline.insights.Activities.PlotlinePushActivity;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.NotificationCache;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.NotificationData;
import so.plotline.insights.Models.TimerSettings;
import so.plotline.insights.Network.InsightsApi;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlinePush;
import so.plotline.insights.ProgressUpdateReceiver;
import so.plotline.insights.R;

/**
 * The class has no fields; the only shared state is the per-build image list passed down the
 * recursion and the entries written to NotificationCache.
 */
public class PushViewBuilder {

    /**
     * Receives the result of buildAsync; both arguments are null when the expanded layout could
     * not be built, and collapsed alone may be null when the collapsed layout is missing or of an
     * unknown type.
     */
    public interface CompletionListener {
        void onComplete(@Nullable RemoteViews expanded, RemoteViews collapsed);
    }

    /**
     * Result of buildViews; the images list is shared by both trees, so it holds requests for the
     * expanded and collapsed views in visiting order, expanded first.
     */
    public static class BuiltViews {
        public final RemoteViews expandedViews;
        public final RemoteViews collapsedViews;
        public final List<ImageRequest> images;

        public BuiltViews(RemoteViews expanded, RemoteViews collapsed, List<ImageRequest> images) {
            this.expandedViews = expanded;
            this.images = images;
            this.collapsedViews = collapsed;
        }
    }

    /**
     * One deferred bitmap load; views is the exact RemoteViews that owns viewId, often a nested
     * child rather than a tree root, so the bitmap lands on the right view.
     */
    public static class ImageRequest {
        public final RemoteViews views;
        public final int viewId;
        public final String url;

        public ImageRequest(RemoteViews views, int viewId, String url) {
            this.views = views;
            this.viewId = viewId;
            this.url = url;
        }
    }

    // Builds the views and calls the listener once all images have loaded, failed or been cleared.
    public static void buildAsync(Context ctx, int postId, NotificationData notif, CompletionListener completionListener) {
        // Both trees are built synchronously first, so every ImageRequest is known before loading
        // starts and the counter below begins at the final total.
        BuiltViews views = buildViews(ctx, postId, notif);

        // A missing expanded tree ends the build with null for both views, even if a collapsed
        // tree exists, and none of the queued images are loaded.
        if (views.expandedViews == null) {
            if (completionListener != null) {
                completionListener.onComplete(null, null);
            }
            return;
        }

        // With nothing to load, the listener runs right away on the calling thread.
        if (views.images.isEmpty()) {
            if (completionListener != null) {
                completionListener.onComplete(views.expandedViews, views.collapsedViews);
            }
            return;
        }

        // Counts outstanding loads; each of the three callbacks below decrements it once, and only
        // the call that reaches zero fires the listener. Example: three requests where the second
        // fails count down 3, 2, 1, 0, the listener fires once, and the failed view keeps no
        // bitmap.
        AtomicInteger remaining = new AtomicInteger(views.images.size());

        for (ImageRequest req : views.images) {
            // The application context keeps loads independent of any activity lifecycle; the
            // no-argument CustomTarget asks Glide for the bitmap at its original size.
            Glide.with(ctx.getApplicationContext())
                    .asBitmap()
                    .load(req.url)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            // Writes the bitmap into the RemoteViews recorded in the request,
                            // which may sit inside either tree.
                            req.views.setImageViewBitmap(req.viewId, resource);
                            if (remaining.decrementAndGet() == 0 && completionListener != null) {
                                completionListener.onComplete(views.expandedViews, views.collapsedViews);
                            }
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            // A cleared load also counts as finished, so the listener is not left
                            // waiting.
                            if (remaining.decrementAndGet() == 0 && completionListener != null) {
                                completionListener.onComplete(views.expandedViews, views.collapsedViews);
                            }
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            // A failed load still counts down, so one bad URL does not hold back
                            // the notification; that view just keeps what its layout shows.
                            if (remaining.decrementAndGet() == 0 && completionListener != null) {
                                completionListener.onComplete(views.expandedViews, views.collapsedViews);
                            }
                        }
                    });
        }
    }

    // Main builder: Reads in notificationData and converts it into the expanded and collapsed RemoteViews
    public static BuiltViews buildViews(Context ctx, int postId, NotificationData notif) {
        // Both calls below append to this one list, so expanded requests come before collapsed
        // ones.
        List<ImageRequest> images = new ArrayList<ImageRequest>();
        RemoteViews expandedView = buildElement(ctx, notif.layout, images, postId, notif);
        RemoteViews collapsedView = buildElement(ctx, notif.collapsedLayout, images, postId, notif);
        return new BuiltViews(expandedView, collapsedView, images);
    }

    // Helper function that deals with recursive element building
    public static RemoteViews buildElement(Context ctx, Layout layout, List<ImageRequest> images, int postId, NotificationData notif) {
        // Null or type-less nodes yield null; callers skip null children, so a bad node drops only
        // its own subtree.
        if (layout == null || layout.layoutType == null) return null;

        // Matching is exact and case-sensitive; any other string falls to default and yields null.
        switch (layout.layoutType) {
            case "CONTAINER": return buildStack(ctx, layout, images, postId, notif);
            // GRID goes to buildGrid and CONTAINER to buildStack.
            case "GRID": return buildGrid(ctx, layout, images, postId, notif);
            case "TEXT": return buildText(ctx, layout);
            case "IMAGE": return buildImage(ctx, layout, images, postId, notif);
            case "BUTTON": return buildButton(ctx, layout, postId, notif);
            case "CAROUSEL": return buildCarousel(ctx, layout, images, postId, notif);
            case "TIMER": return buildTimer(ctx, layout, postId, notif);
            case "PROGRESS": return buildProgress(ctx, layout, postId, notif);
            case "SHIMMER": return buildShimmer(ctx, layout, postId, notif);
            default:
                return null;
        }
    }

    // Builds an indeterminate progress bar used as a shimmer
    public static RemoteViews buildShimmer(Context ctx, Layout notif, int postId, NotificationData notifData) {
        // The shimmer is an indeterminate ProgressBar whose running animation serves as the
        // loading effect.
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.pl_push_shimmer);	

        int progId = R.id.pl_shimmer_progress;

        // Light grey by default; a valid bgColor replaces it and becomes the tint of the progress
        // drawable itself, not a background.
        int defaultColor = Color.parseColor("#E0E0E0");
        if(notif.styles != null && StyleHelper.isValidHexColor(notif.styles.bgColor)){
            defaultColor = Color.parseColor(notif.styles.bgColor);
        }

        // RemoteViews.setColorStateList exists only from Android 12 (API 31), so older devices
        // keep the layout's own colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            v.setColorStateList(progId, "setProgressTintList", ColorStateList.valueOf(defaultColor));
        }

        v.setBoolean(progId, "setIndeterminate", true);

        applyWidth(v, notif, progId, ctx);
        applyMargins(v, progId, notif);

        return v;
    }

    // This method creates a RemoteViews with a native progress bar
    public static RemoteViews buildProgress(Context ctx, Layout notif, int postId, NotificationData notifData) {

        // No view is built if exact alarms can't be scheduled
        AlarmManager alarmManager = null;
        // getSystemService(Class) needs API 23, hence this guard; below it the manager stays null,
        // but it is only read on API 31 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager = ctx.getSystemService(AlarmManager.class);
        }
        // On Android 12 and up, without the exact-alarm permission the bar could not be advanced,
        // so the element is dropped and the parent skips it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            return null;
        }

        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.pl_push_progress);

        int progId = R.id.pl_timer_progress;
        // borderColor colors the filled part and bgColor the track behind it.
        int defaultProgColor = Color.parseColor("#3F51B5");
        int defaultBgColor = Color.parseColor("#E0E0E0");
        if(notif.styles != null){
            if(StyleHelper.isValidHexColor(notif.styles.bgColor)){
                defaultBgColor = Color.parseColor(notif.styles.bgColor);
            }
            if (StyleHelper.isValidHexColor(notif.styles.borderColor)) {
                defaultProgColor = Color.parseColor(notif.styles.borderColor);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            v.setColorStateList(progId, "setProgressTintList", ColorStateList.valueOf(defaultProgColor));
            v.setColorStateList(progId, "setProgressBackgroundTintList", ColorStateList.valueOf(defaultBgColor));
        }

        // Starts as a full determinate bar, 100 out of a maximum of 100.
        v.setProgressBar(progId, 100, 100, false);

        applyWidth(v, notif, progId, ctx);
        applyMargins(v, progId, notif);

        return v;
    }

    // This method sets the initial state of the notification and schedules the receiver for further updates
    public static void showProgressNotification(Context ctx, RemoteViews v, NotificationCompat.Builder builder, NotificationManager notificationManager, int postId, long duration) {
        try{
            // Whole seconds, truncated: 30500 ms gives 30 steps, and anything under 1000 ms gives
            // 0.
            int totalSteps = (int) (duration / 1000);

            // Later posts under the same postId then update the notification silently instead of
            // alerting again.
            builder.setOnlyAlertOnce(true);

            // Build the initial notification
            Notification notification = builder.build();
            // The expanded custom view is set directly on the built Notification, replacing any
            // big content view the builder produced.
            notification.bigContentView = v;

            // Notify
            notificationManager.notify(postId, notification);

            // Stores the views and the posted notification under postId, the same id the update
            // broadcast carries in its extras.
            NotificationCache.store(postId, v, notification);

            // Schedule recurring updates
            long startTime = System.currentTimeMillis();
            // Wall-clock times match the RTC_WAKEUP alarm below; example: a 60000 ms duration
            // started at t gives endTime t + 60000.
            long endTime = startTime + duration;

            Intent intent = new Intent(ctx, ProgressUpdateReceiver.class);
            intent.putExtra("postId", postId);
            intent.putExtra("messageType", "progress");
            intent.putExtra("endTime", endTime);
            intent.putExtra("startTime", startTime);
            intent.putExtra("durationMs", duration);
            intent.putExtra("totalSteps", totalSteps);

            // postId doubles as the request code, and FLAG_UPDATE_CURRENT replaces the extras of
            // an existing matching intent, so restarting progress for one postId replaces its
            // times; FLAG_IMMUTABLE stops fill-in extras being added when it fires.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, postId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

            // First update fires one second after start
            long triggerAt = startTime + 1000;

            // setExactAndAllowWhileIdle fires even in Doze from API 23; API 19 to 22 use setExact,
            // and below API 19 no alarm is set, so the notification stays at its initial state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            }
        } catch(Exception e){
            // Failures are logged and swallowed; if one happens after notify, the notification
            // stays visible with no update scheduled.
            DebugHelper.logException(e);
        }
    }

    // This method creates a RemoteViews with a native Chronometer view
    public static RemoteViews buildTimer(Context ctx, Layout notif, int postId, NotificationData notifData) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.pl_push_timer_chrono);

        // For the message text
        int textId = R.id.pl_timer_chrono;

        // A missing timerSettings behaves like a zero duration and shows the placeholder text.
        long duration = 0L;
        if(notif.timerSettings != null){
            duration = notif.timerSettings.duration;
        } 

        if (duration > 0L) {
            // Chronometer bases use the elapsedRealtime clock, so the end is expressed there;
            // example: a duration of 90000 makes the countdown start at 01:30.
            long endTime = SystemClock.elapsedRealtime() + duration;

            // For the fixed type, duration is read as an epoch-millisecond deadline: subtracting
            // the current wall time gives the time left, which is then moved onto the
            // elapsedRealtime clock. Example: a deadline 300000 ms after currentTimeMillis gives
            // elapsedRealtime + 300000.
            if (notif.timerSettings != null && notif.timerSettings.timerType.equals(TimerSettings.TIMER_TYPE_FIXED)) {
                endTime = SystemClock.elapsedRealtime() + duration - System.currentTimeMillis();
            }

            // Countdown chronometers need Android 7.0 (API 24); a null format with started true
            // shows base minus now, ticking down.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                v.setChronometerCountDown(textId, true);
                v.setChronometer(textId, endTime, null, true);
            } else {
                // Below Android 7.0 the duration is shown as static text
                v.setTextViewText(textId, formatTime(duration, "mm:ss"));
            }
        } else {
            // Static fallback text when there is no duration
            v.setTextViewText(textId, "--:--");
        }

        if(notif.styles != null) {
            if (notif.styles.fontSize != null) {
                v.setTextViewTextSize(textId, TypedValue.COMPLEX_UNIT_SP, notif.styles.fontSize);
            }
            if(StyleHelper.isValidHexColor(notif.styles.fontColor)){
                v.setTextColor(textId, Color.parseColor(notif.styles.fontColor));
            }
            if (notif.styles.numberOfLines > 0) {
                v.setInt(textId, "setMaxLines", notif.styles.numberOfLines);
            }
            
        }

        // Width and margins go on the chronometer itself, not on a wrapper.
        applyWidth(v, notif, textId, ctx);
        applyMargins(v, textId, notif);

        return v;
    }

    // A simple format time function for versions below Nougat
    public static String formatTime(long deltaMs, String format) {
        // Negatives clamp to zero; example: 3723000 ms gives 3723 s, which is 1 hour, 2 minutes
        // and 3 seconds.
        long totalSec = Math.max(0, deltaMs / 1000L);
        long hours = totalSec / 3600;
        long minutes = (totalSec % 3600) / 60;
        long seconds = totalSec % 60;
        // Only HH:mm:ss, in any case, keeps hours separate, so the example gives 01:02:03.
        if ("HH:mm:ss".equalsIgnoreCase(format)) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }
        // Any other format folds hours into minutes, so the example gives 62:03 and 90000 ms gives
        // 01:30.
        return String.format("%02d:%02d", minutes + hours * 60, seconds);
    }


    // This method creates a remoteView with a Layout to group other views together
    public static RemoteViews buildStack(Context ctx, Layout notif, List<ImageRequest> images, int postId, NotificationData notifData) {
        int layoutId;
        // VERTICAL with width 0 uses the wrap-content container, VERTICAL with any other width the
        // default container, and any other direction the horizontal one; layoutDirection and width
        // must be non-null here.
        if(notif.layoutDirection.equals("VERTICAL")){
            if(notif.width.equals(0f)){
                layoutId = R.layout.pl_push_container_wrap_content;
            } else {
                layoutId = R.layout.pl_push_container;
            }
        } else {
            layoutId = R.layout.pl_push_container_horizontal;
        }

        RemoteViews views = new RemoteViews(ctx.getPackageName(), layoutId);

        // Sets the background image or color for the container
        if(notif.styles != null && !TextUtils.isEmpty(notif.styles.bgImage)){
            // A non-empty bgImage takes priority over bgColor: only with bgType IMAGE is the image
            // shown and queued, and with any other bgType neither the image nor the color is
            // applied.
            if("IMAGE".equalsIgnoreCase(notif.styles.bgType) && !TextUtils.isEmpty(notif.styles.bgImage)){
                // The background view is made visible now; its bitmap arrives later through
                // buildAsync.
                views.setViewVisibility(R.id.pl_container_bg, View.VISIBLE);
                images.add(new ImageRequest(views, R.id.pl_container_bg, notif.styles.bgImage));
            }
        } else if(notif.styles != null && StyleHelper.isValidHexColor(notif.styles.bgColor)){
            // The color goes on the inner pl_container, while width and margins below go on
            // pl_container_root.
            views.setInt(R.id.pl_container, "setBackgroundColor", Color.parseColor(notif.styles.bgColor));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Gravity is applied only on Android 12 and up, with alignX converted by
            // FlowViewBuilder.toGravity.
            int g = FlowViewBuilder.toGravity(notif.alignX);
            views.setInt(R.id.pl_container, "setGravity", g);
        }

        applyWidth(views, notif, R.id.pl_container_root, ctx);
        applyMargins(views, R.id.pl_container_root, notif);

        // Now recursively build all the child views since this is a container of other views
        if(notif.layouts != null){
            // Children are built depth-first in list order with the same images list, so nested
            // image requests keep document order, and null children are skipped.
            for(Layout childNotif : notif.layouts){
                RemoteViews childView = buildElement(ctx, childNotif, images, postId, notifData);
                // Add each item to the container
                if (childView != null) views.addView(R.id.pl_container, childView);
            }
        }

        return views;
    }

    // This methods makes a grid view with a given number of rows and columns
    public static RemoteViews buildGrid(Context ctx, Layout notif, List<ImageRequest> images, int postId, NotificationData notifData) {
        // The outer grid uses the vertical container so rows stack top to bottom.
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.pl_push_container);

        // Sets the background color for the container
        if(notif.styles != null && StyleHelper.isValidHexColor(notif.styles.bgColor)) {
            views.setInt(R.id.pl_container, "setBackgroundColor", Color.parseColor(notif.styles.bgColor));
        }

        // Grid settings determine how many rows and columns in the grid
        int rows = 1;
        int cols = 1;
        if (notif.gridSettings != null) {
            // Zero or negative counts fall back to 1, so a bad setting gives a single cell rather
            // than no grid.
            rows = notif.gridSettings.rows > 0 ? notif.gridSettings.rows : 1;
            cols = notif.gridSettings.columns > 0 ? notif.gridSettings.columns : 1;
        }

        // Now recursively build all the child views since this is a container of other views
        List<Layout> children = notif.layouts != null ? notif.layouts : new ArrayList<Layout>();
        int childCount = children.size();
        int index = 0;

        // Cells fill row by row, left to right, and children past rows times columns are never
        // built. Example: 2 rows, 3 columns and 5 children give rows of 3 and 2, and a 7th child
        // would be dropped; a row is still added when children run out, so it can be empty.
        for (int row = 0; row < rows; row++) {
          RemoteViews rowView = new RemoteViews(ctx.getPackageName(), R.layout.pl_push_container_horizontal);
          for (int col = 0; col < cols && index < childCount; col++, index++) {
            RemoteViews childView = buildElement(ctx, children.get(index), images, postId, notifData);
            if (childView != null) {
              rowView.addView(R.id.pl_container, childView); // <-- add to INNER container!
            }
          }
          views.addView(R.id.pl_container, rowView); // <-- add each row to OUTER container
        }

        applyWidth(views, notif, R.id.pl_container_root, ctx);
        applyMargins(views, R.id.pl_container_root, notif);

        return views;
    }

    // Builds RemoteViews for a text view
    public static RemoteViews buildText(Context ctx, Layout notif) {

        // Determine if this is a bold text or not
        int layoutId;
        // Weights above 700 use the bold layout, so 700 itself stays regular; styles must be
        // non-null because it is read without a check.
        if(notif.styles.fontWeight > 700){
            layoutId = R.layout.pl_push_text_bold;
        } else {
            layoutId = R.layout.pl_push_text;
        }

        RemoteViews v = new RemoteViews(ctx.getPackageName(), layoutId);
        int textId = R.id.pl_text;

        v.setTextViewText(textId, notif.value);

        // A text without styles has a font size of 0 and keeps the layout's size.
        if (notif.styles.fontSize != null && notif.styles.fontSize > 0) {
            v.setTextViewTextSize(textId, TypedValue.COMPLEX_UNIT_SP, notif.styles.fontSize);
        }
        if (StyleHelper.isValidHexColor(notif.styles.fontColor)) {
            v.setTextColor(textId, Color.parseColor(notif.styles.fontColor));
        }
        // Zero or negative line counts keep the layout's own limit.
        if (notif.styles.numberOfLines > 0) {
            v.setInt(textId, "setMaxLines", notif.styles.numberOfLines);
        }

        applyWidth(v, notif, textId, ctx);
        applyMargins(v, textId, notif);

        return v;
    }

    // Builds RemoteViews for a button
    public static RemoteViews buildButton(Context ctx, Layout notif, int postId, NotificationData notifData) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.pl_push_button);

        int textId = R.id.pl_button;

        v.setTextViewText(textId, notif.value);

        // Unlike text, a button accepts null styles and keeps the layout defaults; a null fontSize
        // keeps the layout size, but any non-null value, even 0, is applied.
        if(notif.styles != null){
            if(notif.styles.fontSize != null){
                v.setTextViewTextSize(textId, TypedValue.COMPLEX_UNIT_SP, notif.styles.fontSize);
            }
            if(StyleHelper.isValidHexColor(notif.styles.fontColor)){
                v.setTextColor(textId, Color.parseColor(notif.styles.fontColor));
            }
            if(StyleHelper.isValidHexColor(notif.styles.bgColor)){
                // The background color goes on the button view itself.
                v.setInt(textId, "setBackgroundColor", Color.parseColor(notif.styles.bgColor));
            }
        }

        applyWidth(v, notif, textId, ctx);
        applyMargins(v, textId, notif);
        // Click handling is attached last and only for actions other than NONE.
        applyClickAction(v, textId, ctx, notif, postId, notifData);

        return v;
    }

    // Makes a RemoteViews for an image. The image URL is queued and loaded later
    public static RemoteViews buildImage(Context ctx, Layout notif, List<ImageRequest> images, int postId, NotificationData notifData) {
        int layoutId;
        // Width -1 (match parent) selects the full-width layout and any other width the grid-cell
        // layout; width must be non-null.
        if(notif.width.equals(-1f)){
            layoutId = R.layout.pl_push_image;
        } else {
            layoutId = R.layout.pl_push_image_grid;
        }

        RemoteViews v = new RemoteViews(ctx.getPackageName(), layoutId);
        int imageId = R.id.pl_image;

        String url = notif.value;
        // The URL is only queued; without buildAsync no bitmap is ever set, and an empty value
        // queues nothing and leaves the image blank.
        if (!TextUtils.isEmpty(url)) {
            images.add(new ImageRequest(v, imageId, url));
        }

        applyWidth(v, notif, imageId, ctx);
        applyMargins(v, imageId, notif);
        applyClickAction(v, imageId, ctx, notif, postId, notifData);

        return v;
    }

    // Builds a carousel view to flip through its child views
    public static RemoteViews buildCarousel(Context ctx, Layout notif, List<ImageRequest> images, int postId, NotificationData notifData) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.pl_push_flipper);
        
        // Sets the background color for the container
        if(notif.styles != null && StyleHelper.isValidHexColor(notif.styles.bgColor)) {
            v.setInt(R.id.pl_flipper_root, "setBackgroundColor", Color.parseColor(notif.styles.bgColor));
        }

        // Sets the rate at which the carousel flips
        if (notif.carouselSettings != null) {
            // flipInterval goes straight to ViewFlipper.setFlipInterval, which reads it in
            // milliseconds.
            v.setInt(R.id.pl_flipper, "setFlipInterval", notif.carouselSettings.flipInterval);
        }

        if(notif.layouts != null){
            // Now recursively build the children for this layout; the flipper cycles through them
            for(Layout childNotif : notif.layouts){
                // Each non-null child becomes one page of the flipper, in list order.
                RemoteViews childView = buildElement(ctx, childNotif, images, postId, notifData);
                // Add each item to the flipper
                if (childView != null) v.addView(R.id.pl_flipper, childView);
            }
        }

        return v;
    }

    // Sets the pending intent for a view to handle its click action
    public static void applyClickAction(RemoteViews v, int viewId, Context ctx, Layout notif, int postId, NotificationData notifData){
        // A null action or type NONE leaves the view not clickable; any other type, known to
        // handleClick or not, gets an intent.
        if(notif.action == null || "NONE".equals(notif.action.type)) return;

        PendingIntent cta = createClickIntent(ctx, notif, postId, notifData);
        v.setOnClickPendingIntent(viewId, cta);
    }

    // Main function for handling the click action for the notification
    public static void handleClick(Bundle b, Context ctx) {
        // These keys mirror the bundle written by createClickIntent, where platform carries the
        // action's data field.
        String action = b.getString("action");
        String effect = b.getString("effect");
        String target = b.getString("target");
        String platform = b.getString("platform");
        String notificationId = b.getString("notificationId");
        String campaignId = b.getString("campaignId");
        try {
            // -1 means no postId was passed, so nothing is cancelled.
            int postId = b.getInt("postId", -1);
            if (postId != -1) {
                NotificationManagerCompat.from(ctx).cancel(postId);
            }

            // A null or unrecognised effect runs no action, but the click event below is still
            // sent.
            if (effect != null) {
                switch (effect) {
                    case "REDIRECTANDEND":
                    case "REDIRECT":
                        // Redirects run only when platform is ANDROID; a registered redirect
                        // listener takes the URL in place of a system ACTION_VIEW intent.
                        if (target != null && "ANDROID".equals(platform)) {
                            try {
                                if (Plotline.getInstance().getPlotlineRedirectUrlListener() != null) {
                                    Plotline.getInstance().getPlotlineRedirectUrlListener().onPlotlineRedirectUrl(target);
                                }
                                else {
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                                    // NEW_TASK is needed to start an activity from a non-activity
                                    // context.
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    ctx.startActivity(i);
                                }
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                        }
                        break;
                    case "CALLBACKANDEND":
                    case "CALLBACK":
                        if (target != null && "ANDROID".equals(platform)) {
                            try {
                                // target must be a JSON object; each value is copied as a string,
                                // so {"n":5} is sent as {"n":"5"}.
                                JSONObject data = new JSONObject(target);
                                JSONObject callbackData = new JSONObject();

                                Iterator<String> keys = data.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    callbackData.put(key, data.getString(key));
                                }

                                PlotlinePush.getInstance().sendClickData(callbackData);

                                PackageManager pm = ctx.getPackageManager();
                                // Opens the host app's launcher activity; when there is none the
                                // intent is null, startActivity throws, and the catch below logs
                                // it.
                                Intent intent = pm.getLaunchIntentForPackage(ctx.getPackageName());
                                ctx.startActivity(intent);
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                        }
                        break;
                    case "TRACK_EVENT":
                        if (target != null) {
                            try {
                                JSONObject data = new JSONObject(target);
                                // eventName is required, as getString throws when it is absent,
                                // while properties default to an empty object.
                                String eventName = data.getString("eventName");
                                JSONObject properties = new JSONObject();
                                if (data.has("properties")) {
                                    properties = data.getJSONObject("properties");
                                }

                                Plotline.track(eventName, properties);

                                PackageManager pm = ctx.getPackageManager();
                                Intent intent = pm.getLaunchIntentForPackage(ctx.getPackageName());
                                ctx.startActivity(intent);
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                        }
                        break;
                    case "IDENTIFY_USER":
                        if (target != null) {
                            try {
                                JSONObject data = new JSONObject(target);
                                // The whole target object is passed to identify unchanged.
                                Plotline.identify(data);

                                PackageManager pm = ctx.getPackageManager();
                                Intent intent = pm.getLaunchIntentForPackage(ctx.getPackageName());
                                ctx.startActivity(intent);
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                        }
                        break;
                }
            }

            // Each action's failure is caught locally, so the click event is sent even when the
            // action failed; only a failure in cancel or in this call skips it.
            InsightsApi.sendNotificationEvent(ctx, notificationId, campaignId, "click", action);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    // Creates a intent for handling the click action for the notification
    public static PendingIntent createClickIntent(Context ctx, Layout notif, int postId, NotificationData notifData) {
        Intent intent = new Intent(ctx, PlotlinePushActivity.class);
        // NEW_TASK lets the activity start from a notification outside any task, and CLEAR_TOP
        // clears activities above an existing instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();

        bundle.putBoolean("isPlotline", true);
        bundle.putString("action", notif.action.name);
        bundle.putString("effect", notif.action.type);
        bundle.putString("target", notif.action.value);
        bundle.putString("platform", notif.action.data);
        bundle.putString("notificationId", notifData.notificationId);
        bundle.putString("campaignId", notifData.campaignId);
        bundle.putInt("postId", postId);
        // requireDismiss defaults to true when shouldDismiss is null, and isDismissed takes
        // shouldComplete, defaulting to false.
        bundle.putBoolean("requireDismiss", notif.action.shouldDismiss != null ? notif.action.shouldDismiss : true);
        bundle.putBoolean("isDismissed", notif.action.shouldComplete != null ? notif.action.shouldComplete : false);

        // handleClick reads these keys from a Bundle, so it must be given this nested bundle, not
        // the intent's top-level extras.
        intent.putExtra("bundle", bundle);

        // FLAG_IMMUTABLE satisfies the Android 12 rule that PendingIntents declare mutability;
        // UPDATE_CURRENT replaces the extras of an existing matching intent with the same request
        // code.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        // A random request code gives each element its own PendingIntent, so elements with the
        // same action keep their own extras.
        int reqCode = PlotlinePush.generateNotificationId();
        return PendingIntent.getActivity(ctx, reqCode, intent, flags);
    }

    // Sets the width for the RemoteViews
    public static void applyWidth(RemoteViews v, Layout notif, int viewId, Context ctx) {
        // RemoteViews layout parameters can be set only from Android 12, so older versions keep
        // the widths from the XML layouts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // -1 and -2 in pixels are the framework's MATCH_PARENT and WRAP_CONTENT values;
            // example: width 120 gives 120dp, and width 0 or any negative other than -1 gives wrap
            // content.
            if (notif.width.floatValue() == -1f) {
                v.setViewLayoutWidth(viewId, -1f, TypedValue.COMPLEX_UNIT_PX);
            } else {
                if (notif.width > 0f) {
                    v.setViewLayoutWidth(viewId, notif.width, TypedValue.COMPLEX_UNIT_DIP);
                } else {
                    v.setViewLayoutWidth(viewId, -2f, TypedValue.COMPLEX_UNIT_PX);
                }
            }
        }
    }

    // Sets the margins for a given view
    public static void applyMargins(RemoteViews v, int viewId, Layout notif) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // margin is read as top, right, bottom, left in dp and needs at least four entries;
            // below Android 12 the margins come from the XML.
            v.setViewLayoutMargin(viewId, RemoteViews.MARGIN_TOP, notif.margin[0], TypedValue.COMPLEX_UNIT_DIP);
            v.setViewLayoutMargin(viewId, RemoteViews.MARGIN_RIGHT, notif.margin[1], TypedValue.COMPLEX_UNIT_DIP);
            v.setViewLayoutMargin(viewId, RemoteViews.MARGIN_BOTTOM, notif.margin[2], TypedValue.COMPLEX_UNIT_DIP);
            v.setViewLayoutMargin(viewId, RemoteViews.MARGIN_LEFT, notif.margin[3], TypedValue.COMPLEX_UNIT_DIP);
        }
    }
}
