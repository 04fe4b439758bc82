/*
 * Stand-in for the VPN backend that GambleServerConnector talks to: a small HTTP server on loopback
 * that serves login, the server list and connect from the data file servers.json in its folder
 * (id, name, country, IP, slots as slotsAvail, bandwidth capacity), and a flag image per server.
 */
package vpnbackend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/**
 * Parses each request body as a URL-encoded form and runs the matching handler while holding the
 * instance's lock. With no vpnSrvId, connect picks the server whose busy-to-slot ratio is lowest,
 * moves the user's connection there, and recomputes busy slots, free slots and used bandwidth for
 * both the old and the new server. It replies with a Base64 client config and Base64 credentials;
 * the random password is kept per user across calls.
 */
public class VpnBackend {
    /** The fields of the list reply; slots holds the slot count that slotsAvail gives in the data file. */
    static class Server {
        String id;
        String vpnSrvName;
        String country;
        String vpnSrvIcon;
        String vpnSrvIp;
        int slotsAvail;
        int slotsBusy;
        long bandwidthCapacity;
        long bandwidthUtilized;
        transient int slots;
    }

    record Reply(int code, String body) {
    }

    private final Gson gson = new Gson();
    private final HttpServer http;
    private final Server[] servers;
    /** Form of each user's last login, by userId. */
    public final Map<String, Map<String, String>> logins = new HashMap<>();
    private final Map<String, Server> connections = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();

    public VpnBackend(Path dir) throws IOException {
        servers = gson.fromJson(Files.readString(dir.resolve("servers.json")), Server[].class);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        for (Server server : servers) {
            server.slots = server.slotsAvail;
            server.vpnSrvIcon = url() + "/flags/" + server.id + ".png";
        }
        route("/v2/client/login", this::login);
        route("/v2/servers/list", form -> new Reply(200, gson.toJson(servers)));
        route("/v2/server/connect", this::connect);
        http.createContext("/flags/", exchange -> {
            Path flag = dir.resolve(exchange.getRequestURI().getPath().substring(1));
            boolean found = Files.isRegularFile(flag);
            send(exchange, found ? 200 : 404, found ? Files.readAllBytes(flag) : new byte[0]);
        });
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private Reply login(Map<String, String> form) {
        if (form.get("userId") == null) {
            return new Reply(400, "no userId");
        }
        logins.put(form.get("userId"), form);
        return new Reply(200, "OK");
    }

    private Reply connect(Map<String, String> form) {
        String userId = form.get("userId");
        String id = form.get("vpnSrvId");
        if (userId == null) {
            return new Reply(400, "no userId");
        }
        Server server = null;
        for (Server candidate : servers) {
            if (candidate.id.equals(id) || id == null && (server == null || load(candidate) < load(server))) {
                server = candidate;
            }
        }
        if (server == null) {
            return new Reply(404, "no server " + id);
        }
        Server previous = connections.put(userId, server);
        for (Server changed : new Server[] {previous, server}) {
            if (changed != null) {
                changed.slotsBusy = Collections.frequency(connections.values(), changed);
                changed.slotsAvail = changed.slots - changed.slotsBusy;
                changed.bandwidthUtilized = changed.bandwidthCapacity * changed.slotsBusy / changed.slots;
            }
        }
        String password = passwords.computeIfAbsent(userId, user -> UUID.randomUUID().toString());
        String config = "client\ndev tun\nproto udp\nremote " + server.vpnSrvIp + " 1194\nca ca.crt\nauth-user-pass\nverb 3\n";
        Map<String, String> reply = new HashMap<>();
        reply.put("auth", encode(userId + "\n" + password));
        reply.put("config", encode(config));
        return new Reply(200, gson.toJson(reply));
    }

    private static double load(Server server) {
        return (double) server.slotsBusy / server.slots;
    }

    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private void route(String path, Function<Map<String, String>, Reply> action) {
        http.createContext(path, exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
            Reply reply;
            synchronized (this) {
                reply = action.apply(form);
            }
            send(exchange, reply.code(), reply.body().getBytes(StandardCharsets.UTF_8));
        });
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
