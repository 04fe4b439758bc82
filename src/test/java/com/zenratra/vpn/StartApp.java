/*
 * Runs the app for ten seconds of looper time and prints each change of the action-bar title and
 * the status text. It then prints the logins the backend got, the listed server names and the
 * pages opened, and it asserts nothing.
 */
package com.zenratra.vpn;

import android.content.Intent;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (see README): Android, here Robolectric, creates App and StartGamblerActivity from the
 * manifest against the backend replacement, and what the screen shows is printed as it changes.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends Host {

    @Test
    public void start() throws Exception {
        System.out.println("Backend replacement at " + backend.url());
        StartGamblerActivity activity = Robolectric.buildActivity(StartGamblerActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.gamble_status_content);
        // A one-slot array, so that the lambda can keep the last printed line.
        String[] shown = {""};
        runUntil(10000, () -> {
            String now = activity.getActionBar().getTitle() + " | " + status.getText();
            if (!now.equals(shown[0])) {
                System.out.println(shown[0] = now);
            }
            // Never done, so the whole ten seconds always run.
            return false;
        });
        System.out.println("Logins the backend had: " + backend.logins.values());
        System.out.println("Servers listed: " + Arrays.toString(App.getInstance().getServerConnector().getCountryList()));
        for (Intent page : opened) {
            System.out.println("Opened " + page.getDataString());
        }
    }
}
