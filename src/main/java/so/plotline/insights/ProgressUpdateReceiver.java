package so.plotline.insights;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.widget.RemoteViews;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.NotificationCache;

/**
 * Receives the alarm-driven ticks for a countdown notification. Each tick redraws the progress bar
 * on the cached notification and re-arms a single alarm, so updates continue only while every tick
 * succeeds in rescheduling.
 */
public class ProgressUpdateReceiver extends BroadcastReceiver {
    public int retryDelayMs = 1000; // Delay between progress updates, in ms

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            int notificationId = intent.getIntExtra("postId", -1);
            long endTime = intent.getLongExtra("endTime", 0);
            long startTimeMs = intent.getLongExtra("startTime", 0);
            long durationMs = intent.getLongExtra("durationMs", 0);
            String messageType = intent.getStringExtra("messageType");
            
            // Both the views and the notification must come from the cache, because notify() below
            // re-posts this same object after its views are changed.
            RemoteViews remoteViews = NotificationCache.getRemoteViews(notificationId);
            Notification notification = NotificationCache.getNotification(notificationId);
            
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // A dismiss needs no cached views: it only removes the notification and its cache entry.
            if (!"dismiss".equals(messageType) && (remoteViews == null || notification == null)) {
                // Returning here schedules nothing further, so a cache miss ends the update chain
                // for this id.
                return; // Cache missing
            }

            // Check if notification still exists (was not manually dismissed)
            if (!isNotificationActive(notificationManager, notificationId)) {
                // A notification that is no longer in the tray is treated as dismissed: its alarm
                // and cache entry are dropped so the chain does not re-post it.
                cancelProgressUpdate(context, notificationManager, notificationId, endTime, startTimeMs, durationMs, messageType);
                return;
            }

