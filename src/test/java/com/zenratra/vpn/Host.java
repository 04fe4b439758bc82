/*
 * Every test class extends it and shares one backend and one clock driver. runUntil advances the
 * paused main looper in steps, sleeps briefly for real threads, and turns each started intent into
 * a set-up activity or an entry in opened. restoreBackend undoes, after each test, any redirect of
 * the backend property.
 */
package com.zenratra.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import vpnbackend.VpnBackend;

/**
 * Does Android's part around the app for the tests and the start: the backend replacement on
 * loopback with the app's backend setting pointed at it, the main looper run in 50 ms steps of its
 * clock with time for the connector's threads, and the activities that the app starts. The tests
 * and the start extend it.
 */
public class Host {
    /**
     * Built once and then reused, so its recorded logins and connections carry over from test to
     * test.
     */
    public static VpnBackend backend;
    /** What the app opened outside itself (pages), in order. */
    public static final List<Intent> opened = new ArrayList<>();

    /** Runs before Robolectric creates App, since App.onCreate logs in at once. */
    @BeforeClass
    public static void startBackend() throws Exception {
        if (backend == null) {
            backend = new VpnBackend(Paths.get("stubs", "vpnbackend"));
        }
        System.setProperty(GambleServerConnector.BACKEND_PROPERTY, backend.url());
    }

    @After
    public void restoreBackend() throws Exception {
        startBackend();
    }

    /** Runs the app until done says so, for at most ms of its clock; returns done. */
    public static boolean runUntil(long ms, BooleanSupplier done) throws Exception {
        // Each pass is 50 ms of looper clock, so ms=20000 allows at most 400 passes; done is
        // checked before each pass, so a condition already true runs none.
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 50) {
            // The real pause lets background threads and the HTTP server make progress, since
            // idleFor moves only the looper's clock.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // An intent with no component names no activity of the app, such as a page to
                // view, so it is only recorded.
                if (intent.getComponent() == null) {
                    opened.add(intent);
                } else {
                    // Set up with the intent that started it, so LaunchVPN and DisconnectVPN run
                    // their onCreate here.
                    Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
                }
            }
        }
        // Checked again after the last pass, so a condition met on the final step still gives
        // true.
        return done.getAsBoolean();
    }

    /** Every text set on view from now on, in order, the same text again included. */
    public static List<String> texts(TextView view) {
        List<String> texts = new ArrayList<>();
        view.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Runs on every setText, even with unchanged text, which is how a repeated Not
                // connected gets recorded.
                texts.add(s.toString());
            }
        });
        return texts;
    }
}
