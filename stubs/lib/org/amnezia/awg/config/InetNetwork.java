/*
 * Stand-in for the AmneziaWG tunnel library's address/prefix value (see Config.java). Only IP
 * literals are accepted, so parsing never does a DNS lookup.
 */
package org.amnezia.awg.config;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;

/**
 * Throws IllegalArgumentException for a bad address or prefix, where the library's parse throws
 * its checked ParseException.
 */
public final class InetNetwork {
    private final InetAddress address;
    private final int mask;

    private InetNetwork(InetAddress address, int mask) {
        this.address = address;
        this.mask = mask;
    }

    public static InetNetwork parse(String value) {
        int slash = value.indexOf('/');
        String host = slash >= 0 ? value.substring(0, slash) : value;
        if (!host.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}|[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*")) throw new IllegalArgumentException("Invalid address " + value);
        InetAddress address;
        try {
            address = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Invalid address " + value);
        }
        int bits = address.getAddress().length * 8;
        return new InetNetwork(address, slash >= 0 ? Config.number(value.substring(slash + 1), "prefix", 0, bits) : bits);
    }

    @Override public boolean equals(Object other) {
        return other instanceof InetNetwork && ((InetNetwork) other).address.equals(address) && ((InetNetwork) other).mask == mask;
    }
    @Override public int hashCode() { return Objects.hash(address, mask); }
    @Override public String toString() { return address.getHostAddress() + "/" + mask; }
}
