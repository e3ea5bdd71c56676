/*
 * WorkManager job that checks the shared isRunning flag on its worker thread and, when it is
 * false, posts a restart to the main looper. The restart reuses the live service instance or
 * builds a new one from the application context.
 */
package com.lordevia.api.receiver;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Queued every 15 minutes by checkAutoRestart: starts listening again when the receiver is not
 * running.
 */
public class SBKeepAliveWorker extends Worker {

    public SBKeepAliveWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        if (!SBAPIReceiverService.isRunning) {
            final Context context = getApplicationContext();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    SBAPIReceiverService receiver = SBAPIReceiverService.instance != null
                            ? SBAPIReceiverService.instance : new SBAPIReceiverService(context);
                    receiver.startListening(context);
                }
            });
        }
        // Reports success even when a restart was needed, because the restart itself runs later on
        // the main thread.
        return Result.success();
    }
}