            if ("progress".equals(messageType)) {
                updateProgress(context, notificationManager, notificationId, remoteViews, notification, endTime, startTimeMs, durationMs, messageType);
            } else if ("dismiss".equals(messageType)) {
                // The notification and any cache entry for it are removed; no alarm is re-armed.
                NotificationCache.clearNotification(notificationId);
                notificationManager.cancel(notificationId);
            }
        } catch (Exception e) {
            // Any failure, including a missing system service, is logged so that the broadcast
            // never crashes the process.
            DebugHelper.logException(e);
        }
    }

    // Handles calculating elapsed vs. total time and updating the UI
    public final void updateProgress(Context context, NotificationManager notificationManager,
                                int notificationId, RemoteViews remoteViews, Notification notification,
                                long endTime, long startTimeMs, long durationMs, String messageType) {
        // Calculate elapsed time from the *start* time, not the end time.
        long currentTimeMs = System.currentTimeMillis();
        // Elapsed time is measured from the start, so a late alarm still shows the correct
        // position. For example, start=10000 and now=13000 with duration 10000 gives 30%.
        long elapsedTimeMs = currentTimeMs - startTimeMs;
        
        // A zero duration (the default when the extra is missing) throws ArithmeticException,
        // which onReceive catches.
        int elapsedPercent = (int) ((elapsedTimeMs * 100) / durationMs);
        // The value is clamped so that a late tick cannot push the bar below empty, nor a clock
        // before the start push it above full.
        int progress = Math.max(0, Math.min(elapsedPercent, 100));

        // Reaching 100% ends the countdown and removes the notification, rather than leaving a
        // drained bar on screen.
        if (progress >= 100) {
            cancelProgressUpdate(context, notificationManager, notificationId, endTime, startTimeMs, durationMs, messageType);
        } else {
            // Update the progress bar to the new descending value.
            // Pass 100 as max and (100 - progress) as the progress.
            remoteViews.setProgressBar(R.id.pl_timer_progress, 100, 100 - progress, false);

            // Apply the updated RemoteViews to the existing notification
            notificationManager.notify(notificationId, notification);

            // Check expiry based on the absolute end time.
            if (currentTimeMs > endTime) {
                // Notification has expired, stop the alarm and clean up
                cancelProgressUpdate(context, notificationManager, notificationId, endTime, startTimeMs, durationMs, messageType);
            } else {
                // Schedule next execution only if notification is still active and not expired
                scheduleProgressUpdate(context, notificationId, endTime, startTimeMs, durationMs, messageType);
            }
        }
    }

    // Cancels alarm and removes from cache
    public final void cancelProgressUpdate(Context context, NotificationManager notificationManager,
                                      int notificationId, long endTime, long startTimeMs, long durationMs, String messageType) {
        // To cancel the alarm, the PendingIntent must match the scheduled one. It is rebuilt with
        // the same request code (the notification id) and the same component, and extras do not
        // affect the match.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = createUpdateIntent(context, notificationId, endTime, startTimeMs, durationMs, messageType);
        alarmManager.cancel(pendingIntent);

        // The cache is cleared before the notification is cancelled, so a tick already in flight
        // finds nothing and stops.
        NotificationCache.clearNotification(notificationId);
        notificationManager.cancel(notificationId);
    }

    // Checks if notification still exists in the system tray (wasn't manually dismissed)
    public final boolean isNotificationActive(NotificationManager notificationManager, int notificationId) {
        // getActiveNotifications() is only available on Android 6.0+ (API 23+)
        // For older devices, assume notification is active to avoid crashes
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // These versions cannot read the tray, so updates keep running until the progress or
            // time limit stops them.
            return true; // Assume active for older devices
        }
        
        try {
            // Matching uses the id only, not the tag, so any active notification from this app
            // with the same id counts as present.
            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
            for (StatusBarNotification sbn : activeNotifications) {
                if (sbn.getId() == notificationId) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            // If we can't check, assume notification is active to avoid premature cleanup
            return true;
        }
    }

    // Schedules next exact update at the configured interval
    public final void scheduleProgressUpdate(Context context, int notificationId, long endTime, long startTimeMs, long durationMs, String messageType) {
        // Failures are swallowed here, so the chain simply ends on an error.
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent retryIntent = new Intent(context, ProgressUpdateReceiver.class);
            retryIntent.putExtra("postId", notificationId);
            retryIntent.putExtra("endTime", endTime);
            retryIntent.putExtra("startTime", startTimeMs);
            retryIntent.putExtra("durationMs", durationMs);
            retryIntent.putExtra("messageType", messageType);

            // Using the notification id as the request code gives one alarm slot per notification.
            // FLAG_UPDATE_CURRENT replaces the extras in place instead of stacking a second alarm.
            PendingIntent retryPendingIntent = PendingIntent.getBroadcast(
                context, notificationId, retryIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // Ticks are spaced from the time of scheduling, not from startTime, so delivery lag
            // adds up. The elapsed-time calculation corrects for this on each tick.
            long nextUpdateTime = System.currentTimeMillis() + retryDelayMs;
            int sdkInt = Build.VERSION.SDK_INT;

            if (sdkInt >= Build.VERSION_CODES.M) {
                // This alarm type still fires in Doze, so the bar keeps advancing while the device
                // is idle.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextUpdateTime, retryPendingIntent);
            } else if (sdkInt >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextUpdateTime, retryPendingIntent);
            }
            // Below API 19 no further update is scheduled
        } catch (Exception e) {
            // Log scheduling failure but don't crash the receiver
            DebugHelper.logException(e);
        }
    }

    // Helper to create paired update intent
    public final PendingIntent createUpdateIntent(Context context, int notificationId, long endTime, long startTimeMs, long durationMs, String messageType) {
        // The extras here must mirror those in scheduleProgressUpdate, so any new extra has to be
        // added in both places.
        Intent intent = new Intent(context, ProgressUpdateReceiver.class);
        intent.putExtra("postId", notificationId);
        intent.putExtra("endTime", endTime);
        intent.putExtra("startTime", startTimeMs);
        intent.putExtra("durationMs", durationMs);
        intent.putExtra("messageType", messageType);

        return PendingIntent.getBroadcast(
            context, notificationId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }
}
