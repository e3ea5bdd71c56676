/*
 * Records a voucher: when it was received, which send event and message it came from, and when it
 * was redeemed. redeemDate stays 0 until setRedeemDate is called, and the three-argument
 * constructor leaves it at 0.
 */
package com.lordevia.wrapper;

public class SBVoucher {

    private long receiveDate;
    private String sendEventKey;
    private String messageId;
    private long redeemDate;

    public SBVoucher() {
    }

    public SBVoucher(long receiveDate, String sendEventKey, String messageId) {
        this.receiveDate = receiveDate;
        this.sendEventKey = sendEventKey;
        this.messageId = messageId;
    }

    public long getReceiveDate() {
        return receiveDate;
    }

    public void setReceiveDate(long receiveDate) {
        this.receiveDate = receiveDate;
    }

    public String getSendEventKey() {
        return sendEventKey;
    }

    public void setSendEventKey(String sendEventKey) {
        this.sendEventKey = sendEventKey;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public long getRedeemDate() {
        return redeemDate;
    }

    public void setRedeemDate(long redeemDate) {
        this.redeemDate = redeemDate;
    }
}
