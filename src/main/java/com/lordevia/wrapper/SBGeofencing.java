/*
 * Tracks the device's network-provider location and turns the receiver service on when the device
 * enters a stored geofence and off when it leaves. startGeofencing starts this otherwise idle
 * service and registers a location listener and a repeating 15-second timer, and both feed
 * locations into checkGeofences; stopGeofencing undoes all three. checkGeofences reads the app's
 * fences from Firebase Realtime Database, tests them with isInGeofence and compares the result
 * with the static insideGeofence flag. All state is static, so there is one tracking session per
 * process.
 */
package com.lordevia.wrapper;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.sb.sonicboomlibrary.R;
import com.lordevia.api.receiver.SBAPIReceiverService;

public class SBGeofencing extends Service {

    static LocationManager locationManager;
    static LocationListener locationListener;
    static CountDownTimer countDownTimer;
    /**
     * Result of the last completed check; the receiver service is started or stopped only when a
     * check flips it, so a run of fixes inside one fence starts the service once.
     */
    static boolean insideGeofence = false;
    static boolean isRunning = false;
    /**
     * Passed to requestLocationUpdates: at least 30,000 ms and 100 metres between network updates.
     */
    static final long minTime = 30 * 1000;
    static final long minDistance = 100;
    /**
     * Time of the last location request or check, read by the timer to decide whether a fallback
     * check is due.
     */
    static long lastUpdate = 0;

    public SBGeofencing() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // isRunning follows the service lifecycle: set here, cleared in onDestroy, and
        // stopGeofencing does nothing while it is false.
        isRunning = true;
    }

    public @Nullable
    IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
    }

    /**
     * Cancels the timer, removes the listener and stops the service; insideGeofence keeps its
     * value, so the next session compares against the last state seen.
     */
    public static void stopGeofencing(Context activity){
        if (isRunning) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            locationManager.removeUpdates(locationListener);
            Intent serviceIntent = new Intent(activity, SBGeofencing.class);
            activity.stopService(serviceIntent);
        }
    }

    /**
     * Starts the service, then registers the listener and timer on the given context. Both keep
     * that context for every later check. A listener and timer from an earlier start are stopped
     * first.
     */
    public static void startGeofencing(Context activity) {

        Intent serviceIntent = new Intent(activity, SBGeofencing.class);
        activity.startService(serviceIntent);

        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // Only onLocationChanged does anything; provider status changes are ignored.
        locationListener = new LocationListener() {

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }

            @Override
            public void onLocationChanged(Location location) {
                checkGeofences(location, activity);
            }
        };

        try {
            // Without fine or coarse permission the method returns here, before the timer is
            // built, so no checks ever run although the service was already started.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // The single request asks for one fix right away; the ongoing request then delivers
            // fixes limited by minTime and minDistance.
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, locationListener);
            lastUpdate = System.currentTimeMillis();
        }catch(Exception e){
            e.printStackTrace();
        }

        // Falls back to the last known location when no update has arrived recently
        countDownTimer = new CountDownTimer(86400 * 1000, 15 * 1000) {

            public void onTick(long millisUntilFinished) {

                // Checks only if nothing ran in the last 5 s. Example: lastUpdate 1,000 ms and a
                // tick at 16,000 ms give 6,000 < 16,000, so the last known location is checked; a
                // fix at 14,000 ms would give 19,000, which is not below 16,000, and the tick is
                // skipped.
                if(lastUpdate + 5000 < System.currentTimeMillis()) {
                    Log.w("Passive Geofence", "CALLED");

                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    // getLastKnownLocation can return null; when fences exist, distanceTo then
                    // throws inside onDataChange and the catch there leaves insideGeofence
                    // unchanged.
                    checkGeofences(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER), activity);
                }
            }

            public void onFinish() {
                // Reached after 86,400,000 ms (24 h); restarting the same timer keeps the 15 s
                // ticks going until stopGeofencing cancels it.
                countDownTimer.start();
            }
        };

        countDownTimer.start();
    }

    /**
     * distanceTo gives metres between the fix and the fence centre; the boundary counts as inside,
     * so radius 150 and distance 150.0 return true.
     */
    public static boolean isInGeofence(Location currentLocation, SBGeofence sbGeofence) {

        Location location = new Location("");
        location.setLatitude(sbGeofence.getLatitude());
        location.setLongitude(sbGeofence.getLongitude());

        float distance = currentLocation.distanceTo(location);

        Log.i("Location Tracking", "Distance : " + distance);

        if (distance <= sbGeofence.getRadius())
        {
            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
            return true;
        }
        else{
            return false;
        }
    }

    static void checkGeofences(Location location, Context activity) {
        BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_alert);
        // Reads /sb_location/<appId>; SBAPIReceiverService's database and remoteConfig must be set
        // before the first fix or timer tick arrives.
        DatabaseReference myRef = SBAPIReceiverService.firebaseDatabase.getReference("/sb_location/" + SBAPIReceiverService.remoteConfig.getAppId());

        Log.w("Location Update", "CALLED");
        // Set before the asynchronous read, so the timer's 5 s window counts from the request, not
        // from the answer.
        lastUpdate = System.currentTimeMillis();

        myRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                try {
                    boolean isFenceFound = false;
                    SBGeofence sbGeofenceFound = null;

                    if (dataSnapshot.exists()) {
                        // The first fence containing the location wins; later fences are not
                        // tested.
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            SBGeofence sbGeofence = snapshot.getValue(SBGeofence.class);
                            if (isInGeofence(location, sbGeofence)) {
                                isFenceFound = true;
                                sbGeofenceFound = sbGeofence;
                                Log.w("Inside Geofence", sbGeofence.getName() + " (CALLED)");
                                break;
                            }
                        }
                    }

                    // Example: checks reporting in, in, out give one startSBService followed by
                    // one stopSBService. The service calls are posted to the main looper, while
                    // the flag changes at once.
                    if (isFenceFound && !insideGeofence) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                SBAPIReceiverService.instance.startSBService(activity);
                            }
                        });
                        insideGeofence = true;
                    } else if (!isFenceFound && insideGeofence) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                SBAPIReceiverService.instance.stopSBService(activity);
                            }
                        });
                        insideGeofence = false;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }
}
