/*
 * Defines the background job that MyFirebaseMessagingService enqueues for each data message; the
 * job only logs.
 */
package com.prisatia.rrlib2;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class MyWorker extends Worker {
    private static final String TAG = "MyWorker";

    public MyWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Log.d(TAG, "Performing long running task in scheduled job");
        // Always reports success, so WorkManager never retries it.
        return ListenableWorker.Result.success();
    }
}
