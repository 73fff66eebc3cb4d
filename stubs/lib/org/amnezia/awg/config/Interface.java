/*
 * Stand-in for the AmneziaWG tunnel library's [Interface] section (see Config.java): each key is
 * checked as the library would; unknown keys are refused.
 */
package org.amnezia.awg.config;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Checks each key but keeps only the raw map, with none of the getters for the key pair, addresses
 * or DNS servers that the library's Interface has.
 */
public final class Interface {
    private final Map<String, List<String>> values;

    Interface(Map<String, List<String>> section) {
        for (Map.Entry<String, List<String>> entry : section.entrySet()) {
            String key = entry.getKey();
            if (key.matches("preup|postup|predown|postdown|address|dns|includedapplications|excludedapplications|i[1-5]")) continue;
            String value = Config.single(section, key);
            if (key.equals("privatekey")) Config.key(value, "PrivateKey");
            else if (key.equals("listenport")) Config.number(value, "ListenPort", 0, 65535);
            else if (key.equals("mtu")) Config.number(value, "MTU", 576, 65535);
            else if (key.matches("jc|jmin|jmax|s[1-4]")) Config.number(value, key, 0, 65535);
            else if (key.matches("h[1-4]")) for (String bound : value.split("-", 2)) Config.number(bound.trim(), key, 0, 4294967295L);
            else throw new IllegalArgumentException("Unknown [Interface] key " + key);
        }
        if (!section.containsKey("privatekey")) throw new IllegalArgumentException("Missing PrivateKey");
        for (String address : Config.list(section, "address")) InetNetwork.parse(address);
        for (String dns : Config.list(section, "dns")) if (dns.matches("[0-9.]+|.*:.*")) InetNetwork.parse(dns);
        if (section.containsKey("includedapplications") && section.containsKey("excludedapplications"))
            throw new IllegalArgumentException("IncludedApplications and ExcludedApplications cannot both be set");
        values = Collections.unmodifiableMap(section);
    }
}
