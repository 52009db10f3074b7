/*
 * Carries one text message as four strings: the sender's name and number, the message body and its
 * date. The constructor sets all four. Afterwards the number, body and date can be replaced
 * through setters, while the sender name can only be read.
 */
package com.jalvonix.contactpro.model;

public class SmsBean {

    private String sms_sender_name;
    private String sms_sender_number;
    private String sms_detail;
    private String sms_date;

    public SmsBean(String sms_sender_name, String sms_sender_number, String sms_detail, String sms_date) {
        this.sms_sender_name = sms_sender_name;
        this.sms_sender_number = sms_sender_number;
        this.sms_detail = sms_detail;
        this.sms_date = sms_date;
    }

    public String getSms_sender_number() {
        return sms_sender_number;
    }

    public void setSms_sender_number(String sms_sender_number) {
        this.sms_sender_number = sms_sender_number;
    }

    public String getSms_detail() {
        return sms_detail;
    }

    public void setSms_detail(String sms_detail) {
        this.sms_detail = sms_detail;
    }

    public String getSms_date() {
        return sms_date;
    }

    public void setSms_date(String sms_date) {
        this.sms_date = sms_date;
    }


    public String getSms_sender_name() {
        return sms_sender_name;
    }
}
