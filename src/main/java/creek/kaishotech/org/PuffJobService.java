/*
 * Runs as a scheduled job. When the stored account passes checkPassword, it starts PuffService in
 * the foreground with the working extra; otherwise it only logs a warning.
 */
package creek.kaishotech.org;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.util.Log;

/**
 * The job MainActivity schedules: it starts PuffService when the account is valid.
 */
public class PuffJobService extends JobService {
    private final String TAG = "PuffJobService";

    @Override
    public boolean onStartJob(JobParameters params) {
        if (GlobeFunc.checkPassword(GlobeFunc.readAccount(this)) != null) {
            Intent serviceIntent = new Intent(this, PuffService.class);
            serviceIntent.putExtra("working", true);
            startForegroundService(serviceIntent);
        } else {
            Log.w(TAG, "account error, service not started");
        }
        // false reports the work as finished on return; onStopJob's false asks for no reschedule.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
