/*
 * Mutable record of string values for one follower entry, with no logic.
 */
package com.quarirex.sunsilkdiary.model;

public class FollowerItem {
    public String id;
    public String email;
    public String name;
    public String task;
    public String profile;
    public String uid;
    public String created;
    public String timeago;
}
