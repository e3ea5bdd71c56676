/*
 * Drives SBAPIReceiverService end to end in Robolectric. setUp builds the host activity, grants
 * RECORD_AUDIO, seeds the host config and clears the static remoteConfig and validKey. Tests that
 * need sound play frames with SBSenderHelper and capture them from ShadowAudioTrack.
 * feedMicrophone then replays them, the service is started with startService, and idleWhile pumps
 * the main looper until events holds the expected entries. The service keeps its state and
 * listeners in static fields (remoteConfig, validKey, isRunning, instance), so tests set them
 * before a start command and tearDown resets them.
 */
package com.lordevia.api.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.lordevia.api.sender.SBAPISender;
import com.lordevia.api.sender.SBSenderHelper;
import com.lordevia.example.ExampleActivity;
import com.lordevia.example.Host;
import com.lordevia.wrapper.SBMessageData;
import com.lordevia.wrapper.SBRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** R1-R5 through SBAPIReceiverService. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    /**
     * Callbacks from the service may arrive on its audio thread as well as the main looper, hence
     * a copy-on-write list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Saved so tearDown can restore it after framesReachTheListenersByType installs its own
     * handler.
     */
    private final Thread.UncaughtExceptionHandler originalHandler = Thread.getDefaultUncaughtExceptionHandler();
    private Activity activity;
    private SBRemoteConfig config;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Host.start(activity);
        config = new SBRemoteConfig("7", "example-app", "01", 5000, 3, 22, 22, false, false, false, null);
        // Each test then chooses its own config and key state instead of inheriting them.
        SBAPIReceiverService.remoteConfig = null;
        SBAPIReceiverService.validKey = false;
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        SBAPIReceiverService.validKey = false;
        SBAPIReceiverService.isRunning = false;
        Thread.setDefaultUncaughtExceptionHandler(originalHandler);
    }

    /**
     * Idles the main looper up to 150 times with 40 ms sleeps, about 6 s, stopping once events has
     * at least size entries. It never fails itself; a shortfall shows in the next assert.
     */
    private void idleWhile(int size) throws InterruptedException {
        for (int i = 0; i < 150 && events.size() < size; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
    }

    /**
     * Creates the service and delivers one start command (flags 0, startId 1) carrying the given
     * action, as the system would after startService.
     */
    private ServiceController<SBAPIReceiverService> startService(String action) {
        Intent intent = new Intent(activity, SBAPIReceiverService.class).setAction(action);
        return Robolectric.buildService(SBAPIReceiverService.class, intent).create().startCommand(0, 1);
    }

    private SBSenderHelper senderHelper() {
        SBSenderHelper helper = new SBSenderHelper(activity, new SBAPISender(activity, new SBAPISender.SenderCallback() {
            public void onSendStart() { }
            public void onSendFinish() { }
            public void onSendReady(boolean status) { }
        }), config);
        helper.Init();
        return helper;
    }

    /** The microphone hears the played PCM once open says so, silence before. */
    private static void feedMicrophone(byte[] pcm, BooleanSupplier open) {
        int[] at = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // The gate is read for every sample, and the read position advances only while it
                // is open, so the PCM plays from its first byte at the moment open turns true.
                for (int i = 0; i < size; i++) {
                    boolean on = open.getAsBoolean();
                    // Same little-endian join as the sample decoding: masked low byte, signed high
                    // byte, and zero once the PCM runs out.
                    data[offset + i] = on && at[0] + 1 < pcm.length ? (short) ((pcm[at[0]] & 0xFF) | pcm[at[0] + 1] << 8) : 0;
                    if (on) at[0] += 2;
                }
                return size;
            }
        });
    }

    @Test
    public void refusedKeyStopsTheService() throws Exception {
        SBAPIReceiverService receiver = new SBAPIReceiverService((SBAPIReceiverService.SBMessageListener)
                (s, l, url, image, action) -> events.add("message"), activity);
        receiver.setServiceListener((ok, packageId, typeId) -> events.add("started " + ok));
        // No remoteConfig or valid key is set here, so the key check reports failure through the
        // service listener and the message listener never fires.
        receiver.startListening(activity);
        idleWhile(1);
        assertEquals(List.of("started false"), events);
        assertFalse(SBAPIReceiverService.validKey);
        ServiceController<SBAPIReceiverService> service = startService(SBAPIReceiverService.ACTION_START_FOREGROUND_SERVICE);
        // With the key still refused, a foreground start command makes the service stop itself and
        // leave isRunning false.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(SBAPIReceiverService.isRunning);
    }

    @Test
    public void framesReachTheListenersByType() throws Exception {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> played.write(bytes, 0, bytes.length));
        SBMessageData message = new SBMessageData();
        message.setShort_message("Sale");
        message.setFull_message("Half price");
        message.setImage_url("none");
        // Message 77 is stored where the service looks up full messages, so the frame played with
        // id 77 can resolve to Sale and Half price.
        SBAPIReceiverService.firebaseDatabase.getReference("sb_message_temp/Sonicboom/77").setValue(message);
        SBSenderHelper helper = senderHelper();
        String code = config.getInitCode(activity);
        // Five frames in order: numeric from partner 3, numeric from partner 4, mixed, type 21,
        // and one referencing message 77. The asserted events show the partner-4 frame gets only a
        // debug entry and no numeric callback.
        helper.Play(code, "example-app", 22, 3, 0, 12345, 1, 1, 1);
        helper.Play(code, "example-app", 22, 4, 0, 999, 1, 1, 1);
        helper.playMixed(code, "example-app", 9, 3, SBAPISender.stringToInts("ab"), 2, 42, 1);
        helper.Play(code, "example-app", 21, 3, 0, 4321, 1, 1, 1);
        helper.Play(code, "example-app", 77, "654321", "1", "2", "311226", 1);
        byte[] pcm = played.toByteArray();
        feedMicrophone(pcm, () -> true);
        // Set after recording the audio but before the start command, so the service finds a
        // config and an accepted key when it begins listening.
        SBAPIReceiverService.remoteConfig = config;
        SBAPIReceiverService.validKey = true;
        SBAPIReceiverService.setNumericMessageListener(msg -> events.add("numeric " + msg));
        SBAPIReceiverService.setMixedMessageListener((number, text) -> events.add("mixed " + number + " " + text));
        SBAPIReceiverService.setAuthListener(otp -> events.add("auth " + otp));
        SBAPIReceiverService.setMessageListener((s, l, url, image, action) -> events.add("message " + s + " " + l));
        SBAPIReceiverService.setSbapiDebug((c, m, n, b, type, p, neg, part, total, text, v) -> events.add("debug " + type));
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        SBAPIReceiverService service = startService(SBAPIReceiverService.ACTION_START_FOREGROUND_SERVICE).get();
        assertTrue(SBAPIReceiverService.isRunning);
        // Calling the default handler after the service has started still reaches the handler
        // installed just above, so exactly one crash is recorded.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException());
        assertEquals(1, crashes.size());
        // The service asks for audio focus with the transient may-duck hint.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
                shadowOf((AudioManager) service.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().durationHint);
        // Advances the main looper clock by one second so delayed start-up work runs before
        // waiting for events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idleWhile(9);
        // The mixed text comes back uppercased ("ab" becomes "AB"), and the type-21 value 4321 is
        // reported zero-padded to six digits as 004321. The last frame is reported as type 2 and
        // then resolves to the stored message.
        assertEquals(List.of("debug 22", "numeric 12345", "debug 22", "debug 9", "mixed 42 AB", "debug 21", "auth 004321",
                "debug 2", "message Sale Half price"), events);
        SBAPIReceiverService.instance.stopListening(activity);
        // stopListening asks the service to stop with the stop action rather than stopping it
        // directly.
        assertEquals(SBAPIReceiverService.ACTION_STOP_FOREGROUND_SERVICE, shadowOf(activity).getNextStoppedService().getAction());
    }

    @Test
    public void independentReceiverNotifiesAMissingMessage() throws Exception {
        // Built with only a context, so no message listener is registered. Nothing is stored under
        // id 404, and the service posts a "You got a new message" notification instead.
        new SBAPIReceiverService(activity);
        SBAPIReceiverService.remoteConfig = config;
        SBAPIReceiverService.validKey = true;
        SBAPIReceiverService service = startService(SBAPIReceiverService.ACTION_START_FOREGROUND_SERVICE).get();
        service.getMessage("404", "1");
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().stream()
                .anyMatch(n -> "You got a new message".equals(n.extras.getString("android.title"))));
        service.stopListening(activity);
    }

    @Test
    public void deniedPermissionStopsTheService() throws Exception {
        // Microphone permission is revoked, so even with a valid key and a config the start
        // reports failure with packageId -4 and then requests the stop action.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        SBAPIReceiverService receiver = new SBAPIReceiverService(activity);
        receiver.setServiceListener((ok, packageId, typeId) -> events.add("started " + ok + " " + packageId));
        SBAPIReceiverService.remoteConfig = config;
        SBAPIReceiverService.validKey = true;
        startService(SBAPIReceiverService.ACTION_START_FOREGROUND_SERVICE);
        idleWhile(1);
        assertEquals(List.of("started false -4"), events);
        assertEquals(SBAPIReceiverService.ACTION_STOP_FOREGROUND_SERVICE, shadowOf(activity).getNextStoppedService().getAction());
    }

    @Test
    public void noFrameIsHeardAfterASecondStartAndAStop() throws Exception {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> played.write(bytes, 0, bytes.length));
        SBSenderHelper helper = senderHelper();
        helper.Play(config.getInitCode(activity), "example-app", 22, 3, 0, 12345, 1, 1, 1);
        byte[] pcm = played.toByteArray();
        boolean[] stopped = {false};
        // The microphone stays silent until stopped[0] is set after stopListening. Any debug event
        // would therefore mean a listener survived the stop, for example one left behind by the
        // second start.
        feedMicrophone(pcm, () -> stopped[0]);
        SBAPIReceiverService.remoteConfig = config;
        SBAPIReceiverService.validKey = true;
        SBAPIReceiverService.setSbapiDebug((c, m, n, b, type, p, neg, part, total, text, v) -> events.add("debug " + type));
        // Two start commands, each followed by a second of looper time, so a second start is
        // tested against an already listening service.
        for (int start = 0; start < 2; start++) {
            startService(SBAPIReceiverService.ACTION_START_FOREGROUND_SERVICE);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        SBAPIReceiverService.instance.stopListening(activity);
        stopped[0] = true;
        idleWhile(1);
        assertEquals(List.of(), events);
    }

    @Test
    public void autoRestartStartsListeningAgain() throws Exception {
        SBAPIReceiverService receiver = new SBAPIReceiverService(activity);
        receiver.setServiceListener((ok, packageId, typeId) -> events.add("started " + ok));
        SBAPIReceiverService.remoteConfig = config;
        // validKey is still false from setUp, so the restart check's listening attempt reports
        // failure first.
        receiver.setAutoRestart(true, activity);
        receiver.checkAutoRestart(activity);
        idleWhile(1);
        assertEquals("started false", events.get(0));
    }

    @Test
    public void messageRulesLimitTheReceiptsRecorded() throws Exception {
        // Same config as the other tests except that two of its boolean flags are turned on, which
        // switches on the message rules and receipt handling asserted below.
        SBRemoteConfig rules = new SBRemoteConfig("7", "example-app", "01", 5000, 3, 22, 22, false, true, true, null);
        SBAPIReceiverService.remoteConfig = rules;
        SBAPIReceiverService receiver = new SBAPIReceiverService((SBAPIReceiverService.SBMessageListener)
                (s, l, url, image, action) -> events.add("message " + s), activity);
        receiver.onConfigLoaded(rules);
        SBMessageData message = new SBMessageData();
        message.setShort_message("Sale");
        // Message 55 exists, a rule is stored for it, and two send events share sender code 111111
        // with timestamps 9 and 3.
        SBAPIReceiverService.firebaseDatabase.getReference("sb_message_temp/Sonicboom/55").setValue(message);
        java.util.Map<String, Object> rule = new java.util.HashMap<>();
        rule.put("rule_type", "1");
        rule.put("value", "1");
        SBAPIReceiverService.firebaseDatabase.getReference("sb_message_rules/example-app/55").setValue(rule);
        java.util.Map<String, Object> sent = new java.util.HashMap<>();
        sent.put("sender_code", "111111");
        sent.put("timestamp", 9);
        sent.put("receive_count", 40);
        SBAPIReceiverService.firebaseDatabase.getReference("sb_send_event/Sonicboom/e1").setValue(sent);
        sent.put("timestamp", 3);
        sent.put("receive_count", 0);
        SBAPIReceiverService.firebaseDatabase.getReference("sb_send_event/Sonicboom/e2").setValue(sent);
        receiver.getMessage("55", "111111");
        idleWhile(1);
        // The second lookup of message 55 from the same sender adds no listener event.
        // idleWhile(2) only waits, and the assert below checks that there is still just one.
        receiver.getMessage("55", "111111");
        idleWhile(2);
        assertEquals(List.of("message Sale"), events);
        com.google.firebase.database.DataSnapshot[] event = new com.google.firebase.database.DataSnapshot[1];
        SBAPIReceiverService.firebaseDatabase.getReference("sb_send_event/Sonicboom/e1").addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
            public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) { event[0] = snapshot; }
            public void onCancelled(com.google.firebase.database.DatabaseError error) { }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // The receipt was recorded on e1, the event with the later timestamp: its receive_count
        // rose from 40 to 41 and its timestamp stayed 9. Database numbers come back as Long.
        assertEquals(41L, event[0].child("receive_count").getValue());
        assertEquals(9L, event[0].child("timestamp").getValue());
    }

    @Test
    public void fullImageFallsBackToNotFound() throws Exception {
        SBAPIReceiverService.remoteConfig = config;
        SBAPIReceiverService receiver = new SBAPIReceiverService((SBAPIReceiverService.SBMessageListener)
                (s, l, url, image, action) -> events.add("message " + s), (s, l, image, action) -> events.add("image " + s + " " + image.getWidth()), activity);
        receiver.setDownloadFullResImage(true);
        SBMessageData message = new SBMessageData();
        message.setShort_message("Sale");
        // Nothing answers at port 1 on the loopback address, so the full-resolution download
        // fails.
        message.setImage_url("http://127.0.0.1:1/missing.png");
        SBAPIReceiverService.firebaseDatabase.getReference("sb_message_temp/Sonicboom/60").setValue(message);
        receiver.getMessage("60", "1");
        idleWhile(2);
        receiver.setDownloadFullResImage(false);
        // The text message is reported first, then the image callback gets a fallback bitmap 48
        // pixels wide instead of the missing download.
        assertEquals(List.of("message Sale", "image Sale 48"), events);
    }
}
