/*
 * A WorkManager job that only logs a line and reports success, doing no other work.
 */
package com.ixlelio.mailboxuser.activity.uiactivity;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class MyWorker extends Worker {
    private static final String TAG = "MyWorker";
    public MyWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "Performing long running task in scheduled job");
        // Returning success tells WorkManager the job finished, so it is not retried.
        return Result.success();
    }
}
