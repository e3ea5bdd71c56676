/*
 * Builds and posts the SDK's notifications: three long-lived ones (listening, beacon scanning,
 * sending) on a quiet low-importance channel, and short-lived promo notifications on a
 * high-importance channel. The three getters create the channel on Android O and later, build
 * their notification on the first call, post a copy under the fixed id 2617, and return the cached
 * object on every later call. The showNotification overloads post each promo under a random id,
 * with a tap action that opens the app's launch activity with message extras, or opens a web link.
 * The inbox path reads this device's vouchers from Firebase, looks up each unredeemed voucher's
 * message, and counts the replies in shared static fields. It posts one summary from the callback
 * that completes the count.
 */
package com.lordevia.api.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.sb.sonicboomlibrary.R;
import com.lordevia.api.SBUtils;
import com.lordevia.wrapper.SBDeviceUuidFactory;
import com.lordevia.wrapper.SBMessageData;
import com.lordevia.wrapper.SBVoucher;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class SBNotification {
    // notification
    private static final int NOTIFICATION_ID = 2617;
    /**
     * Channel id shared by all three getters. On O and later, creating a channel that already
     * exists only updates its name and description, so the first creation fixes its importance and
     * its sound, light and vibration settings.
     */
    private static final String CHANNEL_ID = "SONICBOOM";

    private static final int NOTIFICATION_ID2 = 2618;
    private static final String CHANNEL_ID2 = "SONICBOOM2";

    /**
     * Null until the matching getter first runs, and never reset in this class. The public title
     * and text fields below are therefore read only on that first build.
     */
    private static Notification notification;
    private static Notification notificationBeacon;
    private static Notification notificationSender;
    private static Notification notification2;
    public static Intent intent;
    public static Class mClass;

    /**
     * These public fields must be set before the first getNotification or getNotificationBeacon
     * call, because later calls return the cached object and do not rebuild it.
     */
    public static String receiverNotificationTitle = "Listening for new promos";
    public static String receiverNotificationText = "This app is using the microphone";
    /**
     * The icon is shared by the receiver and beacon notifications. The sender notification uses
     * R.drawable.sample_logo directly instead.
     */
    public static int receiverNotificationDrawableIconId = R.drawable.sample_logo;

    /**
     * Read only by getNotificationSender, and only on its first call.
     */
    public static String senderNotificationTitle = "SB SDK";
    public static String senderNotificationText = "SB SDK is running";

    /**
     * Read only by getNotificationBeacon, and only on its first call.
     */
    public static String beaconNotificationTitle = "SB Beacon";
    public static String beaconNotificationText = "Looking for beacons.";

    /**
     * Each of the three getters below builds its notification once and caches it in its own field.
     */
    public static Notification getNotification(Context context) {
        // Whatever context is passed on the first call is the one used to build the cached
        // notification and its pending intent.
        if (notification == null) {
            final NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
            // Notification channels exist only from API 26. On older versions the builder's
            // channel id is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel =
                        new NotificationChannel(CHANNEL_ID, "My Notifications",
                                NotificationManager.IMPORTANCE_MIN);
                // Configure the notification channel.
                mChannel.setDescription(context.getPackageName());
                mChannel.setSound(null,null);
                mChannel.enableLights(false);
                mChannel.setLightColor(Color.RED);
                mChannel.enableVibration(false);
                notificationManager.createNotificationChannel(mChannel);
            }
            // The tap sends an implicit broadcast that carries only this action, so whatever
            // receiver is registered for the action handles the tap. Request code 0 with
            // FLAG_UPDATE_CURRENT reuses one PendingIntent across builds.
            Intent notificationIntent = new Intent();
            notificationIntent.setAction("com.lordevia.ACTION_FOREGROUND_CLICKED");
            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification = mBuilder.setSmallIcon(receiverNotificationDrawableIconId).setTicker("New Ticker Message")
                    .setDefaults(Notification.DEFAULT_ALL).setContentTitle(receiverNotificationTitle)
                    .setContentText(receiverNotificationText)
                    .setSound(null)
                    .setContentInfo("Content Info")
                    .setContentIntent(pendingIntent)
                    .build();
            // This posts a copy from the same builder under 2617, the id the receiver service takes
            // into the foreground, so stopping the service removes it.
            notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
        return notification;
    }
    @Keep
    public static Notification getNotificationBeacon(Context context) {
        // Built once per process, like the receiver notification, and on the same channel.
        if (notificationBeacon == null) {
            final NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel =
                        new NotificationChannel(CHANNEL_ID, "My Notifications",
                                NotificationManager.IMPORTANCE_MIN);
                // Configure the notification channel.
                mChannel.setDescription(context.getPackageName());
                mChannel.setSound(null,null);
                mChannel.enableLights(false);
                mChannel.setLightColor(Color.RED);
                mChannel.enableVibration(false);
                notificationManager.createNotificationChannel(mChannel);
            }
            PackageManager manager = context.getPackageManager();
            // The launch intent of the host app's own package. Its component is taken just below,
            // so the package must declare a launcher activity.
            Intent intentNotificationClick = manager.getLaunchIntentForPackage(context.getPackageName());

            // A restart-task intent for the launcher component, with the foreground-click action
            // set on it, starts that activity.
            intentNotificationClick = Intent.makeRestartActivityTask(intentNotificationClick.getComponent());

            intentNotificationClick.setAction("com.lordevia.ACTION_FOREGROUND_CLICKED");

            // Request code 0 matches the receiver's PendingIntent. The two stay distinct because
            // one is an activity intent and the other a broadcast.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentNotificationClick, PendingIntent.FLAG_UPDATE_CURRENT);

            // Uses the beacon title and text but the receiver's icon field.
            notificationBeacon = mBuilder.setSmallIcon(receiverNotificationDrawableIconId).setTicker("New Ticker Message")
                    .setDefaults(Notification.DEFAULT_ALL).setContentTitle(beaconNotificationTitle)
                    .setContentText(beaconNotificationText)
                    .setSound(null)
                    .setContentInfo("Content Info")
                    .setContentIntent(pendingIntent)
                    .build();
            // Posting under 2617 replaces any receiver or sender notification currently shown
            // under that id.
            notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
        return notificationBeacon;
    }

    public static Notification getNotificationSender(Context context) {
        if (notificationSender == null) {
            final NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel =
                        new NotificationChannel(CHANNEL_ID, "My Notifications",
                                NotificationManager.IMPORTANCE_MIN);
                // Configure the notification channel.
                mChannel.setDescription(context.getPackageName());
                mChannel.setSound(null,null);
                mChannel.enableLights(false);
                mChannel.setLightColor(Color.RED);
                mChannel.enableVibration(false);
                notificationManager.createNotificationChannel(mChannel);
            }


            // Sets no content intent, so tapping this notification launches nothing.
            notificationSender = mBuilder.setSmallIcon(R.drawable.sample_logo).setTicker("New Ticker Message")
                    .setDefaults(Notification.DEFAULT_ALL).setContentTitle(senderNotificationTitle)
                    .setContentText(senderNotificationText)
                    .setSound(null)
                    .setContentInfo("Content Info").build();
            // Also posted under 2617, the same slot the receiver and beacon notifications use.
            notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
        return notificationSender;
    }

    /**
     * Returns the fixed id 2617 that all three getters post under.
     */
    public static int getNotificationId() {
        return NOTIFICATION_ID;
    }

    /**
     * Returns 2617 as well, so callers get the same id for sender and receiver notifications.
     */
    public static int getNotificationSenderId() {
        return NOTIFICATION_ID;
    }

    /**
     * Callbacks from the list overload of showInboxStyleNotification read and update these four
     * fields. Each call resets them, so overlapping calls share and overwrite one another's
     * counts.
     */
    static int processedCount;
    static int voucherCount;
    static StringBuilder messages;
    static NotificationCompat.InboxStyle inboxStyle;
    public static void showNotification(String shortMessage, String longMessage, String imageUrl, Bitmap bitmap, Context context) {
        Log.i("NextActivity", "showNotification");
        final NotificationManager mNotifyMgr = (NotificationManager) context
                .getSystemService(context.NOTIFICATION_SERVICE);

        Random random = new Random();
        // A random id keeps each promo as its own notification instead of replacing the last one.
        // Two promos replace each other only if the random ints happen to collide.
        int mNotificationId = random.nextInt();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A high-importance channel, which can pop up on screen. The vibration pattern reads
            // as 0 ms delay, 1000 ms on, 500 ms off, 1000 ms on.
            NotificationChannel mChannel =
                    new NotificationChannel("myMain", "MyMain",
                            NotificationManager.IMPORTANCE_HIGH);
            // Configure the notification channel.
            mChannel.setDescription(context.getPackageName());
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            mChannel.enableVibration(true);
            mNotifyMgr.createNotificationChannel(mChannel);
        }
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "myMain")
                        .setSmallIcon(R.drawable.icon)
                        .setLargeIcon(bitmap)
                        .setContentTitle(shortMessage)
                        .setContentText(longMessage)
                        .setTicker(longMessage)
                        .setGroup("promo")
                        .setAutoCancel(true)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setDefaults(Notification.DEFAULT_ALL);
        // Setting a fresh UUID as the action makes every launch intent distinct under
        // Intent.filterEquals, since extras are not compared. This way FLAG_CANCEL_CURRENT with
        // request code 0 does not cancel the pending intent of an earlier promo still on screen.
        String uuid = UUID.randomUUID().toString();
        // NEW_TASK plus CLEAR_TASK starts the launch activity in a fresh task that replaces the
        // app's existing one. FLAG_ONE_SHOT lets the tap fire only once. The Bitmap travels as a
        // Parcelable extra alongside the image URL.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                        .putExtra("shortmessage", shortMessage)
                        .putExtra("longmessage", longMessage)
                        .putExtra("imageurl", imageUrl)
                        .putExtra("image", bitmap)
                        .putExtra("x_id", uuid).setAction(uuid)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        mNotifyMgr.notify(mNotificationId, mBuilder.build());


    }
    /**
     * Same flow as the overload above, but with no image URL extra. The image is sent as the
     * string from SBUtils.bitmapToBase64 rather than as a Bitmap.
     */
    public static void showNotification(String shortMessage, String longMessage, Bitmap bitmap, Context context) {
        Log.i("NextActivity", "showNotification");
        final NotificationManager mNotifyMgr = (NotificationManager) context
                .getSystemService(context.NOTIFICATION_SERVICE);

        Random random = new Random();
        int mNotificationId = random.nextInt();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel =
                    new NotificationChannel("myMain", "MyMain",
                            NotificationManager.IMPORTANCE_HIGH);
            // Configure the notification channel.
            mChannel.setDescription(context.getPackageName());
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            mChannel.enableVibration(true);
            mNotifyMgr.createNotificationChannel(mChannel);
        }
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "myMain")
                        .setSmallIcon(R.drawable.icon)
                        .setLargeIcon(bitmap)
                        .setContentTitle(shortMessage)
                        .setContentText(longMessage)
                        .setTicker(longMessage)
                        .setGroup("promo")
                        .setAutoCancel(true)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setDefaults(Notification.DEFAULT_ALL);
        String uuid = UUID.randomUUID().toString();
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                        .putExtra("shortmessage", shortMessage)
                        .putExtra("longmessage", longMessage)
                        .putExtra("image", SBUtils.bitmapToBase64(bitmap))
                        .putExtra("x_id", uuid).setAction(uuid)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        mNotifyMgr.notify(mNotificationId, mBuilder.build());


    }
    /**
     * Same notification as the other overloads, but a tap opens the given link instead of the app.
     * The link must be non-null, because contains is called on it.
     */
    public static void showNotification(String shortMessage, String longMessage, Bitmap bitmap, Context context, String link) {
        Log.i("NextActivity", "showNotification");
        final NotificationManager mNotifyMgr = (NotificationManager) context
                .getSystemService(context.NOTIFICATION_SERVICE);

        Random random = new Random();
        int mNotificationId = random.nextInt();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel =
                    new NotificationChannel("myMain", "MyMain",
                            NotificationManager.IMPORTANCE_HIGH);
            // Configure the notification channel.
            mChannel.setDescription(context.getPackageName());
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            mChannel.enableVibration(true);
            mNotifyMgr.createNotificationChannel(mChannel);
        }
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "myMain")
                        .setSmallIcon(R.drawable.icon)
                        .setLargeIcon(bitmap)
                        .setContentTitle(shortMessage)
                        .setContentText(longMessage)
                        .setTicker(longMessage)
                        .setGroup("promo")
                        .setAutoCancel(true)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setDefaults(Notification.DEFAULT_ALL);

        if(link.contains("http")) {
            Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
            notificationIntent.setData(Uri.parse(link));
            // Flags 0 with request code 0 reuses an existing matching PendingIntent. Different
            // URIs still give distinct ones, because the data URI is part of intent matching.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    notificationIntent,0);
            mBuilder.setContentIntent(contentIntent);
        }
        mNotifyMgr.notify(mNotificationId, mBuilder.build());


    }

    @Deprecated
    public static void showInboxStyleNotification(final Context context) {
            // A single read of sb_user_data/<appId>/<device uuid>/received_vouchers. It depends on
            // SBAPIReceiverService.firebaseDatabase and remoteConfig already being set.
            SBAPIReceiverService.firebaseDatabase.getReference("/sb_user_data").child(SBAPIReceiverService.remoteConfig.getAppId())
                    .child(new SBDeviceUuidFactory(context).getDeviceUuid().toString()).child("received_vouchers").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    List<SBVoucher> vouchers = new ArrayList<>();

                    for (DataSnapshot childDataSnapshot : dataSnapshot.getChildren()) {
                        SBVoucher voucher = childDataSnapshot.getValue(SBVoucher.class);

                        vouchers.add(voucher);
                    }
                    // An empty voucher list shows nothing and leaves the shared counters
                    // untouched.
                    if(vouchers.size() > 0)
                        showInboxStyleNotification(vouchers, context);

                }

                // Read errors are ignored, so a failed read shows no notification.
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });

    }
    protected static void showInboxStyleNotification(final List<SBVoucher> vouchers, final Context context) {
        Log.i("NextActivity", "showNotification");
        final NotificationManager mNotifyMgr = (NotificationManager) context
                .getSystemService(context.NOTIFICATION_SERVICE);

        // A fixed id, so each new summary replaces the previous one instead of stacking.
        int mNotificationId = 7843912;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel =
                    new NotificationChannel("myMain", "MyMain",
                            NotificationManager.IMPORTANCE_HIGH);
            // Configure the notification channel.
            mChannel.setDescription(context.getPackageName());
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            mChannel.enableVibration(true);
            mNotifyMgr.createNotificationChannel(mChannel);
        }
        // Reset before the loop, because the callbacks below compare these counts against this
        // call's list size.
        messages = new StringBuilder();
        messages.append("You have " + vouchers.size() + " new vouchers.\n------------------------------\n");
        processedCount = 0;
        voucherCount = 0;
        inboxStyle = new NotificationCompat.InboxStyle();
        for(final SBVoucher voucher : vouchers) {
            // Only unredeemed vouchers are looked up; the rest just count as processed
            if(voucher.getRedeemDate() == 0) {
                // One asynchronous read of sb_message_list/<appId>/<messageId> per unredeemed
                // voucher. The replies arrive in any order and update the shared counters.
                SBAPIReceiverService.firebaseDatabase.getReference("/sb_message_list").child(SBAPIReceiverService.remoteConfig.getAppId()).child(voucher.getMessageId()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        final SBMessageData msg = dataSnapshot.getValue(SBMessageData.class);
                        // Counted even when the message is missing, so an absent entry does not
                        // stop the completion check from being reached.
                        processedCount++;
                        if (msg != null) {
                            messages.append(msg.getShort_message() + "-" + msg.getFull_message() + "\n");
                            inboxStyle.addLine(msg.getShort_message());
                            voucherCount++;
                        }

                        // Worked example with three vouchers, one already redeemed: the loop makes
                        // processedCount 1, and the two replies bring it to 3. If both messages
                        // exist, voucherCount is 2 and the title reads "You have 2 vouchers
                        // waiting to be redeemed." If every voucher is redeemed, no callback runs
                        // and nothing is posted.
                        if (processedCount == vouchers.size() && voucherCount > 0) {
                            inboxStyle.setBigContentTitle("You have " + voucherCount + " vouchers waiting to be redeemed.");
                            if (voucherCount > 0)
                                inboxStyle.setSummaryText(voucherCount + " Vouchers");
                            NotificationCompat.Builder mBuilder =
                                    new NotificationCompat.Builder(context, "myMain")
                                            .setSmallIcon(R.drawable.icon)
                                            .setContentTitle("New Promotions")
                                            .setTicker("You have new vouchers")
                                            .setStyle(inboxStyle)
                                            .setGroup("promo")
                                            .setAutoCancel(true)
                                            .setPriority(Notification.PRIORITY_MAX)
                                            .setDefaults(Notification.DEFAULT_ALL);
                            // Uses a UUID action as in showNotification, so this one-shot intent
                            // does not collide with promo intents that use the same request code.
                            String uuid = UUID.randomUUID().toString();
                            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                                    context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                                            .putExtra("shortmessage", "Opening Microsite...")
                                            .putExtra("x_id", uuid).setAction(uuid)
                                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                    PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_CANCEL_CURRENT);
                            mBuilder.setContentIntent(contentIntent);

                            mNotifyMgr.notify(mNotificationId, mBuilder.build());
                        }
                    }

                    // A cancelled read never increments processedCount. That call's summary is
                    // then never posted.
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            } else {
                // Redeemed vouchers are counted at once, so the completion check can still reach
                // the full list size.
                processedCount++;
            }
        }



    }

    @Deprecated
    public static void showLocationNotification(String shortMessage, String longMessage, Context context) {
        Log.i("NextActivity", "showNotification");
        NotificationManager mNotifyMgr = (NotificationManager) context
                .getSystemService(context.NOTIFICATION_SERVICE);

        // Decoded on every call, and used as the large icon.
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_alert);
        // A fixed id, so a new location notification replaces the previous one.
        int mNotificationId = 463281;
        // Reuses the "myMain" id. If showNotification created that channel first, its lights and
        // vibration stay on, because existing channel settings are not changed here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel =
                    new NotificationChannel("myMain", "MyMain",
                            NotificationManager.IMPORTANCE_HIGH);
            // Configure the notification channel.
            mChannel.setDescription(context.getPackageName());
            mChannel.enableLights(false);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(false);
            mNotifyMgr.createNotificationChannel(mChannel);
        }
        // Low priority with only-alert-once. No content intent is set, so tapping just dismisses
        // it through auto-cancel.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "myMain")
                        .setSmallIcon(R.drawable.icon)
                        .setLargeIcon(icon)
                        .setContentTitle(shortMessage)
                        .setContentText(longMessage)
                        .setTicker(longMessage)
                        .setGroup("promo")
                        .setAutoCancel(true)
                        .setSound(null)
                        .setOnlyAlertOnce(true)
                        .setPriority(Notification.PRIORITY_LOW)
                        .setDefaults(Notification.DEFAULT_ALL);
        mNotifyMgr.notify(mNotificationId, mBuilder.build());


    }
}
