/*
 * start opens a mono 44.1 kHz AudioRecord and launches a listen thread that appends each block to
 * a 4-second rolling buffer and calls native detect after every block. Each frame detect returns
 * goes to report, which checks the trailing sum byte and reads the fields in the order
 * SBSender.frame writes them. report forwards a frame to the listener only when its tag and band
 * match. The static thread field doubles as the stop signal, and validBandId, thread and record
 * are static, so every instance shares one recording.
 */
package com.lordevia.api.receiver;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.lordevia.api.sender.SBSender;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Records from the microphone on its own thread and hands the frames that the native library
 * finds in the valid band, with this receiver's company tag, to the listener.
 */
public class SBReceiver {
    public interface Listener {
        void onSBReceiver(int companyId, int multiplier, int messageNum, int bandId, int messageType, int partnerId,
                          int isNegative, int partNumber, int totalParts, String message, String validationCode);
    }

    private static final int RATE = 44100;

    static native byte[] detect(short[] samples, int count, int band, int[] used);

    static native void checkKey(String code, String appId);

    private Listener listener;
    private static volatile int validBandId = 1;
    private static volatile Thread thread;
    private static AudioRecord record;

    public void init(Context context) {
    }

    public void initWithoutRecording(Context context, String code, String appId) {
        checkKey(code, appId);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setValidBandId(int bandId) {
        validBandId = bandId;
    }

    public void start(String code, String appId, int tokenLen) {
        // Stopping first releases any earlier recorder, and the new thread replaces the shared
        // field the old loop checks, so the old loop ends.
        stop();
        int tag = SBSender.companyTag(code, appId);
        // The buffer is at least 4096 bytes even when the platform minimum is smaller.
        int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096);
        record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        // Held locally because stop sets the shared field to null.
        final AudioRecord recording = record;
        thread = new Thread(() -> listen(recording, tag), "SBReceiver");
        recording.startRecording();
        thread.start();
    }

    private void listen(AudioRecord recording, int tag) {
        short[] buffer = new short[RATE * 4];
        short[] block = new short[2048];
        int count = 0;
        int[] used = new int[1];
        while (thread == Thread.currentThread()) {
            int read = recording.read(block, 0, block.length);
            if (read <= 0) continue;
            // When the next block won't fit, the newest half (88200 samples, 2 s) slides to the
            // front; e.g. count 176000 and read 2048 keep samples 87800 to 175999.
            if (count + read > buffer.length) {
                int keep = buffer.length / 2;
                System.arraycopy(buffer, count - keep, buffer, 0, keep);
                count = keep;
            }
            System.arraycopy(block, 0, buffer, count, read);
            count += read;
            // detect puts into used[0] how many leading samples the found frame took up, and the
            // shift below discards them.
            byte[] frame = detect(buffer, count, validBandId, used);
            if (frame != null) {
                System.arraycopy(buffer, used[0], buffer, 0, count - used[0]);
                count -= used[0];
                report(frame, tag);
            }
        }
    }

    private void report(byte[] frame, int tag) {
        // The last byte must equal the low 8 bits of the sum of the other bytes; e.g. bytes 200
        // and 100 sum to 300, stored as 44.
        if (frame.length < 2) return;
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) sum += frame[i] & 0xFF;
        if ((byte) sum != frame[frame.length - 1]) return;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Arrays.copyOf(frame, frame.length - 1)));
            int companyId = in.readUnsignedShort();
            int type = in.readUnsignedByte();
            int partner = in.readUnsignedByte();
            int multiplier = in.readInt();
            int number = in.readInt();
            int negative = in.readUnsignedByte();
            int part = in.readUnsignedByte();
            int total = in.readUnsignedByte();
            int band = in.readUnsignedByte();
            String message = in.readUTF();
            String code = in.readUTF();
            // Frames whose tag or band differ are parsed but never reported.
            if (companyId == tag && band == validBandId && listener != null) {
                listener.onSBReceiver(companyId, multiplier, number, band, type, partner, negative, part, total, message, code);
            }
        } catch (IOException ignored) {
            // a damaged frame is dropped
        }
    }

    public void stop() {
        thread = null;
        if (record != null) {
            record.stop();
            record.release();
            record = null;
        }
    }

    public void uninit() {
        stop();
    }
}
