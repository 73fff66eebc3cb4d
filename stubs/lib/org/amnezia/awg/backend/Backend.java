/*
 * Stand-in for the AmneziaWG tunnel library's backend interface (see GoBackend.java).
 */
package org.amnezia.awg.backend;

import org.amnezia.awg.config.Config;

public interface Backend {
    Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception;
    Tunnel.State getState(Tunnel tunnel) throws Exception;
}
