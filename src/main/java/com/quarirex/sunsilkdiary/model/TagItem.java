package com.quarirex.sunsilkdiary.model;

/**
 * Same public String fields as ActivityItem, minus yid and timeago.
 */
public class TagItem {
    public String id;
    public String uid;
    public String type;
    public String status;
    public String created;
    public String description;
    public String profile;
    public String path;
    public String name;
    public String gid;
}
