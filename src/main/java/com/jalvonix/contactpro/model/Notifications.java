package com.jalvonix.contactpro.model;

/**
 * One stored notification. notificationType is "call", "sms" or "BIRTHDAY"; it picks the icon in
 * the notification list.
 */
public class Notifications {

    private long id;
    private String detail = "";
    private String day = "";
    private String notificationType = "";

    public Notifications() {
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }
}
