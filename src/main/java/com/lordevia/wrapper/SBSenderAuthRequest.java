/*
 * Builds a signed authorization body from the four ids and the current Unix time in seconds. The
 * signature is an HMAC-SHA256 of their concatenation under the API key. Gson writes the fields
 * under the snake_case names in the annotations.
 */
package com.lordevia.wrapper;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SBSenderAuthRequest {

    @SerializedName("company_id")
    private String companyId;
    @SerializedName("user_id")
    private String userId;
    @SerializedName("branch_id")
    private String branchId;
    @SerializedName("message_id")
    private String messageId;
    @SerializedName("timestamp")
    private String timestamp;
    @SerializedName("signature")
    private String signature;

    public SBSenderAuthRequest(String companyId, String userId, String branchId, String messageId, String apiKey) throws NoSuchAlgorithmException, InvalidKeyException, IOException {
        this.companyId = companyId;
        this.userId = userId;
        this.branchId = branchId;
        this.messageId = messageId;
        this.timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // Fields are joined with no separator, e.g. "7", "u", "b", "m1" at time 100 sign
        // "7ubm1100"; a null id appears as "null".
        this.signature = hmacSha256(apiKey, companyId + userId + branchId + messageId + timestamp);
    }

    static String hmacSha256(String key, String data) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] bytes = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two lowercase hex digits, so the result is always 64 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
