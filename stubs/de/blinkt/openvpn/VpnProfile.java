/*
 * Stand-in for the OpenVPN library's VpnProfile: the settings of one VPN connection, as ConfigParser
 * fills them and LaunchVPN reads them. ProfileManager saves it.
 */
package de.blinkt.openvpn;

import java.util.UUID;

/**
 * Holds only a few of the library's VpnProfile settings.
 */
public class VpnProfile {
    public String mName;
    public UUID mUuid;
    public String mServerName;
    public String mServerPort = "1194";
    public boolean mUseUdp = true;
    public String mCaFilename;
    public String mUsername;
    public String mPassword;

    public VpnProfile(String name, UUID uuid) {
        mName = name;
        mUuid = uuid;
    }
}
