/*
 * Message record holding short and full text, image and action links, and a decoded Bitmap. The
 * underscored field names match the JSON keys Gson maps.
 */
package com.lordevia.wrapper;

import android.graphics.Bitmap;

public class SBMessageData {

    private String short_message;
    private String full_message;
    private String image_url;
    private String action_url;
    /**
     * transient keeps the bitmap out of Gson and Java serialization, so a freshly parsed object
     * has a null bitmap until setBitmap is called.
     */
    private transient Bitmap bitmap;

    public SBMessageData() {
    }

    public String getShort_message() {
        return short_message;
    }

    public void setShort_message(String short_message) {
        this.short_message = short_message;
    }

    public String getFull_message() {
        return full_message;
    }

    public void setFull_message(String full_message) {
        this.full_message = full_message;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getAction_url() {
        return action_url;
    }

    public void setAction_url(String action_url) {
        this.action_url = action_url;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
