/*
 * Stand-in for the AmneziaWG tunnel library's SOCKS5 proxy setting: ProxyGoBackend serves SOCKS5
 * on bindAddress ("host:port") with this user name and password.
 */
package org.amnezia.awg.config.proxy;

public final class Socks5Proxy extends Proxy {
    private final String bindAddress;
    private final String username;
    private final String password;

    public Socks5Proxy(String bindAddress, String username, String password) {
        this.bindAddress = bindAddress;
        this.username = username;
        this.password = password;
    }

    public String getBindAddress() { return bindAddress; }
    public String getUsername() { return username; }
    public String getPassword() { return password; }
}
