/*
 * While the stored check-in flag is true, each run sends a geo ping with the current coordinates
 * through the break endpoint and schedules the next run. This forms a chain that ends at the first
 * run after check-out.
 */
package com.cytelix;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class LocationJobService extends JobService {
    private static final String TAG = "SyncService";

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        if (PrefUtils.getBooleanPreference(getApplicationContext(), Constants.CHECKIN_VALUE, false)) {
            sendLocation();
            Utils.scheduleJob(getApplicationContext());
        }
        // The request runs on its own task, so the job holds nothing once this returns.
        return false;
    }

    private void sendLocation() {
        GPSTracker tracker = GPSTracker.getInstance(getApplicationContext());
        String strUrl = String.format(Constants.URL_BREAK, PrefUtils.getStringPreference(getApplicationContext(), Constants.USER_ID), Constants.ACTION_TYPE_GEO, Constants.API_KEY, tracker.getLatitude(), tracker.getLongitude());

        new RequestClient().execute(strUrl);
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning true asks the system to retry the job if it is stopped before it finishes.
        return true;
    }
}
