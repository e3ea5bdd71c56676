/*
 * Routes four custom broadcast actions to an IBroadcastReceiver, passing along each action's
 * string extras. Image messages arrive as Base64 text and are decoded to a Bitmap before delivery.
 * With the no-argument constructor the listener stays null and every broadcast is ignored.
 */
package com.lordevia.wrapper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class SBBroadcastReceiver extends BroadcastReceiver {

    private IBroadcastReceiver listener;

    public SBBroadcastReceiver() {
    }

    public SBBroadcastReceiver(IBroadcastReceiver listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without an action, and unknown actions below, are dropped without a callback.
        if (listener == null || intent == null || intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case "com.lordevia.textmessage":
                listener.onTextMessageRecieved(intent.getStringExtra("shortmessage"), intent.getStringExtra("longmessage"), intent.getStringExtra("imageurl"));
                break;
            case "com.lordevia.imagemessage":
                Bitmap bitmap = null;
                String image = intent.getStringExtra("image");
                // A missing or malformed image still delivers the message with a null bitmap:
                // Base64.decode throws IllegalArgumentException on bad input, and decodeByteArray
                // returns null for undecodable bytes.
                if (image != null) {
                    try {
                        byte[] bytes = Base64.decode(image, Base64.DEFAULT);
                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
                listener.onImageMessageReceived(intent.getStringExtra("shortmessage"), intent.getStringExtra("longmessage"), bitmap, intent.getStringExtra("actionurl"));
                break;
            case "com.lordevia.firebasemessage":
                listener.onPushMessageReceived(intent.getStringExtra("message"));
                break;
            case "com.lordevia.takeover":
                String origin = intent.getStringExtra("origin");
                // Takeover fires only when the origin extra differs from this package's name; a
                // missing origin counts as foreign.
                if (!context.getPackageName().equals(origin)) {
                    listener.onTakeover(context);
                }
                break;
            default:
                break;
        }
    }

    public interface IBroadcastReceiver {
        void onTextMessageRecieved(String shortMessage, String longMessage, String imageUrl);

        void onImageMessageReceived(String shortMessage, String longMessage, Bitmap image, String actionUrl);

        void onPushMessageReceived(String messageBody);

        void onTakeover(Context context);
    }
}
