/*
 * On each scheduled job run, starts LanveriaPushService with action code 107 and reports the job
 * finished at once without asking for a reschedule.
 */
package com.lanveria.android.push.main;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import com.lanveria.android.push.utils.Logger;

/**
 * 5.0 用来唤醒BoyaaPushService
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LanveriaPushJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            Intent intent = new Intent(this, LanveriaPushService.class);
            intent.putExtra("startServiceAction", 107);
            startService(intent);
            // jobFinished is called synchronously with no reschedule, and onStartJob returns
            // false, so the system treats the job as done when this method returns.
            jobFinished(params, false);
            Logger.info("LanveriaPushJobService onStartJob");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.info("LanveriaPushJobService onStopJob");
        return false;
    }
}
