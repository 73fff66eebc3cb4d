/*
 * Stand-in for the libv2ray (Xray core) controller; the real core is Go code that is not available
 * here. startLoop validates the Xray JSON (inbounds/outbounds, unique tags, rule targets, vless and
 * socks servers), serves every socks inbound as a real SOCKS5 listener and routes its connections
 * by the rules (inboundTag, domain, ip, port, network) to a freedom (direct) or socks (chained)
 * outbound; vless, dns and tun are validated but not spoken. Status lines go to log.error.
 */
package libv2ray;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;
import standin.Socks5;

public final class CoreController {
    private static final String LITERAL = "[0-9]{1,3}(\\.[0-9]{1,3}){3}|[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*";
    private final CoreCallbackHandler handler;
    private final List<Socks5> listeners = new ArrayList<>();
    private volatile boolean running;
    private File logFile;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public boolean getIsRunning() {
        return running;
    }

    public synchronized void startLoop(String configJson, int tunFd) throws Exception {
        if (running) throw new Exception("core is already running");
        JSONObject config = new JSONObject(configJson);
        JSONObject log = config.optJSONObject("log");
        logFile = log == null || log.optString("error").isEmpty() ? null : new File(log.optString("error"));
        Map<String, JSONObject> outbounds = tags(config.getJSONArray("outbounds"));
        Map<String, JSONObject> inbounds = tags(config.getJSONArray("inbounds"));
        if (outbounds.isEmpty()) throw new Exception("config: no outbound");
        StringBuilder summary = new StringBuilder("outbounds:");
        for (JSONObject outbound : outbounds.values()) summary.append(' ').append(checkOutbound(outbound));
        JSONObject routing = config.optJSONObject("routing");
        JSONArray rules = routing == null ? new JSONArray() : routing.optJSONArray("rules");
        if (rules == null) rules = new JSONArray();
        for (int i = 0; i < rules.length(); i++) {
            String target = rules.getJSONObject(i).optString("outboundTag");
            // Every rule needs an outboundTag naming a known outbound, so a rule that routes only
            // through balancerTag fails to start here, though Xray accepts it.
            if (!outbounds.containsKey(target)) throw new Exception("config: rule " + i + " points at unknown outbound '" + target + "'");
        }
        JSONArray routes = rules;
        summary.append("; inbounds:");
        try {
            for (Map.Entry<String, JSONObject> entry : inbounds.entrySet()) {
                JSONObject inbound = entry.getValue();
                String protocol = inbound.getString("protocol");
                if (protocol.equals("tun")) {
                    if (tunFd < 0) throw new Exception("config: tun inbound without a tun fd");
                    summary.append(" tun fd ").append(tunFd);
                } else if (protocol.equals("socks")) {
                    String listen = inbound.optString("listen", "127.0.0.1");
                    int port = port(inbound.get("port"));
                    JSONObject settings = inbound.optJSONObject("settings");
                    // Only the first account is taken, so other users listed in accounts are
                    // refused, unlike Xray, which accepts each listed account.
                    JSONObject account = settings != null && "password".equals(settings.optString("auth"))
                        ? settings.getJSONArray("accounts").getJSONObject(0) : null;
                    String tag = entry.getKey();
                    listeners.add(new Socks5(listen, port, account == null ? null : account.getString("user"),
                        account == null ? null : account.getString("pass"), (host, target) -> dial(route(routes, outbounds, tag, host, target), host, target)));
                    summary.append(" socks ").append(listen).append(':').append(port);
                } else throw new Exception("config: unknown inbound protocol " + protocol);
            }
        } catch (Exception e) {
            for (Socks5 listener : listeners) listener.close();
            listeners.clear();
            log("Error", "core: failed to start: " + e.getMessage());
            throw e;
        }
        running = true;
        log("Info", "core: Xray started; " + summary);
        handler.startup();
    }

    public void stopLoop() throws Exception {
        synchronized (this) {
            if (!running) return;
            running = false;
            for (Socks5 listener : listeners) listener.close();
            listeners.clear();
            log("Info", "core: Xray stopped");
        }
        handler.shutdown();
    }

