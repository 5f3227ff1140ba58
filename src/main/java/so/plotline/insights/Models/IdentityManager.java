package so.plotline.insights.Models;

import android.content.Context;

import java.util.UUID;

import so.plotline.insights.Database.PrefsStore;
import so.plotline.insights.Network.InsightsApi;

/**
 * Who the SDK speaks for. The user id the app passes to init is the ref id (header ref-id); the
 * device id is made once per install, or given through initAnonymousUser. The user id is the ref
 * id, or the device id for an anonymous user. Both ids are kept in PrefsStore, so the push code
 * can send under them in a process where init has not run.
 */
public class IdentityManager {
    public static final String DEVICE_ID = "deviceId";
    public static final String REF_ID = "refId";

    public String userId = "";
    public String refId = "";
    public String deviceId = "";
    public String pushToken = "";

    public IdentityManager() {
    }

    /**
     * Called by Plotline.init with the app's user id, "" for an anonymous user. The device id is
     * read again, as initAnonymousUser may just have stored one. Without a context only the ids in
     * memory change.
     */
    public void initialize(Context context, String userId) {
        refId = userId != null ? userId : "";
        if (context != null) {
            deviceId = storedDeviceId(context);
            PrefsStore.putString(context, REF_ID, refId);
        }
        this.userId = refId.isEmpty() ? deviceId : refId;
    }

    /**
     * Fills what is not known yet from the stored identity.
     */
    public void init(Context context) {
        if (deviceId.isEmpty()) {
            deviceId = storedDeviceId(context);
        }
        if (userId.isEmpty()) {
            refId = PrefsStore.getString(context, REF_ID, "");
            userId = refId.isEmpty() ? deviceId : refId;
        }
    }

    public static String storedDeviceId(Context context) {
        String storedId = PrefsStore.getString(context, DEVICE_ID, "");
        if (storedId.isEmpty()) {
            storedId = UUID.randomUUID().toString();
            PrefsStore.putString(context, DEVICE_ID, storedId);
        }
        return storedId;
    }

    /**
     * Runs once the config is applied: the push token set before init (or the one registered
     * last) is registered for the user now identified. A token set before the first init could
     * not be sent then, as no endpoint was stored; InsightsApi skips it when token and user are
     * unchanged.
     */
    public void loadIdentity(Context context) {
        init(context);
        String token = pushToken.isEmpty() ? PrefsStore.getString(context, "fcmToken", "") : pushToken;
        if (!token.isEmpty()) {
            InsightsApi.registerPushToken(context, token, "fcm");
        }
    }

    /**
     * On logout the user is forgotten and the device goes on as an anonymous user. The device id
     * and the push token belong to the device and stay.
     */
    public void reset(Context context) {
        refId = "";
        userId = deviceId;
        if (context != null) {
            PrefsStore.putString(context, REF_ID, "");
        }
    }

    public boolean isCurrentUser(String otherUserId) {
        return userId.equals(otherUserId);
    }

    public void setPushToken(String token) {
        pushToken = token != null ? token : "";
    }

    public String getUserId() {
        return userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getRefId() {
        return refId;
    }
}
