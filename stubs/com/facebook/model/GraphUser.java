// Stand-in for the Facebook Android SDK's GraphUser (a user as the Facebook Graph API answers it).
package com.facebook.model;

import org.json.JSONObject;

/** A Graph user, read from the JSON of a /me answer. */
public class GraphUser {
    private final JSONObject json;

    public GraphUser(JSONObject json) {
        this.json = json;
    }

    public String getId() {
        return json.optString("id");
    }

    public String getFirstName() {
        return json.optString("first_name");
    }

    /** The named field, or null when the answer lacks it. */
    public Object getProperty(String name) {
        return json.opt(name);
    }
}