    private static Map<String, JSONObject> tags(JSONArray items) throws Exception {
        Map<String, JSONObject> tagged = new LinkedHashMap<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String tag = item.optString("tag");
            if (tagged.put(tag.isEmpty() ? "#" + i : tag, item) != null) throw new Exception("config: duplicate tag '" + tag + "'");
        }
        return tagged;
    }

    private static int port(Object value) throws Exception {
        int port = value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
        if (port < 1 || port > 65535) throw new Exception("config: invalid port " + value);
        return port;
    }

    /** Validates one outbound and returns its short description. */
    private static String checkOutbound(JSONObject outbound) throws Exception {
        String protocol = outbound.getString("protocol");
        String name = outbound.optString("tag") + " " + protocol;
        switch (protocol) {
            case "freedom": case "dns": case "blackhole": return name;
            case "socks": {
                JSONObject server = outbound.getJSONObject("settings").getJSONArray("servers").getJSONObject(0);
                return name + " " + server.getString("address") + ":" + port(server.get("port"));
            }
            case "vless": {
                JSONObject server = outbound.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
                String address = server.getString("address");
                if (address.isEmpty()) throw new Exception("config: vless server without address");
                try {
                    // The id must parse as a UUID, whereas Xray also takes a short free-form
                    // string and derives a UUID from it.
                    UUID.fromString(server.getJSONArray("users").getJSONObject(0).getString("id"));
                } catch (IllegalArgumentException e) {
                    throw new Exception("config: invalid vless user id");
                }
                return name + " " + address + ":" + port(server.get("port"));
            }
            default: throw new Exception("config: unknown outbound protocol " + protocol);
        }
    }

    private static JSONObject route(JSONArray rules, Map<String, JSONObject> outbounds, String inbound, String host, int port) {
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            // Only TCP is relayed, so a rule whose network names udp alone never matches here.
            if (matches(rule.optJSONArray("inboundTag"), value -> value.equals(inbound))
                && matches(rule.optJSONArray("domain"), value -> domain(value, host))
                && matches(rule.optJSONArray("ip"), value -> ip(value, host))
                && (!rule.has("port") || ports(rule.opt("port").toString(), port))
                && (!rule.has("network") || rule.optString("network").contains("tcp")))
                return outbounds.get(rule.optString("outboundTag"));
        }
        return outbounds.values().iterator().next();
    }

    private interface Test { boolean test(String value); }

    private static boolean matches(JSONArray values, Test test) {
        if (values == null) return true;
        for (int i = 0; i < values.length(); i++) if (test.test(values.optString(i))) return true;
        return false;
    }

    private static boolean domain(String rule, String host) {
        host = host.toLowerCase(Locale.ROOT);
        if (host.matches(LITERAL)) return false;
        if (rule.startsWith("domain:")) return host.equals(rule.substring(7)) || host.endsWith("." + rule.substring(7));
        if (rule.startsWith("full:")) return host.equals(rule.substring(5));
        if (rule.startsWith("regexp:")) return host.matches(".*(" + rule.substring(7) + ").*");
        if (rule.startsWith("keyword:")) return host.contains(rule.substring(8));
        return !rule.contains(":") && host.contains(rule);
    }

    /** CIDR match for IP literal targets; geoip lists are not available to the stand-in. */
    private static boolean ip(String rule, String host) {
        if (!host.matches(LITERAL)) return false;
        int slash = rule.indexOf('/');
        String network = slash < 0 ? rule : rule.substring(0, slash);
        if (!network.matches(LITERAL)) return false;
        try {
            byte[] a = InetAddress.getByName(network).getAddress(), b = InetAddress.getByName(host).getAddress();
            int bits = slash < 0 ? a.length * 8 : Integer.parseInt(rule.substring(slash + 1));
            if (a.length != b.length) return false;
            for (int i = 0; i < bits; i++) if (((a[i / 8] ^ b[i / 8]) & (0x80 >> (i % 8))) != 0) return false;
            return true;
        } catch (IOException | NumberFormatException e) {
            return false;
        }
    }

    private static boolean ports(String list, int port) {
        for (String part : list.split(",")) {
            String[] range = part.trim().split("-", 2);
            try {
                int low = Integer.parseInt(range[0].trim()), high = range.length > 1 ? Integer.parseInt(range[1].trim()) : low;
                if (port >= low && port <= high) return true;
            } catch (NumberFormatException ignored) { }
        }
        return false;
    }

    private java.net.Socket dial(JSONObject outbound, String host, int port) throws IOException {
        String protocol = outbound.optString("protocol");
        if (protocol.equals("freedom")) return Socks5.DIRECT.dial(host, port);
        if (protocol.equals("socks")) {
            JSONObject server = outbound.optJSONObject("settings").optJSONArray("servers").optJSONObject(0);
            JSONArray users = server.optJSONArray("users");
            JSONObject user = users == null ? null : users.optJSONObject(0);
            return Socks5.connect(server.optString("address"), server.optInt("port"), user == null ? null : user.optString("user"),
                user == null ? null : user.optString("pass"), host, port);
        }
        // A vless outbound passes the start-up checks, but each connection routed to it fails here
        // with an IOException, while Xray would carry it to the server.
        log("Warning", "proxy: " + host + ":" + port + " to outbound " + outbound.optString("tag") + " (" + protocol + ") is not carried by this core");
        throw new IOException(protocol + " outbound is not carried");
    }

    private synchronized void log(String level, String text) {
        if (logFile == null) return;
        try (Writer writer = new FileWriter(logFile, true)) {
            writer.write(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ROOT).format(new Date()) + " [" + level + "] " + text + "\n");
        } catch (IOException ignored) { }
    }
}
