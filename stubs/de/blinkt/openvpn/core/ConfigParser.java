/*
 * Stand-in for the OpenVPN library's ConfigParser: reads an OpenVPN client config (one option and
 * its arguments a line, # and ; comments, inline <tag>...</tag> blocks) and fills a VpnProfile.
 */
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfigParser {
    private static final List<String> HANDLED = Arrays.asList("client", "dev", "proto", "remote", "port", "ca", "auth-user-pass");
    /** Each option with its arguments; an inline block is its one argument. */
    private final Map<String, List<String>> options = new LinkedHashMap<>();

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String msg) {
            super(msg);
        }
    }

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = new BufferedReader(reader);
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("<") && line.endsWith(">")) {
                String tag = line.substring(1, line.length() - 1);
                StringBuilder inline = new StringBuilder();
                while ((line = br.readLine()) != null && !line.trim().equals("</" + tag + ">")) {
                    inline.append(line).append('\n');
                }
                if (line == null) {
                    throw new ConfigParseError("No closing tag for <" + tag + ">");
                }
                options.put(tag, Arrays.asList(tag, inline.toString()));
            } else {
                // Splits on whitespace only; the library's parser also honours quoted arguments.
                List<String> args = Arrays.asList(line.split("\\s+"));
                // A repeated option keeps only its last line, whereas the library's parser keeps
                // each one, as with several remotes.
                options.put(args.get(0), args);
            }
        }
    }

    public void fillVpnProfile(VpnProfile np) throws ConfigParseError {
        List<String> remote = options.get("remote");
        if (remote == null || remote.size() < 2) {
            throw new ConfigParseError("No remote in the config");
        }
        np.mServerName = remote.get(1);
        List<String> port = remote.size() > 2 ? remote.subList(1, 3) : options.get("port");
        if (port != null) {
            np.mServerPort = port.get(1);
        }
        List<String> proto = remote.size() > 3 ? remote.subList(2, 4) : options.get("proto");
        if (proto != null) {
            np.mUseUdp = proto.get(1).startsWith("udp");
        }
        if (options.containsKey("ca")) {
            np.mCaFilename = options.get("ca").get(1);
        }
        // Only an inline <auth-user-pass> block carries the credentials: username line, password line.
        List<String> auth = options.get("auth-user-pass");
        if (auth != null && auth.size() > 1) {
            String[] lines = auth.get(1).split("\n");
            if (lines.length >= 2) {
                np.mUsername = lines[0];
                np.mPassword = lines[1];
            }
        }
    }

    public String[] getUnsupportedOptionsList() {
        List<String> unsupported = new ArrayList<>(options.keySet());
        unsupported.removeAll(HANDLED);
        return unsupported.toArray(new String[0]);
    }
}
