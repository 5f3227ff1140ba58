package so.plotline.insights.Helpers;

import android.app.Notification;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Map;

/**
 * Shared by id across the process; the maps are plain HashMaps with no synchronization, so callers
 * on different threads must coordinate.
 */
public class NotificationCache {
    // Static maps to store RemoteViews and Notifications by ID
    public static final Map<Integer, RemoteViews> remoteViewsById = new HashMap<>();
    public static final Map<Integer, Notification> notificationsById = new HashMap<>();

    // Store RemoteViews and Notification with a given ID
    public static void store(int id, RemoteViews newViews, Notification newNotification) {
        remoteViewsById.put(id, newViews);
        notificationsById.put(id, newNotification);
    }

    // Clear both RemoteViews and Notification by ID
    public static void clearNotification(int id) {
        notificationsById.remove(id);
        remoteViewsById.remove(id);
    }

    // Retrieve RemoteViews by ID
    public static RemoteViews getRemoteViews(int id) {
        return remoteViewsById.get(id);
    }

    // Retrieve Notification by ID
    public static Notification getNotification(int id) {
        return notificationsById.get(id);
    }
}
