// Stand-in for the Facebook Android SDK's Response (the Facebook Graph API, which cannot be
// reached here).
package com.facebook;

import org.json.JSONObject;

/** The answer to a Graph request, as the raw JSON the service sent. */
public class Response {
    private final JSONObject json;

    Response(JSONObject json) {
        this.json = json;
    }

    @Override
    public String toString() {
        return "{Response: " + json + "}";
    }
}
