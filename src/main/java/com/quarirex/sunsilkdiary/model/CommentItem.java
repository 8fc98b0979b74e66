/*
 * Holds one comment's string values, all set at once by the constructor, and renders them as a
 * labeled string.
 */
package com.quarirex.sunsilkdiary.model;

public class CommentItem {
    public String id;
    public String description;
    public String created;
    public String timeago;
    public String name;
    public String profile;
    public String uid;

    /**
     * All seven arguments are strings, so callers must keep this exact order: id, description,
     * created, timeago, name, profile, uid. A swapped pair still compiles.
     */
    public CommentItem(String id, String description, String created,String timeago, String name, String profile, String uid) {
        this.id = id;
        this.description = description;
        this.created = created;
        this.timeago = timeago;
        this.name = name;
        this.profile = profile;
        this.uid = uid;
    }

    /**
     * Each value is wrapped in single quotes. A null field prints as 'null' rather than throwing.
     */
    @Override
    public String toString() {
        return "CommentItem{" +
                "id='" + id + '\'' +
                ", description='" + description + '\'' +
                ", created='" + created + '\'' +
                ", timeago='" + timeago + '\'' +
                ", name='" + name + '\'' +
                ", profile='" + profile + '\'' +
                ", uid='" + uid + '\'' +
                '}';
    }
}
