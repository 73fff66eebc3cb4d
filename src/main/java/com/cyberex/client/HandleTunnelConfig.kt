/*
 * Starts the VPN from a config line sent by a still-current tunnel process; a line without the
 * TUNCONF: prefix is only logged as a config error.
 */
package com.cyberex.client

internal fun TunnelManager.handleTunnelConfig(
  identity: TunnelManager.ProcessIdentity,
  configStr: String,
) {
  if (!isCurrent(identity)) return

  if (configStr.startsWith("TUNCONF:")) {
    ensureVpnStarted(configStr, identity)
  } else {
    updateProcessLog(
      identity,
      "vpn_config_err",
      "Получен неизвестный формат конфига",
      99,
      true,
    )
  }
}
