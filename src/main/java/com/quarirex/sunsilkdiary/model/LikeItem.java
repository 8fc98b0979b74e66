/*
 * Record of string values for one like, with a toString that lists every field.
 */
package com.quarirex.sunsilkdiary.model;

public class LikeItem {
    public String id;
    public String created;
    public String timeago;
    public String name;
    public String profile;
    public String uid;

    @Override
    public String toString() {
        // A null field prints as 'null' and does not throw, since only plain string concatenation
        // is used.
        return "LikeItem{" +
                "id='" + id + '\'' +
                ", created='" + created + '\'' +
                ", timeago='" + timeago + '\'' +
                ", name='" + name + '\'' +
                ", profile='" + profile + '\'' +
                ", uid='" + uid + '\'' +
                '}';
    }
}
