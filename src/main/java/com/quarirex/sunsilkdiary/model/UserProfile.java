/*
 * Mutable record of one user's profile. Most values are strings, but follow, connect_fb and
 * connect_tw are ints; toString lists all of them.
 */
package com.quarirex.sunsilkdiary.model;

public class UserProfile {
    public String id;
    public String uid;
    public String email;
    public String name;
    public String task;
    public String profile;
    public String post;
    public String follower;
    public String following;
    public int follow;
    public String created;
    public int connect_fb;
    public int connect_tw;

    @Override
    public String toString() {
        // Strings are quoted and follow prints bare. connect_fb and connect_tw are ints yet are
        // also wrapped in quotes, so a value of 1 prints as connect_fb='1'.
        return "UserProfile{" +
                "id='" + id + '\'' +
                ", uid='" + uid + '\'' +
                ", email='" + email + '\'' +
                ", name='" + name + '\'' +
                ", task='" + task + '\'' +
                ", profile='" + profile + '\'' +
                ", post='" + post + '\'' +
                ", follower='" + follower + '\'' +
                ", following='" + following + '\'' +
                ", follow=" + follow +
                ", created='" + created + '\'' +
                ", connect_fb='" + connect_fb + '\'' +
                ", connect_tw='" + connect_tw + '\'' +
                '}';
    }
}
