/*
 * Sends RESUME to the given process once the network is back, using network_resume_command_error
 * as its error key.
 */
package com.cyberex.client

internal fun TunnelManager.resumeAfterNetwork(identity: TunnelManager.ProcessIdentity) {
  writeProcessCommand(identity, "RESUME", "network_resume_command_error")
}
