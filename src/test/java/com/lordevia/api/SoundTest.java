/*
 * Runs a sound round trip in Robolectric. SBSenderHelper plays frames, every byte written to
 * AudioTrack is captured in played, and listen replays those bytes as microphone samples to an
 * SBReceiver. The receiver's listener turns each decoded frame into one comma-joined string in
 * heard. Each test plays all of its frames first and calls listen once, because listen takes a
 * snapshot of played and the shadow audio source. The asserts then compare the frames that were
 * heard, or that were filtered out by band and app id.
 */
package com.lordevia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.lordevia.api.receiver.SBReceiver;
import com.lordevia.api.sender.SBAPISender;
import com.lordevia.api.sender.SBSenderHelper;
import com.lordevia.example.Host;
import com.lordevia.wrapper.SBRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Frames played through SBSenderHelper, captured from AudioTrack and fed to the microphone. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    /**
     * Every PCM byte written to any AudioTrack in the sandbox, in write order, so the receiver
     * later hears the frames in the order they were played.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Each heard frame in the listener's parameter order, without companyId. The receiver fills it
     * while the test thread sleeps in listen, which is why it is a copy-on-write list.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private SBSenderHelper helper;
    private SBReceiver receiver;
    private String code;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        Host.start(app);
        SBRemoteConfig config = new SBRemoteConfig("7", "example-app", "01", 5000, 3, 22, 22, false, false, false, null);
        // The same code goes to every Play call and to receiver.start, so sender and receiver
        // share one init code.
        code = config.getInitCode(app);
        // Registered before any Play; bytes written earlier would not reach played.
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> played.write(bytes, 0, bytes.length));
        helper = new SBSenderHelper(app, new SBAPISender(app, new SBAPISender.SenderCallback() {
            public void onSendStart() { }
            public void onSendFinish() { }
            public void onSendReady(boolean status) { }
        }), config);
        helper.Init();
        receiver = new SBReceiver();
        receiver.setListener((companyId, multiplier, messageNum, bandId, messageType, partnerId, isNegative, part, total, message, validationCode) ->
                heard.add(multiplier + "," + messageNum + "," + bandId + "," + messageType + "," + partnerId + "," + isNegative
                        + "," + part + "," + total + "," + message + "," + validationCode));
    }

    @After
    public void tearDown() {
        receiver.stop();
        ShadowAudioRecord.clearSource();
    }

    /**
     * Snapshots played, serves it to the shadow microphone from byte 0 onward, starts the receiver
     * for appId and band validBand, then waits and returns the live heard list rather than a copy.
     */
    private List<String> listen(String appId, int validBand) throws InterruptedException {
        byte[] pcm = played.toByteArray();
        int[] at = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, at[0] += 2) {
                    // Joins two bytes as a little-endian 16-bit sample: the low byte is masked
                    // with 0xFF so it is not sign-extended, and the high byte keeps the sign. For
                    // example, 0x34 and 0x12 give 0x1234. Past the end it returns 0, so the
                    // receiver hears silence.
                    data[offset + i] = at[0] + 1 < pcm.length ? (short) ((pcm[at[0]] & 0xFF) | pcm[at[0] + 1] << 8) : 0;
                }
                return size;
            }
        });
        receiver.setValidBandId(validBand);
        receiver.start(code, appId, 6);
        // Polls at most 100 times at 50 ms, about 5 s. It stops early once the read position has
        // gone 88200 bytes of silence beyond the PCM, so the last frame has trailing audio to
        // finish decoding.
        for (int i = 0; i < 100 && at[0] < pcm.length + 88200; i++) Thread.sleep(50);
        Thread.sleep(200);
        return heard;
    }

    @Test
    public void numericFramesArriveWithEveryField() throws Exception {
        helper.Play(code, "example-app", 22, 3, 0, 12345, 1, 1, 1);
        // The long does not fit one int field, so it is split into two ints. Play sends split[1]
        // as the multiplier and split[0] as the message number, the same slots that 0 and 12345
        // use in the first call.
        int[] split = SBUtils.multiplexMessage(-7000000000123L);
        helper.Play(code, "example-app", 23, 3, split[1], split[0], 2, 3, 1);
        List<String> frames = listen("example-app", 1);
        assertEquals(2, frames.size());
        assertEquals("0,12345,1,22,3,0,1,1,12345,", frames.get(0));
        String[] second = frames.get(1).split(",");
        // Rebuilds the long from messageNum (field 1), multiplier (field 0) and isNegative (field
        // 5), which shows the split survives the audio path, sign included.
        assertEquals(-7000000000123L, SBUtils.decodeMessage(Integer.parseInt(second[1]), Integer.parseInt(second[0]), Integer.parseInt(second[5])));
    }

    @Test
    public void textMixedAndValidationCodeArrive() throws Exception {
        helper.playText(code, "example-app", 15, 3, SBAPISender.stringToInts("hello"), 5, 1, 1, 1);
        helper.playMixed(code, "example-app", 9, 3, SBAPISender.stringToInts("ab"), 2, 42, 1);
        helper.Play(code, "example-app", "tok", "654321", 1);
        assertEquals(List.of("0,0,1,15,3,0,1,1,hello,", "0,42,1,9,3,0,1,1,ab,", "0,0,1,1,0,0,1,1,tok,654321"), listen("example-app", 1));
    }

    @Test
    public void otherBandOrCompanyIsNotReported() throws Exception {
        helper.Play(code, "example-app", 22, 3, 0, 5, 1, 1, 2);
        helper.Play(code, "other-app", 22, 3, 0, 6, 1, 1, 1);
        // The first frame carries band 2 while the receiver accepts only band 1. The second frame
        // is sent for other-app while the receiver listens for example-app. So an empty list means
        // both filters hold.
        assertTrue(listen("example-app", 1).isEmpty());
    }
}
