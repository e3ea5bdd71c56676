/*
 * Robolectric tests driving SBAPISender and SBSenderHelper. Each test starts the Host fixture,
 * clears SBAPISender.sbRemoteConfig, and records callbacks as strings and played audio bytes
 * through a ShadowAudioTrack listener. A MockWebServer answers the network calls with queued JSON.
 * idle and await pump the main looper so posted callbacks run before the assertions.
 */
package com.lordevia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lordevia.api.receiver.SBAPIReceiverService;
import com.lordevia.api.sender.SBAPISender;
import com.lordevia.api.sender.SBSenderHelper;
import com.lordevia.example.Host;
import com.lordevia.wrapper.SenderItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** S1-S7 through SBAPISender and SBSenderHelper. */
@RunWith(RobolectricTestRunner.class)
public class SenderTest {
    /**
     * Callbacks in arrival order; the assertions compare exact strings such as "ready true" and
     * "list 1 Promo".
     */
    private final List<String> events = new ArrayList<>();
    private final AtomicInteger played = new AtomicInteger();
    private final MockWebServer server = new MockWebServer();
    private Application app;
    private SBAPISender sender;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.start(app);
        SBAPISender.sbRemoteConfig = null;
        // Counts bytes written to any AudioTrack, so played > 0 shows that sound was produced.
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> played.addAndGet(bytes.length));
        sender = new SBAPISender(app, new SBAPISender.SenderCallback() {
            public void onSendStart() { events.add("start"); }
            public void onSendFinish() { events.add("finish"); }
            public void onSendReady(boolean status) { events.add("ready " + status); }
        }, list -> events.add(list == null ? "list null" : "list " + list.size() + " " + list.get(0).getShort_message()));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 200 times at 20 ms, about 4 s, idling the looper each round until size events
     * exist; on timeout it returns and lets the next assertion fail.
     */
    private void await(int size) throws InterruptedException {
        for (int i = 0; i < 200 && events.size() < size; i++) {
            idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void startThenSendNumberTextAndMixed() {
        // The first two ready callbacks are posted rather than immediate, so nothing is recorded
        // until idle; after that a third init reports at once, giving three.
        sender.initSender(app);
        sender.initSender(app);
        assertTrue(events.isEmpty());
        idle();
        sender.initSender(app);
        assertEquals(List.of("ready true", "ready true", "ready true"), events);
        // Each send adds start and finish: 3 ready + 4 * 2 = 11 events, the last a finish;
        // -9000000000 goes through the multiplier split as -9 and 0.
        sender.sendNumericMessage(12345);
        sender.sendNumericMessage(-9000000000L);
        sender.setBandId(2);
        sender.sendTextMessage("Hello");
        sender.sendMixedMessage("ab", 7);
        assertEquals(11, events.size());
        assertEquals("finish", events.get(10));
        assertTrue(played.get() > 0);
    }

    @Test
    public void unknownKeyLogsAndInvalidTextPlaysNothing() {
        // Removing the key's database entry makes init log ERR2 and report nothing, even on a
        // second try; Host.start restores it.
        SBAPIReceiverService.firebaseDatabase.getReference("sb_api_key/" + Host.API_KEY).removeValue();
        sender.initSender(app);
        idle();
        assertTrue(events.isEmpty());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("ERR2")));
        sender.initSender(app);
        idle();
        assertTrue(events.isEmpty());
        Host.start(app);
        sender.initSender(app);
        idle();
        // Neither of these texts produces a start event or any audio bytes.
        sender.sendTextMessage("xyz");
        sender.sendTextMessage("abcdefghijk");
        assertEquals(List.of("ready true"), events);
        assertEquals(0, played.get());
    }

    @Test
    public void authorisationFollowsTheStatus() throws Exception {
        // The first reply authorises with an OTP and the second refuses; the assertion shows the
        // message id and OTP reach the callback only for status 1.
        server.enqueue(new MockResponse().setBody("{\"status\":\"1\",\"otp\":\"123456\"}"));
        server.enqueue(new MockResponse().setBody("{\"status\":\"0\"}"));
        server.start();
        List<String> answers = new ArrayList<>();
        SBSenderHelper helper = new SBSenderHelper(app, new SBSenderHelper.SBAPISenderCallBack() {
            public void onStartPlay() { }
            public void onStopPlay() { }
            public void onAuthorised(Boolean ok, String messageId, String otp) { answers.add(ok + " " + messageId + " " + otp); events.add("auth"); }
            public void getDataSender(List<SenderItem> items) { }
        }, null);
        // Requests go to mBaseUrl plus /broadcast, as the recorded path confirms.
        SBSenderHelper.mBaseUrl = server.url("/api").toString();
        helper.authenticationTask("7", "u", "b", "m1");
        await(1);
        helper.authenticationTask("7", "u", "b", "m2");
        await(2);
        assertEquals(List.of("true m1 123456", "false null null"), answers);
        RecordedRequest request = server.takeRequest();
        assertEquals("/api/broadcast", request.getPath());
        assertTrue(request.getBody().readUtf8().contains("signature"));
    }

    @Test
    public void messageListReachesTheCallback() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"items\":[{\"message_id\":\"1\",\"short_message\":\"Promo\"}]}"));
        server.start();
        sender.initSender(app);
        idle();
        // events.get(0) is the ready callback from init, so the list result lands at index 1; an
        // unreachable address then yields "list null".
        SBSenderHelper.instance.new Encoding().DlTask(server.url("/list").toString(), "7", "u", "b", "secret");
        await(2);
        assertEquals("list 1 Promo", events.get(1));
        assertEquals("POST", server.takeRequest().getMethod());
        SBSenderHelper.instance.new Encoding().DlTask("http://127.0.0.1:1/list", "7", "u", "b", "secret");
        await(3);
        assertEquals("list null", events.get(2));
    }
}
