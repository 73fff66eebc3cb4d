/*
 * Stand-in for the AmneziaWG tunnel library's tunnel callback interface (the library is not served
 * by any registry here); it holds exactly the members the app's tunnel object overrides.
 */
package org.amnezia.awg.backend;

public interface Tunnel {
    enum State { DOWN, UP }

    String getName();
    void onStateChange(State newState);
    boolean isIpv4ResolutionPreferred();
    boolean isMetered();
}
