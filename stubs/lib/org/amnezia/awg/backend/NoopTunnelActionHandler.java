/*
 * Stand-in for the AmneziaWG tunnel library's handler that runs no scripts.
 */
package org.amnezia.awg.backend;

public class NoopTunnelActionHandler implements TunnelActionHandler {
}
