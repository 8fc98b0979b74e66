// Stand-in for the Facebook Android SDK's FacebookOperationCanceledException (the Facebook
// sign-in service).
package com.facebook;

/** Reported to a StatusCallback when a login is cancelled. */
public class FacebookOperationCanceledException extends RuntimeException {

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
