/*
 * Stand-in for the AmneziaWG tunnel library's proxy backend: instead of a VPN interface the tunnel
 * is offered as a SOCKS5 proxy. This stand-in serves real SOCKS5 (with the configured user and
 * password) on the Socks5Proxy bind address and relays CONNECT directly (no WireGuard crypto).
 */
package org.amnezia.awg.backend;

import android.content.Context;
import org.amnezia.awg.config.Config;
import org.amnezia.awg.config.proxy.Proxy;
import org.amnezia.awg.config.proxy.Socks5Proxy;
import standin.Socks5;

public class ProxyGoBackend extends GoBackend {
    private Socks5 server;

    public ProxyGoBackend(Context context, TunnelActionHandler handler) {
        super(context, handler);
    }

    @Override
    protected void startTunnel(Config config) throws Exception {
        for (Proxy proxy : config.getProxies()) {
            if (!(proxy instanceof Socks5Proxy)) continue;
            Socks5Proxy socks = (Socks5Proxy) proxy;
            String bind = socks.getBindAddress();
            int colon = bind.lastIndexOf(':');
            server = new Socks5(bind.substring(0, colon), Integer.parseInt(bind.substring(colon + 1)), socks.getUsername(), socks.getPassword(), Socks5.DIRECT);
            return;
        }
        throw new IllegalArgumentException("ProxyGoBackend needs a SOCKS5 proxy in the config");
    }

    @Override
    protected void stopTunnel() {
        if (server != null) server.close();
        server = null;
    }
}
