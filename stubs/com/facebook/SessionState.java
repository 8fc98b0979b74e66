// Stand-in for the Facebook Android SDK's SessionState (the Facebook sign-in service).
package com.facebook;

/** States of a Session as its callbacks report them. */
public enum SessionState {
    CREATED,
    OPENED,
    OPENED_TOKEN_UPDATED,
    CLOSED_LOGIN_FAILED
}
