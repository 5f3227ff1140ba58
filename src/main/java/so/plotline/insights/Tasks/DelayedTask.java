package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import so.plotline.insights.Helpers.DebugHelper;

/**
 * Runs the runnable on the main thread once delayMs milliseconds have passed. cancel(true) before
 * then stops it from running.
 */
public class DelayedTask extends AsyncTask<Void, Void, Void> {
    public final Runnable runnable;
    public final long delayMs;

    public DelayedTask(Runnable runnable, long delayMs) {
        this.runnable = runnable;
        this.delayMs = delayMs;
    }

    @Override
    public Void doInBackground(Void... voids) {
        try {
            if (delayMs > 0) {
                Thread.sleep(delayMs);
            }
        } catch (InterruptedException e) {
            // Interrupted by cancel(true); onPostExecute is then skipped.
        }
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        try {
            runnable.run();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
