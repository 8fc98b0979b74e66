// Stand-in for the Facebook Android SDK's Session (the Facebook sign-in service, which cannot be
// reached here). The identity it signs in comes from the Java system properties facebook.id,
// facebook.name and facebook.email; with no facebook.id set, a login is reported cancelled.
// Callbacks are posted to the main looper, as the real SDK delivers them.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A Facebook login session. Only one is active at a time; nothing is cached between processes.
 */
public class Session {

    /** Registered by an open or a permission request; told of every later state change. */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /** Asks an open session for more permissions; the callback hears the answer. */
    public static class NewPermissionsRequest {
        private final List<String> permissions;
        private StatusCallback callback;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }

        public NewPermissionsRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    private static Session activeSession;

    private SessionState state = SessionState.CREATED;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private final List<String> permissions = new ArrayList<String>();
    private String accessToken;
    String userId;
    String userName;
    String userEmail;

    /** Returns the active session, or null when none has been opened. */
    public static Session getActiveSession() {
        return activeSession;
    }

    /**
     * Makes a new session active, as the SDK does. When the active one is open, the new one opens
     * at once with its identity and permissions (the SDK's token cache); otherwise, with
     * allowLoginUI, it signs in the configured identity (granting the basic profile permission);
     * without it, returns null. The callback stays registered and hears every later state change.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session cached = activeSession != null && activeSession.isOpened() ? activeSession : null;
        if (cached == null && !allowLoginUI) return null;
        Session session = new Session();
        activeSession = session;
        if (callback != null) session.callbacks.add(callback);
        if (cached != null) {
            session.userId = cached.userId;
            session.userName = cached.userName;
            session.userEmail = cached.userEmail;
            session.accessToken = cached.accessToken;
            session.permissions.addAll(cached.permissions);
        } else {
            String id = System.getProperty("facebook.id", "");
            if (id.isEmpty()) {
                session.state = SessionState.CLOSED_LOGIN_FAILED;
                session.post(new FacebookOperationCanceledException("Log in attempt aborted."));
                return session;
            }
            session.userId = id;
            session.userName = System.getProperty("facebook.name", "");
            session.userEmail = System.getProperty("facebook.email");
            session.accessToken = "fbtoken-" + id;
            session.permissions.add("public_profile");
        }
        session.state = SessionState.OPENED;
        session.post(null);
        return session;
    }

    /** The stand-in signs in without a login screen, so no result is ever pending here. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** The session's token; null when it never opened. */
    public String getAccessToken() {
        return accessToken;
    }

    /** Stops telling callback of later state changes. */
    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(permissions);
    }

    public boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
        grant(request);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        grant(request);
    }

    /** Grants every requested permission to the open session and tells every callback. */
    private void grant(NewPermissionsRequest request) {
        if (!isOpened()) throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not currently open.");
        for (String permission : request.permissions) {
            if (!permissions.contains(permission)) permissions.add(permission);
        }
        if (request.callback != null) callbacks.add(request.callback);
        state = SessionState.OPENED_TOKEN_UPDATED;
        post(null);
    }

    /** Tells each registered callback of the current state, in the order they were added. */
    private void post(final Exception exception) {
        final SessionState reported = state;
        for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.call(Session.this, reported, exception);
                }
            });
        }
    }
}
