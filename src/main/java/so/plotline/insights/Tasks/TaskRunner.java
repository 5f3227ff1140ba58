package so.plotline.insights.Tasks;

import android.os.AsyncTask;

/**
 * Starts the SDK's background tasks in parallel on the shared AsyncTask pool; each task hands its
 * result to its caller in onPostExecute, on the main thread.
 */
public class TaskRunner {
    public static void execute(AsyncTask<Void, ?, ?> task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
