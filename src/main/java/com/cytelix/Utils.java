package com.cytelix;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;

public class Utils {

    /**
     * Show error dialog
     *
     * @param context
     * @param code    error code
     * @param message error message of code
     */
    public static void showErrorDialog(Context context, int code, String message) {
        // An AlertDialog needs a context that can show windows, such as an Activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Error : " + code);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public static void scheduleJob(Context context){
        ComponentName componentName = new ComponentName(context, LocationJobService.class);
        // Job id 0 is fixed, so scheduling again replaces any pending job with this id.
        JobInfo.Builder builder = new JobInfo.Builder(0, componentName);
        // run the job no sooner than 15 minutes from now
        builder.setMinimumLatency(1000 * 60 * 15);
        // and no later than 15 minutes from now
        builder.setOverrideDeadline(1000 * 60 * 15);
        // To schedule job pass context
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.schedule(builder.build());
    }
}
