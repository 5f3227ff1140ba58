package so.plotline.insights.Database;

import android.os.AsyncTask;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Network.ConfigCallback;
import so.plotline.insights.Plotline;

/**
 * Stores an init response in table init_data in place of the previous one, with the response's
 * "ttl" (milliseconds; none means the cache is never reused) and the time it was stored, then
 * hands the response to the callback as the config, on the background thread.
 */
public class CacheStore extends AsyncTask<Void, Void, Void> {
    public final String oldResponseBody;
    public final JSONObject response;
    public final ConfigCallback callback;

    public CacheStore(String oldResponseBody, JSONObject response, ConfigCallback callback) {
        this.oldResponseBody = oldResponseBody;
        this.response = response;
        this.callback = callback;
    }

    /**
     * The last stored init response, or null. Runs on the calling thread, which must not be the
     * main thread.
     */
    public static CachedResponse getCachedResponse() {
        try {
            UserDatabase db = Plotline.getInstance().getDb();
            return db == null ? null : db.getCachedResponseDao().getLatest();
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }
    }

    @Override
    public Void doInBackground(Void... voids) {
        try {
            final CachedResponse cachedResponse = new CachedResponse();
            cachedResponse.responseBody = response.toString();
            cachedResponse.ttl = response.has("ttl") ? response.getLong("ttl") : null;
            cachedResponse.timestamp = System.currentTimeMillis();
            final CachedResponseDao dao = Plotline.getInstance().getDb().getCachedResponseDao();
            Plotline.getInstance().getDb().runInTransaction(() -> {
                dao.deleteAll();
                dao.insert(cachedResponse);
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        callback.onConfigReceived(response);
        return null;
    }
}
