/*
 * Stand-in for the AmneziaWG tunnel library's [Peer] section (see Config.java).
 */
package org.amnezia.awg.config;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Keys are checked and dropped, so unlike the library's Peer, no public key, preshared key or
 * keepalive can be read back; only the endpoint and allowed IPs remain.
 */
public final class Peer {
    private final Optional<InetEndpoint> endpoint;
    private final Set<InetNetwork> allowedIps = new LinkedHashSet<>();

    Peer(Map<String, List<String>> section) {
        for (String key : section.keySet()) {
            if (key.equals("allowedips")) continue;
            String value = Config.single(section, key);
            if (key.equals("publickey")) Config.key(value, "PublicKey");
            else if (key.equals("presharedkey")) Config.key(value, "PresharedKey");
            else if (key.equals("persistentkeepalive")) { if (!value.equalsIgnoreCase("off")) Config.number(value, "PersistentKeepalive", 0, 65535); }
            else if (!key.equals("endpoint")) throw new IllegalArgumentException("Unknown [Peer] key " + key);
        }
        if (!section.containsKey("publickey")) throw new IllegalArgumentException("Missing PublicKey");
        for (String network : Config.list(section, "allowedips")) allowedIps.add(InetNetwork.parse(network));
        String value = Config.single(section, "endpoint");
        endpoint = value == null ? Optional.empty() : Optional.of(InetEndpoint.parse(value));
    }

    public Optional<InetEndpoint> getEndpoint() { return endpoint; }
    public Set<InetNetwork> getAllowedIps() { return Collections.unmodifiableSet(allowedIps); }
}
