/*
 * Passes the tag and message straight to Log.d.
 */
package com.lordevia.wrapper;

import android.util.Log;

public class SBLogHelper {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
