/*
 * Carries a Facebook id and an access token as two public strings.
 */
package com.quarirex.sunsilkdiary.model;

public class FacebookAuth {
    public String fbid;
    public String accessToken;
}
