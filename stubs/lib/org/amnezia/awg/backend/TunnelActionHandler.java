/*
 * Stand-in for the AmneziaWG tunnel library's script hook interface; the app only passes the
 * no-op handler, so it declares no members.
 */
package org.amnezia.awg.backend;

public interface TunnelActionHandler {
}
