// Stand-in for the Facebook Android SDK's Response (the Facebook Graph API, which cannot be
// reached here).
package com.facebook;

/** The answer to a Graph request; the app reads nothing from it. */
public class Response {
}
