/*
 * Renders push notifications, tracks them and keeps push-permission state. Incoming data maps are
 * parsed into NotificationData. "notification" payloads are deduplicated by id and built with
 * NotificationCompat. A custom layout is built through PushViewBuilder; otherwise a large icon and
 * a big picture are loaded through Glide before postNotification posts the notification and
 * reports a "show" event. "campaign" payloads load their embedded flow instead. The permission
 * flag and request count are stored as strings in PrefsStore and mirrored through identify, and
 * clicks go to a registered listener or wait in a queue until one is set.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Activities.PlotlineNotificationListener;
import so.plotline.insights.Activities.PlotlinePushActivity;
import so.plotline.insights.Database.PrefsStore;
import so.plotline.insights.FlowViews.PushViewBuilder;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.JsonUtils;
import so.plotline.insights.Listeners.PlotlinePushPermissionListener;
import so.plotline.insights.Models.NotificationData;
import so.plotline.insights.Models.PlotlineNotificationConfig;
import so.plotline.insights.Network.InsightsApi;

public class PlotlinePush {
    /**
     * Created on the first getInstance call; it holds the listeners and the queued clicks shared
     * by the static methods.
     */
    public static PlotlinePush instance;

    public PlotlinePushPermissionListener permissionListener = null;
    public PlotlineNotificationListener notificationListener;
    /**
     * Click payloads that arrive before a listener is set; setPlotlineNotificationClickListener
     * delivers them in arrival order and then empties the list.
     */
    public ArrayList<JSONObject> pendingClickData = new ArrayList<>();

    public static PlotlinePush getInstance() {
        if (instance == null) {
            instance = new PlotlinePush();
        }

        return instance;
    }

    /**
     * FCM tokens are also stored on the identity manager before registration, whereas Huawei
     * tokens only go to registration; both paths then re-check the permission.
     */
    public static void setFcmToken(Context context, String token) {
        Plotline.getInstance().getIdentityManager().setPushToken(token);

        getInstance().setPushToken(context, token, "fcm");
    }

    public static void setHuaweiToken(Context context, String token) {
        getInstance().setPushToken(context, token, "huawei");
    }

    public void setPushToken(Context context, String token, String type) {
        InsightsApi.registerPushToken(context, token, type);

        checkPushNotificationPermission(context);
    }

    /**
     * The flag travels inside a nested "bundle" extra that PlotlinePushActivity reads; a null
     * activity does nothing.
     */
    public static void requestPushPermission(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, PlotlinePushActivity.class);
        Bundle extras = new Bundle();
        extras.putBoolean("requestPermission", true);
        intent.putExtra("bundle", extras);
        activity.startActivity(intent);
        // A zero-animation transition, set right after the start, keeps the permission
        // trampoline activity from visibly animating in.
        activity.overridePendingTransition(0, 0);
    }

    public static void setPlotlinePushPermissionListener(PlotlinePushPermissionListener listener) {
        getInstance().permissionListener = listener;
    }

    /**
     * The count is stored as a string with default "0"; a non-numeric stored value makes parseInt
     * throw NumberFormatException to the caller.
     */
    public static int getPlotlinePushPermissionCount(Context context) {
        String count = PrefsStore.getString(context, "pushPermissionCount", "0");
        return Integer.parseInt(count);
    }

    /**
     * Example: stored "2" sends identify with pushPermissionCount 3, then stores "3"; a parse
     * failure is caught and changes nothing.
     */
    public static void incrementPushPermissionCount(Context context) {
        try {
            int currentCount = getPlotlinePushPermissionCount(context);
            int newCount = currentCount + 1;
            JSONObject incrementJson = new JSONObject().put("pushPermissionCount", newCount);
            Plotline.identify(incrementJson);
            // Save the new count back to the store
            PrefsStore.putString(context, "pushPermissionCount", String.valueOf(newCount));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Overwrites the count with no read-back, reporting through identify and then storing the
     * value as a string.
     */
    public static void setPushPermissionCount(Context context, int newCount) {
        try {
            JSONObject incrementJson = new JSONObject().put("pushPermissionCount", newCount);
            Plotline.identify(incrementJson);
            // Save the new count back to the store
            PrefsStore.putString(context, "pushPermissionCount", String.valueOf(newCount));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * The settings screen depends on the API level: O and later use EXTRA_APP_PACKAGE; Lollipop up
     * to N use the "app_package" and "app_uid" extras; older versions open the app details screen
     * via a package: URI.
     */
    public static void redirectToSettings(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", activity.getPackageName());
            intent.putExtra("app_uid", activity.getApplicationInfo().uid);
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);
        }
        activity.startActivity(intent);
    }

    /**
     * Reads the system-wide notification switch for this app and passes the result to
     * setPushPermissionGranted.
     */
    public static void checkPushNotificationPermission(Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        boolean isNotificationEnabled = notificationManager.areNotificationsEnabled();
        setPushPermissionGranted(context, isNotificationEnabled);
    }

    /**
     * A missing stored value reads as false, so the first check with notifications off reports
     * nothing, while the first check with them on stores, identifies and sends the status; after
     * that, only changes are reported.
     */
    public static void setPushPermissionGranted(Context context, boolean granted) {
        try {
            String isPushPermissionGrantedString = PrefsStore.getString(context, "isPushPermissionGranted", "");
            boolean previouslyGranted = Boolean.parseBoolean(isPushPermissionGrantedString);

            if (previouslyGranted != granted) {
                PrefsStore.putString(context, "isPushPermissionGranted", String.valueOf(granted));
                JSONObject isPushPermissionGranted = new JSONObject().put("isPushPermissionGranted", granted);
                Plotline.identify(isPushPermissionGranted);

                InsightsApi.sendPermissionStatus(granted);
            }
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Signals that one async image step has finished, whether it succeeded or failed, so the chain
     * moves on.
     */
    public interface ImageLoadCallback {
        void onLoaded();
    }

    // Helper to check if the push is from Plotline
    public static boolean isPushPlotline(Map<String, String> msg) {
        JSONObject data = JsonUtils.mapToJson(msg);
        NotificationData mPayload = new NotificationData(data);
        return mPayload.isPlotline;
    }

    // Main notification rendering method
    public static void showNotification(Context context, Map<String, String> msg) {
        JSONObject data = JsonUtils.mapToJson(msg);
        NotificationData mPayload = new NotificationData(data);

        // The id is recorded as shown before building, so a failure further down still blocks a
        // redelivery of the same id.
        if (mPayload.notificationType.equals("notification")) {
            List<String> notificationCache = PrefsStore.getShownNotificationIds(context);
            if (!notificationCache.isEmpty()) {
                if (notificationCache.contains(mPayload.notificationId)) return;
            }
            PrefsStore.addShownNotificationId(context, mPayload.notificationId);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The small icon is the stored resource id when it is non-zero, otherwise the bundled
            // logo; a missing config only logs an error, but an exception here drops the
            // notification.
            int appNotificationMetaData = 0;
            try {
                PlotlineNotificationConfig plConfig = getInstance().getNotificationConfig(context);
                if (plConfig != null) {
                    appNotificationMetaData = plConfig.smallIcon;
                }
                if (appNotificationMetaData == 0) {
                    appNotificationMetaData = R.drawable.ic_plotline_logo;
                }
                if (plConfig == null) {
                    Log.e("Plotline", "Push Notification Meta Data not set.");
                }
            } catch (Exception exception) {
                DebugHelper.log("Error scheduling notification: " + exception.toString());
                return;
            }
            final int finalIconRes = appNotificationMetaData;

            try {
                // Color.parseColor throws IllegalArgumentException on an unparseable colour; that
                // is caught below, so nothing is posted for this payload.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, mPayload.channelId)
                        .setContentTitle(mPayload.title)
                        .setContentText(mPayload.message)
                        .setSubText(mPayload.subtitle)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(mPayload.summary))
                        .setSmallIcon(finalIconRes)
                        .setColor(Color.parseColor(mPayload.smallIconBackgroundColour))
                        .setPriority(priorityFromString(mPayload.androidNotificationPriority))
                        .setAutoCancel(true);

                // Derived from the notificationId hash, so the same id always maps to the same
                // slot; the value is also the dismiss alarm's request code and goes into the click
                // bundle.
                int postId = mPayload.notificationId.hashCode();
                attachContentIntent(context, builder, mPayload, postId);
                // The channel is created before posting; for an existing channel id, Android keeps
                // the importance the user or system already set.
                createNotificationChannel(context, mPayload);

                // Custom layout: build the remote views before posting
                if (mPayload.layout != null) {
                    // PushViewBuilder builds the remote views asynchronously. A null mainRV falls
                    // back to big text and the large icon, without a big picture, and the return
                    // keeps the standard path from posting a second time.
                    PushViewBuilder.buildAsync(
                            context,
                            postId,
                            mPayload,
                            (mainRV, xtraRV) -> {
                                if (mainRV != null) {
                                    long timerInSeconds = JsonUtils.findLayoutDuration(mPayload.layout, "TIMER");
                                    long progressInSeconds = JsonUtils.findLayoutDuration(mPayload.layout, "PROGRESS");
                                    builder.setContentTitle(mPayload.title)
                                            .setContentText(mPayload.message)
                                            .setSubText(mPayload.subtitle)
                                            .setSmallIcon(finalIconRes)
                                            .setColor(Color.parseColor(mPayload.smallIconBackgroundColour))
                                            .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                                            .setPriority(priorityFromString(mPayload.androidNotificationPriority))
                                            .setAutoCancel(true)
                                            .setCustomBigContentView(mainRV);
                                    if (xtraRV != null) {
                                        builder.setCustomContentView(xtraRV);
                                    }
                                    // A TIMER duration in the layout takes precedence; only the
                                    // payload timeoutAfter branch also schedules an exact dismiss
                                    // alarm.
                                    if (timerInSeconds > 0) {
                                        builder.setTimeoutAfter(timerInSeconds);
                                    } else if (mPayload.timeoutAfter > 0) {
                                        builder.setTimeoutAfter(mPayload.timeoutAfter);
                                        scheduleDismissAlarm(context, postId, mPayload.timeoutAfter);
                                    }
                                    if (progressInSeconds > 0) {
                                        // The progress notification is handed to PushViewBuilder,
                                        // and the notification is still posted right afterwards.
                                        PushViewBuilder.showProgressNotification(context, mainRV, builder, notificationManager, postId, progressInSeconds);
                                    }
                                    getInstance().postNotification(context, builder, mPayload,
                                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE),
                                            postId);
                                } else {
                                    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(mPayload.summary));
                                    loadLargeIcon(context, builder, mPayload, () -> getInstance().postNotification(context, builder, mPayload,
                                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE),
                                            postId));
                                }
                            }
                    );
                    return;
                }

                // Standard chain: large icon, then big picture, then post; a failed image load
                // still moves on to the next step.
                loadLargeIcon(context, builder, mPayload, () -> loadBigPicture(context, builder, mPayload, notificationManager, postId));
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception exception) {
                    DebugHelper.log("Error scheduling notification: " + exception.toString());
                }
            }
        } else if (mPayload.notificationType.equals("campaign")) {
            try {
                // The flowData string is parsed and loaded as a one-element array; malformed JSON
                // is only logged.
                String flowDataString = data.optString("flowData");
                JSONObject flowData = new JSONObject(flowDataString);
                JSONArray flowsArray = new JSONArray();
                flowsArray.put(flowData);
                Plotline.getInstance().getFlowStore().loadFlows(flowsArray);
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }

    /**
     * Broadcasts "dismiss" for postId to ProgressUpdateReceiver. Because postId is the request
     * code, a second alarm for the same notification replaces the first. Below Android M no alarm
     * is set at all.
     */
    public static void scheduleDismissAlarm(Context context, int postId, long timeoutMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ProgressUpdateReceiver.class);
        intent.putExtra("postId", postId);
        intent.putExtra("messageType", "dismiss");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, postId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long triggerTime = System.currentTimeMillis() + timeoutMillis;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        }
    }

    public static void showHuaweiNotification(Context context, String msg) {
        Map<String, String> data = JsonUtils.parseStringMap(msg);
        showNotification(context, data);
    }

    /**
     * Each notification gets a random request code. Extras are not part of PendingIntent matching,
     * so a shared code would let FLAG_UPDATE_CURRENT overwrite another notification's click
     * payload. API 31 and later require an explicit mutability flag.
     */
    public static void attachContentIntent(Context context, NotificationCompat.Builder builder, NotificationData mPayload, int postId) {
        Intent bgIntent = new Intent(context, PlotlinePushActivity.class);
        bgIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle extras = buildPayloadBundle(mPayload, postId);
        bgIntent.putExtra("bundle", extras);
        int intentRequestCode = generateNotificationId();
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;

        if (Build.VERSION.SDK_INT >= 31) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent contentIntent = PendingIntent.getActivity(context, intentRequestCode, bgIntent, flags);
        builder.setContentIntent(contentIntent);
    }

    /**
     * Copies the payload fields plus postId; customData is serialized with toString and parsed
     * back in notifyNotificationClicked.
     */
    public static Bundle buildPayloadBundle(NotificationData mPayload, int postId) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isPlotline", mPayload.isPlotline);
        bundle.putString("notificationId", mPayload.notificationId);
        bundle.putString("campaignId", mPayload.campaignId);
        bundle.putString("title", mPayload.title);
        bundle.putString("message", mPayload.message);
        bundle.putString("subtitle", mPayload.subtitle);
        bundle.putString("summary", mPayload.summary);
        bundle.putString("channelId", mPayload.channelId);
        bundle.putString("channelName", mPayload.channelName);
        bundle.putString("channelDescription", mPayload.channelDescription);
        bundle.putString("image", mPayload.image);
        bundle.putString("iconImage", mPayload.iconImage);
        bundle.putString("smallIconBackgroundColour", mPayload.smallIconBackgroundColour);
        bundle.putString("deepLink", mPayload.deepLink);
        bundle.putString("androidNotificationPriority", mPayload.androidNotificationPriority);
        bundle.putString("customData", mPayload.customData.toString());
        bundle.putInt("postId", postId);
        return bundle;
    }

    /**
     * Only acts on Android O and later, creating or updating the payload's channel with high
     * importance, red lights and a badge.
     */
    public static void createNotificationChannel(Context context, NotificationData mPayload) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(mPayload.channelId, mPayload.channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(mPayload.channelDescription);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void loadLargeIcon(
            Context context,
            NotificationCompat.Builder builder,
            NotificationData mPayload,
            ImageLoadCallback completion
    ) {
        // An empty iconImage skips Glide and completes at once; completion runs on load or on
        // failure, while onLoadCleared does nothing.
        if (!mPayload.iconImage.isEmpty()) {
            Glide.with(context)
                    .asBitmap()
                    .load(mPayload.iconImage)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource,
                                                    @Nullable Transition<? super Bitmap> transition) {
                            builder.setLargeIcon(resource);
                            if (completion != null) completion.onLoaded();
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            // No-op
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            if (completion != null) completion.onLoaded();
                        }
                    });
        } else {
            if (completion != null) completion.onLoaded();
        }
    }

    public static void loadBigPicture(Context context, NotificationCompat.Builder builder, final NotificationData mPayload, final NotificationManager notificationManager, final int postId) {
        if (!mPayload.image.isEmpty()) {
            Glide.with(context)
                    .asBitmap()
                    .load(mPayload.image)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            // Replaces the earlier BigTextStyle with a BigPictureStyle, keeping
                            // the summary as its caption.
                            builder.setStyle(new NotificationCompat.BigPictureStyle()
                                    .bigPicture(resource)
                                    .setSummaryText(mPayload.summary));
                            getInstance().postNotification(context, builder, mPayload, notificationManager, postId);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            getInstance().postNotification(context, builder, mPayload, notificationManager, postId);
                        }
                    });
        } else {
            getInstance().postNotification(context, builder, mPayload, notificationManager, postId);
        }
    }

    public static int priorityFromString(String priorityString) {
        if (priorityString == null) {
            return NotificationCompat.PRIORITY_DEFAULT;
        }

        // Matching ignores case, so "high" gives PRIORITY_HIGH; null or unknown strings give
        // PRIORITY_DEFAULT.
        switch (priorityString.toUpperCase()) {
            case "MAX":
                return NotificationCompat.PRIORITY_MAX;
            case "HIGH":
                return NotificationCompat.PRIORITY_HIGH;
            case "LOW":
                return NotificationCompat.PRIORITY_LOW;
            case "MIN":
                return NotificationCompat.PRIORITY_MIN;
            default:
                return NotificationCompat.PRIORITY_DEFAULT;
        }
    }

    public static int generateNotificationId() {
        // Hashes a fresh random UUID string, so separate calls give unrelated ids.
        return UUID.randomUUID().toString().hashCode();
    }

    public final void postNotification(Context context, NotificationCompat.Builder builder, NotificationData mPayload, NotificationManager notificationManager, int postId) {
        // notify replaces any notification already shown under the same postId, and each post
        // sends one "show" event.
        notificationManager.notify(postId, builder.build());
        getInstance().trackNotificationShown(mPayload.notificationId, mPayload.campaignId, context);
    }

    // Asset related methods
    public static void setPlotlineNotificationMetaData(Context context, PlotlineNotificationConfig plConfig) {
        // Stores only the small icon resource id, as a string, and then re-checks the permission.
        PrefsStore.putString(context, "notificationSmallIcon", String.valueOf(plConfig.smallIcon));
        checkPushNotificationPermission(context);
    }

    public PlotlineNotificationConfig getNotificationConfig(Context context) {
        String id = PrefsStore.getString(context, "notificationSmallIcon", "0");
        int resourceId = Integer.parseInt(id);
        // The default "0" yields null, which makes showNotification fall back to the bundled logo.
        if (resourceId != 0) {
            return new PlotlineNotificationConfig(resourceId);
        }
        return null;
    }

    public final void trackNotificationShown(String notificationId, String campaignId, Context context) {
        InsightsApi.sendNotificationEvent(context, notificationId, campaignId, "show");
    }

    public PlotlinePushPermissionListener getPlotlinePushPermissionListener(){
        return getInstance().permissionListener;
    }

    public void notifyNotificationClicked(Bundle extras) {
        JSONObject customDataJson = null;
        try {
            // customData must be a JSON object string; invalid JSON is logged and no click is
            // delivered.
            String customData = extras.getString("customData");
            customDataJson = new JSONObject(customData);
            sendClickData(customDataJson);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }

    public static void setPlotlineNotificationClickListener(PlotlineNotificationListener plotlineNotificationListener) {
        // Setting a listener flushes the queued clicks to it in arrival order before clearing the
        // queue.
        getInstance().notificationListener = plotlineNotificationListener;
        for (JSONObject data : getInstance().pendingClickData) {
            plotlineNotificationListener.onNotificationClickedPayloadReceived(data);
        }
        getInstance().pendingClickData.clear();
    }

    public void sendClickData(JSONObject data) {
        // With no listener, the click is queued and delivered later by
        // setPlotlineNotificationClickListener.
        if (notificationListener != null) {
            notificationListener.onNotificationClickedPayloadReceived(data);
        } else {
            pendingClickData.add(data);
        }
    }

}
