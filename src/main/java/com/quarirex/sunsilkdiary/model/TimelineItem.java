/*
 * Record for one timeline post, including like and comment summaries. equals and hashCode use only
 * gid, so two items with the same gid count as one in sets and as map keys, whatever their other
 * fields hold.
 */
package com.quarirex.sunsilkdiary.model;

public class TimelineItem {

    public String gid;
    public String uid;
    public String caption;
    public String path;
    public String created;
    public String name;
    public String profile;
    public String task;
    public String timeago;
    public FeedLike like;
    public FeedComment comment;

    @Override
    public String toString() {
        // The output is labeled TimelineUser and does not include timeago. like and comment must
        // be non-null, or this throws NullPointerException.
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TimelineItem)) return false;

        TimelineItem that = (TimelineItem) o;

        // This item's gid must be non-null, or this line throws. A null gid on the other item
        // simply compares unequal.
        if (!gid.equals(that.gid)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals, so equal gids give equal hashes. A null gid throws NullPointerException.
        return gid.hashCode();
    }
}
