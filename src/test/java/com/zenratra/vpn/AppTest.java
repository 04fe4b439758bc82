/*
 * Checks against Host's loopback backend that App logs in when it is created and records logintime
 * only when the backend accepts the login. It also checks that a changed stored version turns the
 * login into an upgrade, and that a freshly built connector reads back the server list the
 * activity cached. The test reads and edits both preference files directly.
 */
package com.zenratra.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppTest extends Host {
    private final App app = App.getInstance();
    private final SharedPreferences appPrefs = app.getSharedPreferences("ZenratraApp", Context.MODE_PRIVATE);
    private final SharedPreferences connectorPrefs = app.getSharedPreferences("GambleServerConnector", Context.MODE_PRIVATE);

    @Test
    public void logsInOnceADayAndSavesTheTimeOnlyOnSuccess() throws Exception {
        // App was created with the backend property already set, so no call is needed here; the
        // wait only covers the login's round trip.
        assertTrue(runUntil(20000, () -> appPrefs.contains("logintime")));
        String userId = connectorPrefs.getString("uuid", null);
        Map<String, String> form = backend.logins.get(userId);
        assertEquals("install", form.get("method"));
        assertEquals("1.0.0", form.get("version"));
        assertEquals("android", form.get("platform"));

        // Without logintime the next onCreate logs in again, but the backend now points at a
        // loopback port expected to refuse, so the login fails and logintime must stay absent.
        appPrefs.edit().remove("logintime").commit();
        System.setProperty(GambleServerConnector.BACKEND_PROPERTY, "http://127.0.0.1:1");
        app.onCreate();
        runUntil(1000, () -> false);
        assertFalse(appPrefs.contains("logintime"));

        // The next launch logs in again; the stored version differs, so it is an upgrade.
        connectorPrefs.edit().putString("version", "0.9").commit();
        // Reuses the running backend, so the logins it recorded earlier stay in its map.
        startBackend();
        app.onCreate();
        assertTrue(runUntil(20000, () -> appPrefs.contains("logintime")));
        form = backend.logins.get(userId);
        assertEquals("upgrade", form.get("method"));
        assertEquals("1.0.0", connectorPrefs.getString("version", null));

        // A third launch with logintime set must not log in: each login stores a new form map, so
        // assertSame shows that no request arrived.
        app.onCreate();
        runUntil(1000, () -> false);
        assertSame(form, backend.logins.get(userId));
    }

    @Test
    public void serverListIsCachedAndRestoredByANewConnector() throws Exception {
        connectorPrefs.edit().putString("preffered_server_id", "nl1").commit();
        Robolectric.buildActivity(StartGamblerActivity.class).setup();
        assertTrue(runUntil(20000, () -> connectorPrefs.contains("server_list")));

        // Read straight after construction, with no runUntil, so the names, the flag URL and the
        // -1 preferred index must come from the cached server_list.
        GambleServerConnector restored = new GambleServerConnector(app);
        assertArrayEquals(new String[] {"Germany", "Netherlands", "United States"}, restored.getCountryList());
        assertEquals(backend.url() + "/flags/nl1.png", restored.getFlagUrlList()[1]);
        assertEquals(-1, restored.getPreferredServerIndex());
    }
}
