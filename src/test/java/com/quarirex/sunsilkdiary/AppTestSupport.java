package com.quarirex.sunsilkdiary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.quarirex.sunsilkdiary.manager.News;
import com.quarirex.sunsilkdiary.manager.Timeline;
import com.quarirex.sunsilkdiary.manager.User;
import com.quarirex.sunsilkdiary.util.HttpClient;
import com.quarirex.sunsilkdiary.util.SSK;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Shared by the tests: the app's base URL setting points at a loopback port chosen once per run
 * (HttpClient reads it once), where each test starts a fresh backend stand-in; the app's
 * singletons are renewed between tests; the main looper is idled while HTTP replies arrive.
 */
public final class AppTestSupport {

    public static final int PORT = freePort();

    static {
        System.setProperty("backend.url", "http://127.0.0.1:" + PORT + "/andromeda/api/");
    }

    public static BackendServer backend;

    private AppTestSupport() {
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A fresh app state and a fresh backend stand-in on the app's port. */
    public static BackendServer startBackend() throws IOException {
        resetApp();
        backend = BackendServer.start(PORT);
        return backend;
    }

    /** Stops the stand-in once the app's requests still under way have been answered. */
    public static void stopBackend() {
        waitForNoPending();
        if (backend != null) {
            backend.stop();
            backend = null;
        }
    }

    /** Idles the main looper until every request the app sent has been answered. */
    public static void waitForNoPending() {
        try {
            idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    Field pending = HttpClient.class.getDeclaredField("pending");
                    pending.setAccessible(true);
                    return ((java.util.Set<?>) pending.get(HttpClient.getInstance())).isEmpty();
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Renews the app's process-wide singletons, as a new process would have them. */
    public static void resetApp() {
        renew(User.class);
        renew(Timeline.class);
        renew(News.class);
        renew(SSK.class);
        renew(com.facebook.Session.class);
        HttpClient.getInstance().isChainLoading = false;
        HttpClient.getInstance().isRequireLoading = true;
    }

    private static void renew(Class<?> cls) {
        try {
            for (Field field : cls.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && field.getType() == cls) {
                    field.setAccessible(true);
                    if (cls == com.facebook.Session.class) {
                        field.set(null, null);
                    } else {
                        Constructor<?> constructor = cls.getDeclaredConstructor();
                        constructor.setAccessible(true);
                        field.set(null, constructor.newInstance());
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Idles the main looper until the condition holds, or fails after 30 seconds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not reached in time");
            }
            Thread.sleep(10);
        }
    }

    /** Calls a manager method through the app and waits for its callback's reply. */
    public static JSONObject call(Request request) throws Exception {
        final JSONObject[] reply = new JSONObject[1];
        request.send(new SSK.Callback() {
            @Override
            public void doCallback(JSONObject jObject) {
                reply[0] = jObject;
            }
        });
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reply[0] != null;
            }
        });
        return reply[0];
    }

    public interface Request {
        void send(SSK.Callback callback);
    }

    /**
     * Registers an account by email through User.register, with an activity as SSK's current one,
     * and returns its uid. The signed-in user stays whoever was signed in before.
     */
    public static String register(final String email, final String name) throws Exception {
        if (SSK.getInstance().getCurrentActivity() == null) {
            SSK.getInstance().setCurrentActivity(Robolectric.buildActivity(Activity.class).setup().get());
        }
        String before = User.getInstance().userProfile.uid;
        JSONObject reply = call(new Request() {
            @Override
            public void send(SSK.Callback callback) {
                User.getInstance().register("email", email, "secret", name, "", "android", "", "15", "", "", "", callback);
            }
        });
        User.getInstance().userProfile.uid = before;
        return reply.getString("uid");
    }

    /** Makes uid the signed-in user, stored as the app stores it. */
    public static void signIn(String uid, String name) {
        User.getInstance().userProfile.uid = uid;
        User.getInstance().userProfile.name = name;
        User.getInstance().saveUser();
    }

    /** A PNG of one colour, as the photo library or the camera would hand back. */
    public static byte[] png(int color, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Posts a photo as uid through Timeline.post and returns the new post's gid. */
    public static String post(final String uid, final String caption) throws Exception {
        JSONObject reply = call(new Request() {
            @Override
            public void send(SSK.Callback callback) {
                Timeline.getInstance().post(uid, caption, new ByteArrayInputStream(png(Color.RED, 32)), "0", "0", "1", callback);
            }
        });
        return reply.getString("gid");
    }

    /** Registers Ann (ann@example.com) and Bob (bob@example.com), signs Ann in; returns {ann, bob}. */
    public static String[] registerAnnAndBob() throws Exception {
        String ann = register("ann@example.com", "Ann");
        String bob = register("bob@example.com", "Bob");
        signIn(ann, "Ann");
        return new String[]{ann, bob};
    }

    /** Makes uid follow fid through User.follow; the stand-in must accept it. */
    public static void follow(final String uid, final String fid) throws Exception {
        JSONObject reply = call(new Request() {
            @Override
            public void send(SSK.Callback callback) {
                User.getInstance().follow(uid, fid, callback);
            }
        });
        assertEquals(1, reply.getInt("status"));
    }

    /** Likes the post gid as uid through Timeline.like. */
    public static void like(final String uid, final String gid) throws Exception {
        call(new Request() {
            @Override
            public void send(SSK.Callback callback) {
                Timeline.getInstance().like(uid, gid, callback);
            }
        });
    }

    /** Comments on the post gid as uid through Timeline.comment. */
    public static void comment(final String uid, final String gid, final String message) throws Exception {
        call(new Request() {
            @Override
            public void send(SSK.Callback callback) {
                Timeline.getInstance().comment(uid, gid, message, callback);
            }
        });
    }

    /** Loads the post gid through Timeline.getGallery (it becomes the current item); returns the reply. */
    public static JSONObject loadItem(final String gid) throws Exception {
        return call(new Request() {
            @Override
            public void send(SSK.Callback callback) {
                Timeline.getInstance().getGallery(gid, callback);
            }
        });
    }

    /** Idles the main looper until activity starts another one, and returns that Intent. */
    public static Intent waitForNextStarted(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Asserts that activity has just started screen, and returns the Intent. */
    public static Intent assertStarted(Activity activity, Class<?> screen) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next == null ? null : next.getComponent().getClassName());
        return next;
    }

    /** The latest dialog shown, unless it is the progress dialog (an AlertDialog too); or null. */
    public static AlertDialog latestErrorDialog() {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        return latest instanceof ProgressDialog ? null : latest;
    }

    /** Idles the main looper until a dialog other than the progress dialog is shown; returns it. */
    public static AlertDialog waitForErrorDialog() throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return latestErrorDialog() != null;
            }
        });
        return latestErrorDialog();
    }

    /** The message of the error dialog, once it is shown. */
    public static String waitForErrorMessage() throws Exception {
        return shadowOf(waitForErrorDialog()).getMessage().toString();
    }

    /** Idles the main looper until no progress dialog shows (the requests under way are answered). */
    public static void waitForNoProgress() throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SSK.getInstance().progressDialog == null || !SSK.getInstance().progressDialog.isShowing();
            }
        });
    }

    /** Idles the main looper until activity is finishing. */
    public static void waitForFinishing(final Activity activity) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /** Idles the main looper until the latest toast reads message. */
    public static void waitForToast(final String message) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return message.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Idles the main looper until the text view id of activity reads value. */
    public static void waitForText(final Activity activity, final int id, final String value) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return value.equals(text(activity, id));
            }
        });
    }

    /** Idles the main looper until the list's adapter holds count items. */
    public static void waitForCount(final AdapterView<?> list, final int count) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == count;
            }
        });
    }

    /** The list id the screen or its gallery fragment put in place, once it holds count items. */
    public static AbsListView waitForList(final Activity activity, final int id, final int count) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AbsListView list = (AbsListView) activity.findViewById(id);
                return list != null && list.getAdapter().getCount() == count;
            }
        });
        return (AbsListView) activity.findViewById(id);
    }

    /** The text of the text view id in activity. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the text view id in view (a list row). */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Types texts into the edit fields of activity, in order, then clicks button. */
    public static void typeAndClick(Activity activity, int button, int[] fields, String... texts) {
        for (int i = 0; i < fields.length; i++) {
            ((EditText) activity.findViewById(fields[i])).setText(texts[i]);
        }
        activity.findViewById(button).performClick();
    }

    /** Taps view through MotionEvents and idles past the double-tap time, so a GestureDetector reports it. */
    public static void tap(View view) {
        press(view, SystemClock.uptimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Taps view twice in quick succession through MotionEvents, as a GestureDetector's double tap. */
    public static void doubleTap(View view) {
        long now = SystemClock.uptimeMillis();
        press(view, now);
        press(view, now + 100);
    }

    private static void press(View view, long down) {
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** Pulls to refresh: shows the spinner and calls the listener the screen registered on layout. */
    public static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
