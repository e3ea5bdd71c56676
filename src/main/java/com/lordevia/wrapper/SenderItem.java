/*
 * Read-only Gson target for one entry of the sender list: a message id, short and full text and an
 * image link. The fields are named exactly as the JSON keys.
 */
package com.lordevia.wrapper;

public class SenderItem {

    private String message_id;
    private String short_message;
    private String full_message;
    private String image_url;

    public SenderItem() {
    }

    public String getMessage_id() {
        return message_id;
    }

    public String getShort_message() {
        return short_message;
    }

    public String getFull_message() {
        return full_message;
    }

    public String getImage_url() {
        return image_url;
    }
}
