/*
 * Fetches and decodes the image on a new background thread, then posts the result to the main
 * looper so the service callback runs on the UI thread. The bitmap falls back to the not-found
 * image, which is loaded through the service's shared context.
 */
package com.lordevia.api.receiver;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lordevia.api.SBUtils;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads a message's full image in the background and hands it to the receiver service, or the
 * not-found image when it can't be had.
 */
public class SBDownloadWorker {

    public static void getImageData(final String shortMessage, final String longMessage, final String imageUrl, final String actionUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap image = null;
                // URL or network errors are caught and logged, while undecodable data makes
                // decodeStream return null without throwing; both end in the fallback below.
                try (InputStream in = new URL(imageUrl).openStream()) {
                    image = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    Log.e("SBDownloadWorker", "image download failed: " + e);
                }
                final Bitmap result = image != null ? image : SBUtils.getImageNotFound(SBAPIReceiverService.mContext);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The instance is read at delivery time, so if the service went away
                        // during the download the message is dropped.
                        if (SBAPIReceiverService.instance != null) {
                            SBAPIReceiverService.instance.onImageMessageReceived(shortMessage, longMessage, result, actionUrl);
                        }
                    }
                });
            }
        }).start();
    }
}
