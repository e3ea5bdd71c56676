/*
 * Runs a started, not bound, service that moves itself into and out of the foreground on two
 * intent actions. A start action shows a toast, makes sure the "Listening" notification channel
 * exists on Android O and later, builds an ongoing notification and calls startForeground. A stop
 * action takes that notification down and stops the service. Each call returns START_STICKY, so
 * after being killed the system may restart the service with a null intent, which is answered
 * without doing anything.
 */
package com.lordevia.wrapper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.sb.sonicboomlibrary.R;

public class SBForegroundService extends Service {

    public static boolean IS_SERVICE_RUNNING = false;

    /**
     * Returning null means clients cannot bind; the service is only driven through startService
     * intents.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("startId: " + startId);
        // A sticky restart delivers a null intent
        if (intent == null) {
            return START_STICKY;
        }
        if (intent.getAction().equals("com.lordevia.sinservice.action.startforeground")) {
            Log.d("Sbapi ", "On");
            showNotification();
        } else if (intent.getAction().equals("com.lordevia.sinservice.action.stopforeground")) {
            Log.d("Sbapi ", "Off");
            // stopForeground(true) removes the notification first; stopSelf then ends the service,
            // and onDestroy only calls the superclass.
            stopForeground(true);
            stopSelf();
        }
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    private void showNotification() {
        Toast.makeText(getApplicationContext(), "LISTENING SERVICE", Toast.LENGTH_SHORT).show();

        //Play Button goes here
        Intent playIntent = new Intent(getApplicationContext(), SBForegroundService.class);
        playIntent.setAction("com.lordevia.sinservice.action.play");
        PendingIntent playPendingIntent = PendingIntent.getService(this, 0, playIntent, 0);

        // Decoded on every start action and scaled to 128x128 pixels for the large icon below.
        Bitmap icons = BitmapFactory.decodeResource(getResources(),R.drawable.icon);

        // The id of the channel.
        String id = "Listening";
        // The user-visible name of the channel.
        CharSequence name = "Listening";
        // The user-visible description of the channel.
        String description = "Notifications for receiver";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;


        NotificationManager mNotifyManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26 (O); on older versions the builder's
        // channel id is not used.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createChannel(mNotifyManager);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Listening")
                .setContentTitle("Sonicboom Receiver")
                .setTicker("Sonicboom Receiver")
                .setSmallIcon(R.drawable.icon)
                .setLargeIcon(Bitmap.createScaledBitmap(icons, 128, 128, false))
                .setContentIntent(playPendingIntent) // if needed
                .setOngoing(true); // if needed

        Notification notification = builder.build();


        // Registers a channel with the same "Listening" id a second time, here without the light
        // settings; both registrations use the id the builder posts to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            // Configure the notification channel.
            mChannel.setDescription(description);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);

        }

        // Id 101 ties the notification to this service; a repeated start action posts under the
        // same id, replacing the earlier notification instead of adding another.
        startForeground(101, notification);
    }



    /**
     * Creates the channel whose id and visible name are both "Listening", with default importance
     * and a blue notification light on devices that have one.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createChannel(NotificationManager notificationManager) {
        String name = "Listening";
        String description = "Notifications for receiver";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel mChannel = new NotificationChannel(name, name, importance);

        // Configure the notification channel.
        mChannel.setDescription(description);

        mChannel.enableLights(true);

        // Sets the notification light color for notifications posted to this
        // channel, if the device supports this feature.
        mChannel.setLightColor(Color.BLUE);


        notificationManager.createNotificationChannel(mChannel);
    }
}
