/*
 * Static helpers shared by sender and receiver code. They split a long message number around 10^9
 * and rebuild it, load the bundled not-found image, turn a bitmap into Base64 PNG text, and test
 * the record-audio permission.
 */
package com.lordevia.api;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.sb.sonicboomlibrary.R;

import java.io.ByteArrayOutputStream;

public class SBUtils {
    /**
     * Split point for message numbers: 10^9 fits in an int, so both halves survive the int casts
     * while |value| stays below about 2.1 * 10^18.
     */
    private static final long BASE = 1000000000L;

    /**
     * Splits a long into {message, multiplier} with value = multiplier * 10^9 + message; both
     * carry the value's sign.
     */
    public static int[] multiplexMessage(long value) {
        return new int[]{(int) (value % BASE), (int) (value / BASE)};
    }

    /**
     * Rebuilds the value from magnitudes and takes the sign only from isNegative; e.g. (-345, -12,
     * 1) gives -(12 * 10^9 + 345) = -12000000345, while isNegative 0 gives the positive value.
     */
    public static long decodeMessage(int messageNum, int multiplier, int isNegative) {
        long magnitude = Math.abs((long) multiplier) * BASE + Math.abs((long) messageNum);
        return isNegative == 1 ? -magnitude : magnitude;
    }

    public static Bitmap getImageNotFound(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.notfound);
    }

    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    public static boolean hasPermissions(Context context) {
        return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }
}
