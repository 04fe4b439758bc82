/*
 * Stand-in for the OpenVPN library's VpnStatus: the connection levels, and the listeners that are
 * told of each state the VPN reports.
 */
package de.blinkt.openvpn.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_VPNPAUSED,
        LEVEL_CONNECTING_SERVER_REPLIED,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_NONETWORK,
        LEVEL_NOTCONNECTED,
        LEVEL_AUTH_FAILED
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    private static final List<StateListener> listeners = new CopyOnWriteArrayList<>();

    public static void addStateListener(StateListener listener) {
        // Unlike the library's VpnStatus, this neither replays the last state to a new listener
        // nor skips duplicates.
        listeners.add(listener);
    }

    public static void updateStateString(String state, String logmessage, int localizedResId, ConnectionStatus level) {
        for (StateListener listener : listeners) {
            listener.updateState(state, logmessage, localizedResId, level);
        }
    }
}
