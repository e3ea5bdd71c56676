/*
 * Each public play method fixes a message type and packs its arguments with frame, whose byte
 * layout SBReceiver.report reads back field by field. playFrame asks native synthesise for 16-bit
 * samples, converts them to little-endian PCM and plays them on a fresh AudioTrack. The caller
 * stays blocked until the play head passes the last sample. The listener brackets each playback
 * with its start and end calls.
 */
package com.lordevia.api.sender;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Plays one frame as sound. A frame holds the company tag, message type, partner, multiplier,
 * the number's magnitude and sign, part and total, band, text and validation code, and a checksum;
 * the native library turns it into samples in the band's tones.
 */
public class SBSender {
    public interface Listener {
        void onSBSenderStart();
        void onSBSenderEnd();
    }

    static native short[] synthesise(byte[] frame, int band);

    static native void checkKey(String code, String appId);

    private Listener listener;
    private AudioTrack track;

    public void init(Context context) {
        checkKey(null, null);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void uninit() {
        stop();
    }

    public void stop() {
        if (track != null) {
            track.stop();
            track.release();
            track = null;
        }
    }

    public int getMaxEncoderIndex() {
        return 255;
    }

    /**
     * 16-bit tag from the hash of "code/appId"; the receiver derives it the same way, so it only
     * accepts frames from the same pair, though different pairs can share a tag.
     */
    public static int companyTag(String code, String appId) {
        return (code + "/" + appId).hashCode() & 0xFFFF;
    }

    /**
     * Big-endian layout: tag(2) type(1) partner(1) |multiplier|(4) |number|(4) sign(1) part(1)
     * total(1) band(1), then text and code each as a 2-byte length plus modified UTF-8, then the
     * checksum. One-byte fields keep only the low 8 bits, so type 300 is sent as 44.
     */
    public static byte[] frame(String code, String appId, int type, int partner, int multiplier, int number,
                               int part, int total, int band, String text, String validationCode) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(companyTag(code, appId));
            out.writeByte(type);
            out.writeByte(partner);
            // Only magnitudes go on the wire; the sign byte is 1 when either input is negative,
            // e.g. multiplier -9 and number 0 send 9, 0 and sign 1.
            out.writeInt(Math.abs(multiplier));
            out.writeInt(Math.abs(number));
            out.writeByte(number < 0 || multiplier < 0 ? 1 : 0);
            out.writeByte(part);
            out.writeByte(total);
            out.writeByte(band);
            out.writeUTF(text == null ? "" : text);
            out.writeUTF(validationCode == null ? "" : validationCode);
            int sum = 0;
            // The sum covers every byte written so far, before the checksum itself.
            for (byte b : bytes.toByteArray()) sum += b & 0xFF;
            out.writeByte(sum);
            return bytes.toByteArray();
        } catch (IOException e) {
            // Reached when text or code encodes to more than 65535 bytes, which writeUTF rejects.
            throw new IllegalStateException(e);
        }
    }

    private void playFrame(byte[] frame, int band) {
        short[] samples = synthesise(frame, band);
        byte[] pcm = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            // Low byte first, because ENCODING_PCM_16BIT byte data is little-endian; e.g. sample
            // 0x1234 is written as 0x34, 0x12.
            pcm[2 * i] = (byte) samples[i];
            pcm[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        if (listener != null) listener.onSBSenderStart();
        // Releases any track left from an earlier frame before building a new one.
        stop();
        track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, pcm.length, AudioTrack.MODE_STREAM);
        track.play();
        track.write(pcm, 0, pcm.length);
        // Polls every 5 ms, so the caller blocks for the whole sound; it leaves early only if the
        // track stops playing.
        while (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && track.getPlaybackHeadPosition() < samples.length) {
            SystemClock.sleep(5);
        }
        stop();
        if (listener != null) listener.onSBSenderEnd();
    }

    private static String text(int[] tokens, int tokenLen) {
        StringBuilder text = new StringBuilder();
        // Each token is cast to one char, so values above 0xFFFF wrap; tokenLen must not exceed
        // tokens.length.
        for (int i = 0; i < tokenLen; i++) text.append((char) tokens[i]);
        return text.toString();
    }

    public void play(String companyId, String appId, int messageNum, boolean loop, int interval, String validationCode,
                     String presetNumber, String extraNumber, String expirationDate, int band) {
        // Type 2 frame: the three strings are joined with # into the text field, e.g. "A", "B",
        // "C" become "A#B#C", and a null appears as "null".
        playFrame(frame(companyId, appId, 2, 0, 0, messageNum, 1, 1, band,
                presetNumber + "#" + extraNumber + "#" + expirationDate, validationCode), band);
    }

    public void play(String companyId, String appId, int messageType, int partnerId, int multiplier, int messageNum,
                     int partNum, int totalParts, boolean loop, int interval, int band) {
        playFrame(frame(companyId, appId, messageType, partnerId, multiplier, messageNum, partNum, totalParts, band,
                String.valueOf(Math.abs(messageNum)), ""), band);
    }

    public void playText(String companyId, String appId, int messageType, int partnerId, int[] tokens, int tokenLen,
                         int partNum, int totalParts, boolean loop, int interval, int band) {
        playFrame(frame(companyId, appId, messageType, partnerId, 0, 0, partNum, totalParts, band,
                text(tokens, tokenLen), ""), band);
    }

    public void playMixed(String companyId, String appId, int messageType, int partnerId, int[] tokens, int tokenLen,
                          int messageNumber, boolean loop, int interval, int band) {
        playFrame(frame(companyId, appId, messageType, partnerId, 0, messageNumber, 1, 1, band,
                text(tokens, tokenLen), ""), band);
    }

    public void playWithExpiration(String companyId, String appId, int messageType, int partnerId, int multiplier,
                                   int date, int month, int year, int messageNum, boolean loop, int interval, int band) {
        // Day and month are zero-padded to two digits and the year to four, giving an eight-digit
        // text.
        playFrame(frame(companyId, appId, messageType, partnerId, multiplier, messageNum, 1, 1, band,
                String.format("%02d%02d%04d", date, month, year), ""), band);
    }

    public void play(String companyId, String appId, int[] tokens, int tokenLen, boolean loop, int interval,
                     String validationCode, int band) {
        // Type 1 frame carrying token text plus the validation code, with multiplier and number
        // zero.
        playFrame(frame(companyId, appId, 1, 0, 0, 0, 1, 1, band, text(tokens, tokenLen), validationCode), band);
    }

    public void playHarmonic(String companyId, String appId, String soundSequence, boolean loop, int interval, int band) {
        // Type 0 frame carrying the sound sequence as its text.
        playFrame(frame(companyId, appId, 0, 0, 0, 0, 1, 1, band, soundSequence, ""), band);
    }
}
