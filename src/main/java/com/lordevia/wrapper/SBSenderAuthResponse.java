/*
 * Gson target for the authorization reply, holding a status string and an OTP; the message field
 * is parsed but has no getter.
 */
package com.lordevia.wrapper;

import com.google.gson.annotations.SerializedName;

public class SBSenderAuthResponse {

    @SerializedName("status")
    private String status;
    @SerializedName("otp")
    private String otp;
    @SerializedName("message")
    private String message;

    public SBSenderAuthResponse() {
    }

    public String getStatus() {
        return status;
    }

    public String getOtp() {
        return otp;
    }
}
