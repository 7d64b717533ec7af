/*
 * WorkManager runs this job for each poll. It hands the work to RssManager.run and reports failure
 * only when run returns false, which happens when no feed URL is set.
 */
package com.lanlezo.rpolalert;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class RssWorker extends Worker {
    public RssWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        if (RssManager.run(getApplicationContext())) {
            return Result.success();
        } else {
            return Result.failure();
        }
    }
}
