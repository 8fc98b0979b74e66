package com.quarirex.sunsilkdiary;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

/**
 * Shared by the tests: the app's base URL setting points at a loopback port chosen once per run
 * (HttpClient reads it once), and the main looper is idled while HTTP replies arrive.
 */
public final class AppTestSupport {

    public static final int PORT = freePort();

    static {
        System.setProperty("backend.url", "http://127.0.0.1:" + PORT + "/andromeda/api/");
    }

    private AppTestSupport() {
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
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
}
