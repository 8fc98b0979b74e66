package com.quarirex.sunsilkdiary.model;

public class NotificationItem {
    /**
     * id is an int here, unlike the String ids of the other models.
     */
    public int id;
    public String message;
    public String resource;
    public String type;
}
