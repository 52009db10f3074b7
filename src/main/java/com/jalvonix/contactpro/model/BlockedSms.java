/*
 * Holds one blocked message as recorded: the sender address, the message body with all its parts
 * joined, and the time text, alongside a row id that has no getter.
 */
package com.jalvonix.contactpro.model;

public class BlockedSms {

    private long id;
    private String smsBody = "";
    private String smsSender = "";
    private String receivedAt = "";

    public BlockedSms(long id, String smsBody, String smsSender, String receivedAt) {
        this.id = id;
        this.smsBody = smsBody;
        this.smsSender = smsSender;
        this.receivedAt = receivedAt;
    }

    public String getSmsBody() {
        return smsBody;
    }

    public String getSmsSender() {
        return smsSender;
    }

    public String getReceivedAt() {
        return receivedAt;
    }
}
