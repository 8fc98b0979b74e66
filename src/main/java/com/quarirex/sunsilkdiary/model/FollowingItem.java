/*
 * Mutable record of string values for one followed user.
 */
package com.quarirex.sunsilkdiary.model;

public class FollowingItem {
    public String id;
    public String email;
    public String name;
    public String task;
    public String profile;
    public String uid;
    public String created;
    public String timeago;

    @Override
    public String toString() {
        // Only the name is returned, so printing the item shows that name alone, or null when it
        // is unset.
        return name;
    }
}
