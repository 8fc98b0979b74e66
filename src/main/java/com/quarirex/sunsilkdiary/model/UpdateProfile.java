/*
 * Holds name, email and image strings for a profile update, with no logic.
 */
package com.quarirex.sunsilkdiary.model;

public class UpdateProfile {
    public String name;
    public String email;
    public String image;
}
