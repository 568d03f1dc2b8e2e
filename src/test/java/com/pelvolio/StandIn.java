package com.pelvolio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.pelvolio.activity.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import host.StandInServer;

/**
 * Test helper: the stand-in service on a free port with the proxy setting aimed at it, waiting for the app's
 * background work, and the log-in through LoginActivity that every screen after it needs.
 */
public final class StandIn {
    private StandIn() {
    }

    public static StandInServer start() throws IOException {
        StandInServer server = StandInServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    /** Runs the main looper until done holds; the app works on executor threads and posts back. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Types the account into the login form and presses Login; returns the activity that it starts. */
    public static Intent login(String name, String pass) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_account)).setText(name);
        ((EditText) login.findViewById(R.id.et_password)).setText(pass);
        login.findViewById(R.id.btn_login).performClick();
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Puts the service's channel logos where Home's download leaves them (files/icon). */
    public static void icons() throws IOException {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "icon");
        dir.mkdirs();
        for (File f : new File("stubs/data/icon").listFiles()) {
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
        }
    }
}
