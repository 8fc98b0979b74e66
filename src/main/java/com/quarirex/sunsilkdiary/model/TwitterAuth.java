/*
 * Carries a Twitter access token and its secret as two public strings.
 */
package com.quarirex.sunsilkdiary.model;

public class TwitterAuth {
    public String accessToken;
    public String accessTokenSecret;
}
