package com.quarirex.sunsilkdiary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.quarirex.sunsilkdiary.manager.News;
import com.quarirex.sunsilkdiary.manager.Timeline;
import com.quarirex.sunsilkdiary.manager.User;
import com.quarirex.sunsilkdiary.util.HttpClient;
import com.quarirex.sunsilkdiary.util.SSK;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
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
        if (backend != null) {
            backend.stop();
            backend = null;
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
}
