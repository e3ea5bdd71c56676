/*
 * Request body for the log endpoints, holding an API key, a message and a device string. Gson
 * writes the field names as they stand as the JSON keys.
 */
package com.lordevia.wrapper;

public class SBEvent {

    /**
     * The underscore stays because Gson uses the field name as the key.
     */
    private String api_key;
    private String message;
    private String device;

    public SBEvent() {
    }

    public SBEvent(String api_key, String message, String device) {
        this.api_key = api_key;
        this.message = message;
        this.device = device;
    }

    public String getApi_key() {
        return api_key;
    }

    public void setApi_key(String api_key) {
        this.api_key = api_key;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }
}
