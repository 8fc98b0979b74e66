// Stand-in for the Facebook Android SDK's Request (the Facebook Graph API, which cannot be
// reached here): /me answers the identity the session signed in.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

/** Graph API requests. */
public class Request {

    /** Hears the answer to a /me request; user is null when the session is not open. */
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    /**
     * Asks /me for the session's user and answers on the main thread. The user carries id,
     * name, first_name and, when the identity has one, email.
     */
    public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
        GraphUser user = null;
        if (session.isOpened()) {
            JSONObject json = new JSONObject();
            try {
                json.put("id", session.userId);
                json.put("name", session.userName);
                json.put("first_name", session.userName.split(" ")[0]);
                if (session.userEmail != null) json.put("email", session.userEmail);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            user = new GraphUser(json);
        }
        final GraphUser answer = user;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(answer, new Response());
            }
        });
    }
}
