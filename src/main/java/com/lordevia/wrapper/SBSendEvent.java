/*
 * Records one send: the sender code, its timestamp and how many receipts have been counted, which
 * starts at 0.
 */
package com.lordevia.wrapper;

public class SBSendEvent {

    private String sender_code;
    private long timestamp;
    private long receive_count;

    public SBSendEvent() {
    }

    public String getSender_code() {
        return sender_code;
    }

    public void setSender_code(String sender_code) {
        this.sender_code = sender_code;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getReceive_count() {
        return receive_count;
    }

    public void setReceive_count(long receive_count) {
        this.receive_count = receive_count;
    }

    /**
     * Adds exactly one per call, independent of any value set earlier through setReceive_count.
     */
    public void addReceiveCount() {
        receive_count++;
    }
}
