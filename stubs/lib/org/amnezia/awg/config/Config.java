/*
 * Stand-in for the AmneziaWG tunnel library's config model (the library is not served by any
 * registry here): a real parser of the wg-quick / AmneziaWG text, written from the app's calls.
 */
package org.amnezia.awg.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.amnezia.awg.config.proxy.Proxy;

/**
 * Parses wg-quick style text into one Interface and its Peers, which check each key as they are
 * built; unlike the library, whose parse reports a bad config with its checked BadConfigException,
 * this stub throws IllegalArgumentException for every bad line, section, key or value.
 */
public final class Config {
    private final Interface iface;
    private final List<Peer> peers;
    private final List<Proxy> proxies;

    private Config(Builder builder) {
        iface = builder.iface;
        peers = Collections.unmodifiableList(new ArrayList<>(builder.peers));
        proxies = Collections.unmodifiableList(new ArrayList<>(builder.proxies));
    }

    public Interface getInterface() { return iface; }
    public List<Peer> getPeers() { return peers; }
    public List<Proxy> getProxies() { return proxies; }

    /** Reads [Interface] and [Peer] sections; '#' starts a comment; keys are case-insensitive. */
    public static Config parse(InputStream stream) throws IOException {
        Builder builder = new Builder();
        Map<String, List<String>> section = null;
        boolean isInterface = false;
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        for (String raw; (raw = reader.readLine()) != null; ) {
            int comment = raw.indexOf('#');
            String line = (comment >= 0 ? raw.substring(0, comment) : raw).trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("[")) {
                if (section != null) add(builder, isInterface, section);
                isInterface = line.equalsIgnoreCase("[Interface]");
                if (!isInterface && !line.equalsIgnoreCase("[Peer]")) throw new IllegalArgumentException("Unknown section " + line);
                if (isInterface && builder.iface != null) throw new IllegalArgumentException("Only one [Interface] is allowed");
                section = new LinkedHashMap<>();
                continue;
            }
            int equals = line.indexOf('=');
            if (section == null || equals <= 0) throw new IllegalArgumentException("Unexpected line: " + line);
            section.computeIfAbsent(line.substring(0, equals).trim().toLowerCase(Locale.ROOT), k -> new ArrayList<>())
                .add(line.substring(equals + 1).trim());
        }
        if (section != null) add(builder, isInterface, section);
        if (builder.iface == null) throw new IllegalArgumentException("Missing [Interface] section");
        return builder.build();
    }

    private static void add(Builder builder, boolean isInterface, Map<String, List<String>> section) {
        if (isInterface) builder.setInterface(new Interface(section));
        else builder.peers.add(new Peer(section));
    }

    /** One value of a key that may appear once; null when absent. */
    static String single(Map<String, List<String>> section, String key) {
        List<String> values = section.get(key);
        if (values == null) return null;
        if (values.size() != 1) throw new IllegalArgumentException("Duplicate key " + key);
        return values.get(0);
    }

    /** All comma-separated items of a key that may repeat (as wg-quick allows for lists). */
    static List<String> list(Map<String, List<String>> section, String key) {
        List<String> items = new ArrayList<>();
        for (String value : section.getOrDefault(key, Collections.emptyList()))
            for (String item : value.split(",")) if (!item.trim().isEmpty()) items.add(item.trim());
        return items;
    }

    static byte[] key(String value, String name) {
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(value);
        } catch (IllegalArgumentException e) {
            bytes = null;
        }
        if (bytes == null || bytes.length != 32) throw new IllegalArgumentException("Invalid " + name);
        return bytes;
    }

    static int number(String value, String name, long min, long max) {
        try {
            long number = Long.parseLong(value);
            if (number >= min && number <= max) return (int) number;
        } catch (NumberFormatException ignored) { }
        throw new IllegalArgumentException("Invalid " + name + ": " + value);
    }

    public static final class Builder {
        private Interface iface;
        private final List<Peer> peers = new ArrayList<>();
        private final List<Proxy> proxies = new ArrayList<>();

        public Builder setInterface(Interface value) { iface = value; return this; }
        public Builder addPeers(Collection<Peer> values) { peers.addAll(values); return this; }
        public Builder addProxy(Proxy value) { proxies.add(value); return this; }

        public Config build() {
            if (iface == null) throw new IllegalArgumentException("An [Interface] section is required");
            return new Config(this);
        }
    }
}
