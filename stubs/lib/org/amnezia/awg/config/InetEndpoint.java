/*
 * Stand-in for the AmneziaWG tunnel library's peer endpoint (see Config.java): host:port or
 * [IPv6]:port, without resolving the host.
 */
package org.amnezia.awg.config;

/**
 * Checks only host:port syntax and throws IllegalArgumentException, where the library's parse
 * throws its checked ParseException.
 */
public final class InetEndpoint {
    private final String host;
    private final int port;

    private InetEndpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static InetEndpoint parse(String value) {
        int colon = value.lastIndexOf(':');
        String host = colon > 0 ? value.substring(0, colon) : "";
        if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
        else if (host.contains(":") || host.contains("[")) host = "";
        if (host.isEmpty() || host.contains(" ")) throw new IllegalArgumentException("Invalid Endpoint " + value);
        return new InetEndpoint(host, Config.number(value.substring(colon + 1), "Endpoint port", 1, 65535));
    }

    @Override public String toString() { return (host.contains(":") ? "[" + host + "]" : host) + ":" + port; }
}
