/*
 * Stand-in for the OpenVPN library's DisconnectVPN activity. The VPN tunnel is a device that this
 * machine can't run: the activity asks the user to confirm (unless the extra "showdialog" is
 * false) and reports not connected through VpnStatus.
 */
package de.blinkt.openvpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus;

public class DisconnectVPN extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getIntent().getBooleanExtra("showdialog", true)) {
            disconnect();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Disconnect the VPN?")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> disconnect())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish())
                .show();
    }

    private void disconnect() {
        // Only reports not connected; the library's DisconnectVPN stops its running VPN service.
        VpnStatus.updateStateString("NOPROCESS", "Disconnected", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        finish();
    }
}
