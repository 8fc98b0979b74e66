/*
 * Mutable record for one diary post: string values plus a like summary and a comment summary,
 * which only toString combines.
 */
package com.quarirex.sunsilkdiary.model;

public class AllDiary {

    public String gid;
    public String uid;
    public String caption;
    public String path;
    public String created;
    public String name;
    public String profile;
    public String task;
    public FeedLike like;
    public FeedComment comment;

    @Override
    public String toString() {
        // The output is labeled TimelineUser. like and comment must both be non-null, because
        // their toString is called directly and a null one throws NullPointerException.
        return "TimelineUser{" +
                "gid='" + gid + '\'' +
                ", uid='" + uid + '\'' +
                ", caption='" + caption + '\'' +
                ", path='" + path + '\'' +
                ", created='" + created + '\'' +
                ", name='" + name + '\'' +
                ", profile='" + profile + '\'' +
                ", task='" + task + '\'' +
                ", like=" + like.toString() +
                ", comment=" + comment.toString() +
                '}';
    }
}
