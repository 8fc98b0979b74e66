package com.quarirex.sunsilkdiary;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.quarirex.sunsilkdiary.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * Starts the program as its users do: the backend stand-in on loopback, then the launcher
 * (SplashActivity) in Robolectric, and prints the screen it reached. Not a test (surefire's
 * default names leave it out); run it with
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppTestSupport.startBackend();
        System.out.println("Backend stand-in at " + AppTestSupport.backend.baseUrl());
        try {
            final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            final View btnLogin = splash.findViewById(R.id.btnLogin);
            AppTestSupport.idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return btnLogin.getVisibility() == View.VISIBLE || AppTestSupport.latestErrorDialog() != null
                            || shadowOf(splash).peekNextStartedActivity() != null;
                }
            });
            Intent next = shadowOf(splash).getNextStartedActivity();
            AlertDialog alert = AppTestSupport.latestErrorDialog();
            if (next != null) {
                System.out.println("SplashActivity: went on to " + next.getComponent().getClassName());
            } else if (alert != null) {
                System.out.println("SplashActivity: error dialog: " + shadowOf(alert).getMessage());
            } else {
                System.out.println("SplashActivity: login button shown");
            }
        } finally {
            AppTestSupport.stopBackend();
        }
    }
}
