/*
 * Asks TunVpnService to start or rebuild with the address and DNS parsed from a TUNCONF config
 * line.
 */
package com.cyberex.client

import android.content.Intent

internal fun TunnelManager.reloadVpn(configStr: String, forceRebuild: Boolean = true) {
  val parts = configStr.removePrefix("TUNCONF:").split(":", limit = 3)
  val clientIp = parts.getOrElse(0) { "10.66.66.2" }
  val dns = parts.getOrElse(1) { "1.1.1.1" }
  // Without an active context, no intent is sent.
  val context = activeContext() ?: return

  val intent = Intent(context, TunVpnService::class.java).apply {
    action = "START"
    putExtra("client_ip", clientIp)
    putExtra("dns", dns)
    putExtra("force_rebuild", forceRebuild)
    // текущее поколение транспорта, 0 если процесса нет.
    putExtra("transport_generation", processIdentity?.generation ?: 0L)
  }
  // Any exception from startService is swallowed, so the reload then has no effect.
  try {
    context.startService(intent)
  } catch (_: Exception) {
  }
}
