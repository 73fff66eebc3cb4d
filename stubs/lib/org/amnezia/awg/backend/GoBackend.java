/*
 * Stand-in for the AmneziaWG tunnel library's native backend (the library and its native code are
 * not available here). It keeps the real tunnel state: one tunnel at a time, UP needs a config,
 * and every change is reported through Tunnel.onStateChange. No packets are carried.
 */
package org.amnezia.awg.backend;

import android.content.Context;
import org.amnezia.awg.config.Config;

public class GoBackend implements Backend {
    private Tunnel current;
    private Config config;

    public GoBackend(Context context, TunnelActionHandler handler) {
    }

    @Override
    public synchronized Tunnel.State getState(Tunnel tunnel) {
        return tunnel == current ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    @Override
    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        if (state == Tunnel.State.UP) {
            if (config == null) throw new NullPointerException("Trying to bring up a tunnel with no config");
            if (tunnel == current && config == this.config) return state;
            Tunnel previous = current;
            if (previous != null) stopTunnel();
            current = null;
            if (previous != null && previous != tunnel) previous.onStateChange(Tunnel.State.DOWN);
            startTunnel(config);
            current = tunnel;
            this.config = config;
        } else {
            if (tunnel != current) return Tunnel.State.DOWN;
            stopTunnel();
            current = null;
            this.config = null;
        }
        tunnel.onStateChange(state);
        return state;
    }

    /** Brings the tunnel's local parts up; throws when the config cannot run. */
    protected void startTunnel(Config config) throws Exception {
    }

    protected void stopTunnel() {
    }
}
