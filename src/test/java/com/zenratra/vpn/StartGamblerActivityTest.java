/*
 * Drives StartGamblerActivity against the loopback backend and the OpenVPN stubs: a launch starts
 * a connect, runUntil runs LaunchVPN and DisconnectVPN, and their VpnStatus reports come back to
 * the screen. The assertions read the status texts recorded in order, the button background's
 * resource, the progress dots, the profile ProfileManager saved and the pages opened. Some tests
 * point the backend property at a dead port or a one-off server, and Host's @After restores it.
 */
package com.zenratra.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import de.blinkt.openvpn.ConnectionProgressBar;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartGamblerActivityTest extends Host {
    private static final String CONNECTED = "Connected";
    private static final String NOT_CONNECTED = "Not connected";
    private static final String GET_CONFIG = "Getting config…";
    private static final String AUTH_FAILED = "Authentication failed";
    private final App app = App.getInstance();
    private ActivityController<StartGamblerActivity> controller;
    private StartGamblerActivity activity;
    private List<String> texts;

    private void launch() {
        controller = Robolectric.buildActivity(StartGamblerActivity.class).setup();
        activity = controller.get();
        activity.onCreateOptionsMenu(new RoboMenu(activity));
        // Attached only after setup, so each recorded list starts with the texts that the first
        // connect shows afterwards.
        texts = texts(status());
    }

    private TextView status() {
        return activity.findViewById(R.id.gamble_status_content);
    }

    /** The OpenVPN library's status broadcast, handled at once. */
    private void sendStatus(String status) {
        // Sent through the app; idle() then runs the receiver at once, so the screen can be
        // checked on the next line.
        app.sendBroadcast(new Intent("de.blinkt.openvpn.VPN_STATUS").putExtra("status", status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean runUntilShown(String text) throws Exception {
        // Polls the current text, so a text that is shown and replaced between two 50 ms steps can
        // be missed.
        return runUntil(20000, () -> status().getText().toString().equals(text));
    }

    private void tapButton() {
        activity.findViewById(R.id.imageButton).performClick();
    }

    /** The profile as a restarted app finds it. */
    private VpnProfile savedProfile() {
        // An application context that is itself differs from the one ProfileManager last used, so
        // ProfileManager rebuilds itself from the saved preferences; a profile held only in memory
        // is not found.
        Context restarted = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        return ProfileManager.getInstance(restarted).getProfileByName(GambleServerConnector.PROFILE_NAME);
    }

    private int backgroundResId() {
        ImageView background = activity.findViewById(R.id.imageButtonBackground);
        // The drawable resource that the background image was created from.
        return shadowOf(background.getDrawable()).getCreatedFromResId();
    }

    private boolean progressActive() {
        return ((ConnectionProgressBar) activity.findViewById(R.id.connect_progress)).isSyncActive();
    }

    @Test
    public void connectsAtLaunchWithTheSavedProfile() throws Exception {
        launch();
        assertTrue(runUntilShown(CONNECTED));
        VpnProfile profile = savedProfile();
        // Accepts whichever server the backend picked, as long as its address starts with
        // 203.0.113.
        assertTrue(profile.mServerName.startsWith("203.0.113."));
        // The VPN user name must be the connector's uuid, which the backend sends as the first
        // line of the auth reply.
        assertEquals(app.getSharedPreferences("GambleServerConnector", 0).getString("uuid", null), profile.mUsername);
        assertFalse(profile.mPassword.isEmpty());
        assertEquals(app.getCacheDir().getAbsolutePath() + "/ca.crt", profile.mCaFilename);
        assertEquals(R.drawable.button_back_active, backgroundResId());
        // Connecting must have opened the promo page last.
        assertEquals(app.getString(R.string.zenratra_promo_page), opened.get(opened.size() - 1).getDataString());
    }

    @Test
    public void debugMenuItemReconnects() throws Exception {
        launch();
        assertTrue(runUntilShown(CONNECTED));
        shadowOf(activity).clickMenuItem(R.id.gambler_menu_item_start_open_vpn);
        // The six texts are three from the launch connect and three from the menu's reconnect.
        runUntil(20000, () -> texts.size() == 6);
        assertEquals(Arrays.asList(GET_CONFIG, "Connecting…", CONNECTED, GET_CONFIG, "Connecting…", CONNECTED), texts);
    }

    @Test
    public void failedReplyRetriesTwiceThenFallsBackToDisconnected() throws Exception {
        // Every config request is expected to fail against this loopback port.
        System.setProperty(GambleServerConnector.BACKEND_PROPERTY, "http://127.0.0.1:1");
        launch();
        shadowOf(activity).clickMenuItem(R.id.gambler_menu_item_select_server);
        // The server dialog is empty, since no list could be fetched.
        assertEquals(0, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
        runUntil(20000, () -> texts.size() == 7);
        // Three tries, each showing Getting config and then Authentication failed, and after the
        // third the screen shows Not connected.
        assertEquals(Arrays.asList(GET_CONFIG, AUTH_FAILED, GET_CONFIG, AUTH_FAILED, GET_CONFIG, AUTH_FAILED, NOT_CONNECTED), texts);
        // With the property pointing at the backend again, a tap connects.
        startBackend();
        tapButton();
        assertTrue(runUntilShown(CONNECTED));
    }

    @Test
    public void configWithoutRemoteFailsAndIsNotSaved() throws Exception {
        // A local server, shadowing Host's backend, answers every request with a well-formed reply
        // whose config has no remote line, so ConfigParser's fillVpnProfile throws.
        HttpServer backend = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        Base64.Encoder base64 = Base64.getEncoder();
        byte[] reply = ("{\"auth\":\"" + base64.encodeToString("user\npass".getBytes()) + "\",\"config\":\""
                + base64.encodeToString("client\ndev tun\n".getBytes()) + "\"}").getBytes();
        backend.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        backend.start();
        System.setProperty(GambleServerConnector.BACKEND_PROPERTY, "http://127.0.0.1:" + backend.getAddress().getPort());
        launch();
        runUntil(20000, () -> texts.size() == 2);
        // Stopped before the assertions; Host's @After points the property back at the shared
        // backend.
        backend.stop(0);
        assertEquals(Arrays.asList(GET_CONFIG, AUTH_FAILED), texts);
        // A config that fails must leave no profile saved.
        assertNull(savedProfile());
    }

    @Test
    public void noNetworkShowsItThenDisconnected() throws Exception {
        // No active network at launch, so the first text is No network and no config fetch is
        // shown.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch();
        runUntil(5000, () -> texts.size() == 2);
        assertEquals(Arrays.asList("No network", NOT_CONNECTED), texts);
    }

    @Test
    public void tapWhileTheConfigIsFetchedCancels() throws Exception {
        launch();
        // The tap is queued right behind the connect that the launch schedules, so it comes before the reply.
        new Handler(Looper.getMainLooper()).postAtTime(this::tapButton, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
        runUntil(20000, () -> texts.size() == 3);
        // The cancel is expected to show Not connected twice, and texts keeps the repeat.
        assertEquals(Arrays.asList(GET_CONFIG, NOT_CONNECTED, NOT_CONNECTED), texts);
        // The reload intent reaches the running activity and connects it again.
        controller.newIntent(new Intent(StartGamblerActivity.VPN_PROFILE_RELOAD));
        assertTrue(runUntilShown(CONNECTED));
    }

    @Test
    public void tapWhenConnectedDisconnectsAfterConfirming() throws Exception {
        launch();
        assertTrue(runUntilShown(CONNECTED));
        tapButton();
        // Gives runUntil a step to start DisconnectVPN and show its confirmation dialog.
        runUntil(100, () -> false);
        // OK runs DisconnectVPN's disconnect, which reports not connected.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(runUntilShown(NOT_CONNECTED));
        assertEquals(R.drawable.button_back_inactive, backgroundResId());
    }

    @Test
    public void choosingAServerReconnectsToIt() throws Exception {
        launch();
        assertTrue(runUntilShown(CONNECTED));
        shadowOf(activity).clickMenuItem(R.id.gambler_menu_item_select_server);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter rows = dialog.getListView().getAdapter();
        // One row for each server the backend lists.
        assertEquals(3, rows.getCount());
        View row = rows.getView(2, null, dialog.getListView());
        assertEquals("United States", ((TextView) row.findViewById(R.id.country_label)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.load_label)).getText().toString().matches("Load Server: \\d+%"));
        ImageView flag = row.findViewById(R.id.icon);
        // The flag image is fetched from the backend's /flags/ path, so the test polls for it.
        assertTrue(runUntil(20000, () -> flag.getDrawable() != null));

        // Choosing a row disconnects and then connects to that server; the two waits check that
        // order.
        shadowOf(dialog).clickOnItem(2);
        assertTrue(runUntilShown(NOT_CONNECTED));
        assertTrue(runUntilShown(CONNECTED));
        // Row 2 is the United States server, whose address the saved profile now holds.
        assertEquals("203.0.113.13", savedProfile().mServerName);
        shadowOf(activity).clickMenuItem(R.id.gambler_menu_item_select_server);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        View chosen = dialog.getListView().getAdapter().getView(2, null, dialog.getListView());
        ImageView mark = chosen.findViewById(R.id.checked_icon);
        // The chosen row is marked with point4.
        assertEquals(R.drawable.point4, shadowOf(mark.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void statusBroadcastChangesTheScreen() throws Exception {
        launch();
        // Connecting starts the progress dots, and pausing stops them.
        sendStatus("LEVEL_CONNECTING_SERVER_REPLIED");
        assertEquals("Connecting…", status().getText().toString());
        assertTrue(progressActive());
        sendStatus("LEVEL_VPNPAUSED");
        assertEquals("Paused", status().getText().toString());
        assertFalse(progressActive());
        sendStatus("LEVEL_CONNECTED");
        sendStatus("LEVEL_CONNECTED");
        // Two connected reports open the promo page only once.
        assertEquals(app.getString(R.string.zenratra_promo_page), shadowOf(app).getNextStartedActivity().getDataString());
        assertNull(shadowOf(app).getNextStartedActivity());
        controller.destroy();
        // After destroy, a status report no longer changes the text.
        sendStatus("LEVEL_VPNPAUSED");
        assertEquals(CONNECTED, status().getText().toString());
    }

    @Test
    public void supportMenuItemOpensTheSupportPage() {
        launch();
        shadowOf(activity).clickMenuItem(R.id.gambler_menu_item_support);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.zenratra_support_page), intent.getDataString());
    }

    @Test
    public void rotationKeepsTextDotsAndButton() throws Exception {
        launch();
        assertTrue(runUntilShown(CONNECTED));
        // Brings on the connecting state, so the dots are running when the configuration changes.
        sendStatus("LEVEL_CONNECTING_NO_SERVER_REPLY_YET");
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        ImageView oldPoint = activity.findViewById(R.id.progress_btn1);
        controller.configurationChange(landscape);
        // The dot view from before the change must stop cycling: after a second of looper time its
        // frame is the same.
        Drawable frame = oldPoint.getDrawable();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(frame, oldPoint.getDrawable());
        assertEquals("Connecting…", status().getText().toString());
        assertTrue(progressActive());
        // The text, the running dots and the inactive background all hold after the change.
        assertEquals(R.drawable.button_back_inactive, backgroundResId());
    }
}
