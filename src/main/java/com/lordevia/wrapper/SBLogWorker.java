/*
 * Reports a message as a send or receive log through two API helpers, using WorkManager so
 * delivery waits for a network connection and is retried on failure. sendLog packs the type and
 * message into the work's input Data. doWork reads them, builds a plain SBEvent and an
 * SBEventWithIdentifier from the static apiKey, deviceId and identifiers, fires both calls and
 * blocks until each answers. Those static values are not part of the input Data, so they must be
 * set in the process that runs the work before it runs.
 */
package com.lordevia.wrapper;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SBLogWorker extends Worker {

    /**
     * Reassigned by every worker construction, so workers running at the same time share whichever
     * helpers were created last.
     */
    private static NetworkHelper helper;
    private static NetworkHelper2 helper2;

    private static final String KEY_MSG = "msg";
    private static final String KEY_WORK_TYPE = "type";

    /**
     * Values for KEY_WORK_TYPE. Any other value, including the default 0 when the key is missing,
     * sends nothing and succeeds.
     */
    private static final int WORK_TYPE_LOG_SEND = 1;
    private static final int WORK_TYPE_LOG_RECEIVE = 2;

    /**
     * Start empty and change only through the setters; values held in memory are lost if the
     * process restarts before the work runs.
     */
    private static String apiKey = "";
    private static String deviceId = "";

    /**
     * The same map object goes into every SBEventWithIdentifier, so addIdentifiers also changes
     * the map held by events already built.
     */
    private static HashMap<String,String> identifiers = new HashMap<>();

    public static HashMap<String, String> getIdentifiers() {
        return identifiers;
    }

    public static void setIdentifiers(HashMap<String, String> identifiers) {
        SBLogWorker.identifiers = identifiers;
    }

    public static void addIdentifiers(String key, String value) {
        SBLogWorker.identifiers.put(key, value);
    }

    public static void setApiKey(String apiKey) {
        SBLogWorker.apiKey = apiKey;
    }

    public static void setDeviceId(String deviceId) {
        SBLogWorker.deviceId = deviceId;
    }

    public SBLogWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        helper = new NetworkHelper();
        helper2 = new NetworkHelper2();
    }

    @NonNull
    @Override
    public Result doWork() {

        int workType = getInputData().getInt(KEY_WORK_TYPE, 0);
        // Null when the request carried no message; the events are still built and sent with it.
        String msg = getInputData().getString(KEY_MSG);

        SBEvent event = new SBEvent(apiKey,msg,deviceId);
        SBEventWithIdentifier eventWithIdentifier = new SBEventWithIdentifier(apiKey,msg,deviceId,identifiers);

        // Each log is reported through both API helpers; the run waits for both answers
        final CountDownLatch answers = new CountDownLatch(workType == WORK_TYPE_LOG_SEND || workType == WORK_TYPE_LOG_RECEIVE ? 2 : 0);
        // Callbacks run on a different thread from the one blocked in await, so the failure flag
        // and the latch are thread-safe types.
        final AtomicBoolean failed = new AtomicBoolean(false);
        if (workType == WORK_TYPE_LOG_SEND)
        {
            helper.api.logSend(event).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // onResponse also runs for HTTP error codes, which count as failed.
                    if (!response.isSuccessful()) {
                        failed.set(true);
                    }
                    try {
                        // For an error status Retrofit's body() is null, so this line throws; the
                        // catch swallows it and finally still counts down, so await never waits on
                        // an answered call.
                        Log.i("Log Worker", "message (" + msg + ") log send success, response : " + response.body().string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        answers.countDown();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Network or I/O errors land here instead of onResponse; each call counts down
                    // exactly once on either path.
                    Log.i("Log Worker","log send failed");
                    failed.set(true);
                    answers.countDown();
                }
            });

            // Both calls are queued before waiting, so the two requests run in parallel.
            helper2.api.logSend(eventWithIdentifier).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (!response.isSuccessful()) {
                        failed.set(true);
                    }
                    try {
                        Log.i("Log Worker", "message (" + msg + ") log send success, response : " + response.body().string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        answers.countDown();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.i("Log Worker","log send failed");
                    failed.set(true);
                    answers.countDown();
                }
            });
        }
        else if(workType == WORK_TYPE_LOG_RECEIVE)
        {
            // Mirrors the send branch with logReceive on both helpers.
            helper.api.logReceive(event).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (!response.isSuccessful()) {
                        failed.set(true);
                    }
                    try {
                        Log.i("Log Worker", "message (" + msg + ") log receive success, response : " + response.body().string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        answers.countDown();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.i("Log Worker","log send failed");
                    failed.set(true);
                    answers.countDown();
                }
            });

            helper2.api.logReceive(eventWithIdentifier).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (!response.isSuccessful()) {
                        failed.set(true);
                    }
                    try {
                        Log.i("Log Worker", "message (" + msg + ") log receive success, response : " + response.body().string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        answers.countDown();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.i("Log Worker","log send failed");
                    failed.set(true);
                    answers.countDown();
                }
            });
        }
        // A call that failed or got an HTTP error status has the whole run retried by WorkManager.
        try {
            // Waits with no time limit for the latch, which starts at 2 for types 1 and 2 and at 0
            // otherwise. Example: one 200 and one 500 answer set failed, so the retry resends both
            // events, including the one already accepted.
            answers.await();
        } catch (InterruptedException e) {
            // An interrupt while waiting also asks for a retry rather than success.
            return Result.retry();
        }
        return failed.get() ? Result.retry() : Result.success();
    }

    /**
     * type should be 1 (send) or 2 (receive); the request runs only while a network connection is
     * available, and a retry result reschedules it under WorkManager's backoff.
     */
    public static void sendLog(int type, String message) {

        Constraints myConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data mData = new Data.Builder()
                .putString(KEY_MSG,message)
                .putInt(KEY_WORK_TYPE,type)
                .build();

        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(SBLogWorker.class)
                .setInputData(mData)
                .setConstraints(myConstraints)
                .build();

        WorkManager.getInstance().enqueue(oneTimeWorkRequest);
    }

    /**
     * Enqueues one send-type run with a fixed sample message, using the same constraints as
     * sendLog.
     */
    protected static void testWorker()
    {
        Constraints myConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data mData = new Data.Builder()
                .putString(KEY_MSG,"http://203.0.113.10/API/v1/partner/message/1/1")
                .putInt(KEY_WORK_TYPE,WORK_TYPE_LOG_SEND)
                .build();

        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(SBLogWorker.class)
                .setInputData(mData)
                .setConstraints(myConstraints)
                .build();

        WorkManager.getInstance().enqueue(oneTimeWorkRequest);
    }
}
