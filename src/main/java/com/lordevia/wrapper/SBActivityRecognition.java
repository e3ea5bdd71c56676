/*
 * Runs device activity recognition through Google Play services and rebroadcasts each detection.
 * startActivityRecognition builds and connects a GoogleApiClient, and stores the application
 * context. Once connected, onConnected asks for updates every 10000 ms, delivered by a
 * PendingIntent back to this same IntentService. onHandleIntent handles each delivered intent on
 * the service's worker thread, logging the most probable activity and broadcasting its type and
 * confidence. The client, context and task are static, so the instance that starts recognition
 * shares them with the instances the system creates to handle updates.
 */
package com.lordevia.wrapper;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class SBActivityRecognition extends IntentService implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener

{
    private final static String TAG = "SBActivityRecognition";

    private static GoogleApiClient googleApiClient;

    private static Context mContext;
    private static Task<Void> task;

    public SBActivityRecognition() {
        super("SBActivityRecognition");
    }

    /**
     * Disconnects any earlier client first, so a repeated call leaves one live connection and one
     * set of callbacks on this instance.
     */
    public void startActivityRecognition(Context context) {
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        googleApiClient = new GoogleApiClient.Builder(context.getApplicationContext())
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        googleApiClient.connect();
        // onConnected reads this field to build its PendingIntent and to get the recognition
        // client.
        mContext = context.getApplicationContext();

    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Intents carrying no recognition result are ignored without a broadcast.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

            Log.i(TAG, "Current Detected Activity : "+getType(result.getMostProbableActivity().getType())+" | Confidence : "+result.getMostProbableActivity().getConfidence());

            // Receivers get the DetectedActivity type constant as the int extra "activity" and its
            // confidence as "confidence", not the text label used for logging.
            Intent i = new Intent("com.lordevia.activityrecognition");
            i.putExtra("activity", result.getMostProbableActivity().getType());
            i.putExtra("confidence", result.getMostProbableActivity().getConfidence());

            try {
                sendBroadcast(i);
            } catch (Exception e) {
                Log.e("Failed Broadcast", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * The checks are independent ifs over distinct constants, so at most one matches; any other
     * type yields the empty string.
     */
    private String getType(int type) {
        String r = "";

        if (type == DetectedActivity.UNKNOWN) r = "Unknown";
        if (type == DetectedActivity.IN_VEHICLE) r = "Driving";
        if (type == DetectedActivity.ON_BICYCLE) r = "Cycling";
        if (type == DetectedActivity.ON_FOOT) r = "Walking";
        if (type == DetectedActivity.STILL) r =  "Standing Still / Phone on Desk";
        if (type == DetectedActivity.TILTING) r =  "Tilting / Phone Moved";

        return  r;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Intent intent = new Intent(mContext, SBActivityRecognition.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means each connection reuses and updates the
        // same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        task =
                ActivityRecognition.getClient(mContext).requestActivityUpdates(
                        10000,
                        pendingIntent);

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.i(TAG, "success");
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Suspension and connection failure take no action.
     */
    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }
}
