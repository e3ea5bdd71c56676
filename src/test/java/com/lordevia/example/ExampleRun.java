/*
 * Runs the library the way a host app would, with Robolectric as the host. It grants microphone
 * and fine location permissions, seeds the host's config, and counts AudioTrack bytes so the
 * sender's finish callback can print how much has been played. The sender is initialised and the
 * main looper idled before the numeric and text messages are sent. A receiver with a numeric
 * listener then starts listening and prints the result of its key check. There are no asserts: the
 * printed lines are the output, and the test fails only if a call throws.
 */
package com.lordevia.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.lordevia.api.receiver.SBAPIReceiverService;
import com.lordevia.api.sender.SBAPISender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/** The library's start, as a host app runs it; Robolectric is the host. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        Application app = activity.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        Host.start(activity);
        int[] bytes = {0};
        // Accumulates in an array slot because the lambda cannot reassign a captured local.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> bytes[0] += data.length);

        SBAPISender sender = new SBAPISender(activity, new SBAPISender.SenderCallback() {
            public void onSendStart() { System.out.println("example: onSendStart"); }
            public void onSendFinish() { System.out.println("example: onSendFinish, " + bytes[0] + " bytes played so far"); }
            public void onSendReady(boolean status) { System.out.println("example: onSendReady(" + status + ")"); }
        }, list -> System.out.println("example: list of " + list.size()));
        sender.initSender(activity);
        // Lets initSender's main-looper work finish before the sends, so onSendReady is printed
        // before the first message.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("example: sendNumericMessage(12345)");
        sender.sendNumericMessage(12345);
        System.out.println("example: sendTextMessage(\"hello\")");
        sender.sendTextMessage("hello");

        SBAPIReceiverService receiver = new SBAPIReceiverService((SBAPIReceiverService.NumericMessageListener)
                msg -> System.out.println("example: received " + msg), activity);
        receiver.setServiceListener((ok, packageId, typeId) ->
                System.out.println("example: key check " + (ok ? "passed" : "refused") + " (" + packageId + ", " + typeId + ")"));
        receiver.startListening(activity);
        // The key check completes on the main looper, so validKey is printed only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("example: receiver key valid = " + SBAPIReceiverService.validKey);
    }
}
