/*
 * Exercises the wrapper classes one test each, with Host.start seeding WorkManager and the host's
 * config node before every test. The classes covered are remote config, geofencing, notifications,
 * the foreground service, audio-mode toggling, activity recognition, the log worker and version
 * checks. Database-driven tests write to the database first, then idle the main looper so the
 * listeners deliver before the asserts. The log test points both network helpers at a
 * MockWebServer that tearDown shuts down. Events records callbacks in order for tests that compare
 * them to an expected list.
 */
package com.lordevia.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.lordevia.api.receiver.SBAPIReceiverService;
import com.lordevia.api.receiver.SBNotification;
import com.lordevia.example.ExampleActivity;
import com.lordevia.example.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** W1-W8 through the wrapper's classes. */
@RunWith(RobolectricTestRunner.class)
public class WrapperTest {
    private final List<String> events = new ArrayList<>();
    private final MockWebServer server = new MockWebServer();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        Host.start(activity);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Runs every task due on the main looper without advancing the clock; several tests call it
     * twice because a delivered callback can queue more work.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size();
    }

    @Test
    public void remoteConfigLoadsThenReportsChangesAfterTheWindow() {
        SBRemoteConfig config = new SBRemoteConfig(new SBRemoteConfig.ConfigListener() {
            public void onConfigLoaded(SBRemoteConfig c) { events.add("loaded " + c.getAppId() + " " + c.getPartnerId() + " " + c.getNotificationInterval()); }
            public void onConfigChanged(SBRemoteConfig c) { events.add("changed " + c.getPartnerId()); }
        });
        // The load delivers the seeded host config once, giving partnerId 3 and a notification
        // interval of 5000.
        assertTrue(config.init(activity));
        idle();
        // Changed inside the change window, so no changed event is reported for 4.
        SBAPIReceiverService.firebaseDatabase.getReference("sb_api_key/" + Host.API_KEY + "/partnerId").setValue(4);
        idle();
        // Moves the last update 61 s into the past so the next database change falls outside the
        // window and is reported as "changed 5".
        SBRemoteConfig.lastConfigUpdate -= 61000;
        SBAPIReceiverService.firebaseDatabase.getReference("sb_api_key/" + Host.API_KEY + "/partnerId").setValue(5);
        idle();
        assertEquals(List.of("loaded example-app 3 5000", "changed 5"), events);
    }

    @Test
    public void geofenceStartsAndStopsTheReceiver() {
        Map<String, Object> fence = new HashMap<>();
        fence.put("name", "shop");
        fence.put("latitude", -6.2);
        fence.put("longitude", 106.8);
        fence.put("radius", 100);
        SBAPIReceiverService.firebaseDatabase.getReference("sb_location/example-app/0").setValue(fence);
        SBAPIReceiverService.remoteConfig = new SBRemoteConfig("7", "example-app", "01", 5000, 3, 22, 22, true, false, false, null);
        new SBAPIReceiverService(activity);
        Location inside = new Location("");
        inside.setLatitude(-6.2);
        // About 55 m east of the fence centre at this latitude, within the 100 m radius, so the
        // check starts the receiver with the foreground start action.
        inside.setLongitude(106.8005);
        SBGeofencing.checkGeofences(inside, activity);
        idle();
        idle();
        assertEquals(SBAPIReceiverService.ACTION_START_FOREGROUND_SERVICE, shadowOf(activity).getNextStartedService().getAction());
        Location outside = new Location("");
        outside.setLatitude(-6.3);
        outside.setLongitude(106.8);
        SBGeofencing.checkGeofences(outside, activity);
        idle();
        assertFalse(SBGeofencing.insideGeofence);
        SBGeofence edge = new SBGeofence();
        // The fence is centred on the outside point with radius equal to the exact distance to the
        // inside point; isInGeofence returning true shows a point on the boundary counts as
        // inside.
        edge.setRadius(inside.distanceTo(outside));
        edge.setLatitude(-6.3);
        edge.setLongitude(106.8);
        assertTrue(SBGeofencing.isInGeofence(inside, edge));
        SBGeofencing.countDownTimer = null; // no location permission yet, so this start makes no timer
        SBGeofencing.startGeofencing(activity);
        Robolectric.buildService(SBGeofencing.class).create();
        SBGeofencing.stopGeofencing(activity);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Two starts with permission granted, then one stop.
        SBGeofencing.startGeofencing(activity);
        SBGeofencing.startGeofencing(activity);
        SBGeofencing.stopGeofencing(activity);
        shadowOf(activity).clearStartedServices();
        inside.setProvider(LocationManager.NETWORK_PROVIDER);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(inside);
        idle();
        idle();
        // After the stop, a simulated network location starts no receiver service.
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void notificationsArePosted() {
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        SBNotification.showNotification("a", "b", "url", image, activity);
        SBNotification.showNotification("a", "b", image, activity);
        SBNotification.showNotification("a", "b", image, activity, "https://example.invalid/");
        SBNotification.showLocationNotification("near", "a shop", activity);
        SBAPIReceiverService.remoteConfig = new SBRemoteConfig("7", "example-app", "01", 5000, 3, 22, 22, false, false, false, null);
        SBMessageData message = new SBMessageData();
        message.setShort_message("Sale");
        SBAPIReceiverService.firebaseDatabase.getReference("sb_message_list/example-app/m1").setValue(message);
        // Vouchers are stored under the device UUID: one for existing message m1, one for m2
        // marked redeemed, and one for a message id that has no entry.
        String vouchers = "sb_user_data/example-app/" + new SBDeviceUuidFactory(activity).getDeviceUuid() + "/received_vouchers";
        SBVoucher redeemed = new SBVoucher(1L, "k", "m2");
        redeemed.setRedeemDate(5L);
        SBAPIReceiverService.firebaseDatabase.getReference(vouchers).push().setValue(new SBVoucher(1L, "k", "m1"));
        SBAPIReceiverService.firebaseDatabase.getReference(vouchers).push().setValue(redeemed);
        SBAPIReceiverService.firebaseDatabase.getReference(vouchers).push().setValue(new SBVoucher(1L, "k", "missing"));
        SBNotification.showInboxStyleNotification(activity);
        idle();
        idle();
        // Five notifications are expected in all after the four direct calls and the inbox
        // summary.
        assertEquals(5, notifications());
        assertNotNull(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7843912).contentIntent);
        assertTrue(shadowOf(SBNotification.getNotificationBeacon(activity).contentIntent).isActivityIntent());
        assertEquals(SBNotification.receiverNotificationTitle,
                SBNotification.getNotification(activity).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void foregroundServiceStartsAndStops() {
        ServiceController<SBForegroundService> controller = Robolectric.buildService(SBForegroundService.class,
                new Intent().setAction("com.lordevia.sinservice.action.startforeground")).create().startCommand(0, 1);
        // The start action puts the service in the foreground with notification id 101; the stop
        // action sent as a second command makes it stop itself.
        assertEquals(101, shadowOf(controller.get()).getLastForegroundNotificationId());
        controller.withIntent(new Intent().setAction("com.lordevia.sinservice.action.stopforeground")).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void autoToggleFollowsTheAudioMode() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        new SBAutoToggleService(activity, new SBAutoToggleService.IAutoToggle() {
            public void onActivate() { events.add("on"); }
            public void onDeactivate() { events.add("off"); }
        }).run();
        idle();
        audio.setMode(AudioManager.MODE_IN_CALL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("on", "off"), events.subList(0, 2));
    }

    @Test
    public void activityRecognitionBroadcastsAResult() {
        new SBActivityRecognition().startActivityRecognition(activity);
        Intent intent = new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.STILL, 80), 1L, 1L));
        SBActivityRecognition service = Robolectric.buildIntentService(SBActivityRecognition.class).create().get();
        // The empty intent produces no broadcast; only the one carrying a recognition result does,
        // as the final count of 1 confirms.
        service.onHandleIntent(new Intent());
        service.onHandleIntent(intent);
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        Intent broadcast = sent.get(sent.size() - 1);
        assertEquals("com.lordevia.activityrecognition", broadcast.getAction());
        assertEquals(DetectedActivity.STILL, broadcast.getIntExtra("activity", -1));
        // The broadcast carries the detected activity type and its confidence, 80 here.
        assertEquals(80, broadcast.getIntExtra("confidence", -1));
        assertEquals(1, sent.stream().filter(i -> "com.lordevia.activityrecognition".equals(i.getAction())).count());
    }

    @Test
    public void logWorkerPostsThroughBothHelpers() throws Exception {
        // One queued response for each of the four requests the three worker runs are expected to
        // make.
        for (int i = 0; i < 4; i++) server.enqueue(new MockResponse().setBody("ok"));
        server.start();
        NetworkHelper.baseUrl = server.url("/").toString();
        NetworkHelper2.baseUrl = server.url("/").toString();
        SBLogWorker.addIdentifiers("user", "u1");
        SBLogWorker.sendLog(1, "queued");
        // sendLog schedules work tagged with the worker's class name; with Host's synchronous
        // executor the schedule is visible at once.
        assertTrue(androidx.work.WorkManager.getInstance().getWorkInfosByTag(SBLogWorker.class.getName()).get().size() > 0);
        int type = 1;
        for (String msg : new String[]{"hello", "bye", "ignored"}) {
            assertEquals(androidx.work.ListenableWorker.Result.success(), runLogWorker(msg, type++));
        }
        List<String> requests = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            okhttp3.mockwebserver.RecordedRequest r = null;
            // Each request is awaited up to 200 rounds of 50 ms, idling the main looper between
            // polls so callbacks posted there can run.
            for (int t = 0; t < 200 && r == null; t++) {
                idle();

                r = server.takeRequest(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
            // " ids" marks a body that contains the identifier added earlier, so the four requests
            // are told apart by path and identifier.
            requests.add(r.getPath() + (r.getBody().readUtf8().contains("u1") ? " ids" : ""));
        }
        // Sorted so the comparison does not depend on which helper's request arrived first.
        requests.sort(null);
        assertEquals(List.of("/log/receive", "/log/receive ids", "/log/send", "/log/send ids"), requests);
        // A fifth request within 500 ms would mean the "ignored" run, type 3, posted something.
        assertNull(server.takeRequest(500, java.util.concurrent.TimeUnit.MILLISECONDS));
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("ok"));
        // A 500 response makes the worker ask for a retry.
        assertEquals(androidx.work.ListenableWorker.Result.retry(), runLogWorker("lost", 2));
    }

    /**
     * Builds WorkerParameters with a direct executor and calls doWork itself, so the worker runs
     * synchronously outside WorkManager and its Result can be asserted.
     */
    private androidx.work.ListenableWorker.Result runLogWorker(String msg, int type) {
        androidx.work.Data data = new androidx.work.Data.Builder().putString("msg", msg).putInt("type", type).build();
        androidx.work.WorkerParameters params = new androidx.work.WorkerParameters(java.util.UUID.randomUUID(), data,
                new ArrayList<>(), null, 0, Runnable::run, null, null, null, null);
        return new SBLogWorker(activity, params).doWork();
    }

    @Test
    public void versionSupport() {
        // With "no" the version counts as supported. With "yes" it depends on the third argument:
        // the list "21590;21595" passes, while the same value with a trailing space, or no list at
        // all, fails.
        assertTrue(new SBVersion("no", "1").isVersionSupported());
        assertTrue(new SBVersion("yes", "1", "21590;21595").isVersionSupported());
        assertFalse(new SBVersion("yes", "1", "21595 ").isVersionSupported());
        assertFalse(new SBVersion("yes", "1").isVersionSupported());
    }
}
