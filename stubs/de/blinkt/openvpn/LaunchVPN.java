/*
 * Stand-in for the OpenVPN library's LaunchVPN activity. The VPN tunnel is a device that this
 * machine can't run: the activity takes the profile that the intent names from ProfileManager and
 * reports, through VpnStatus, connecting and then connected to its remote, or not connected when
 * there is no such profile.
 */
package de.blinkt.openvpn;

import android.app.Activity;
import android.os.Bundle;

import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus;

public class LaunchVPN extends Activity {
    public static final String EXTRA_NAME = "de.blinkt.openvpn.shortcutProfileName";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String name = getIntent().getStringExtra(EXTRA_NAME);
        VpnProfile profile = ProfileManager.getInstance(this).getProfileByName(name);
        if (profile == null) {
            VpnStatus.updateStateString("NOPROCESS", "No profile " + name, 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        } else {
            String remote = profile.mServerName + ":" + profile.mServerPort;
            // Both states come at once and no tunnel starts; the library's LaunchVPN asks for VPN
            // permission and starts its service.
            VpnStatus.updateStateString("CONNECTING", "Connecting to " + remote, 0, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
            VpnStatus.updateStateString("CONNECTED", "Connected to " + remote, 0, ConnectionStatus.LEVEL_CONNECTED);
        }
        finish();
    }
}
