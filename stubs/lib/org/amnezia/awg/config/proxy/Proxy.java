/*
 * Stand-in for the AmneziaWG tunnel library's local proxy setting (see Config.java).
 */
package org.amnezia.awg.config.proxy;

public abstract class Proxy {
}
