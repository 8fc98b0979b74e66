/*
 * Mutable record of string values for one activity entry, read and written through its public
 * fields, with no logic of its own.
 */
package com.quarirex.sunsilkdiary.model;

public class ActivityItem {
    public String id;
    public String uid;
    public String type;
    public String description;
    public String status;
    public String created;
    public String profile;
    public String path;
    public String name;
    public String yid;
    public String timeago;
    public String gid;
}
