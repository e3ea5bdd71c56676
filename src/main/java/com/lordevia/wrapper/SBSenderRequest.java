/*
 * Signed request for the sender's message list, holding company, user and branch ids and a
 * Unix-seconds timestamp. It is signed with SBSenderAuthRequest.hmacSha256 over companyId + userId
 * + branchId + timestamp under the given secret.
 */
package com.lordevia.wrapper;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public class SBSenderRequest {

    @SerializedName("company_id")
    private String companyId;
    @SerializedName("user_id")
    private String userId;
    @SerializedName("branch_id")
    private String branchId;
    @SerializedName("timestamp")
    private String timestamp;
    @SerializedName("signature")
    private String signature;

    public SBSenderRequest(String companyId, String userId, String branchId, String secret) throws NoSuchAlgorithmException, InvalidKeyException, IOException {
        this.companyId = companyId;
        this.userId = userId;
        this.branchId = branchId;
        // The timestamp is captured once and reused in the signature, so the signed value matches
        // the field that is sent.
        this.timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        this.signature = SBSenderAuthRequest.hmacSha256(secret, companyId + userId + branchId + timestamp);
    }
}
