package com.cyberex.client.ui

/**
 * Command output paired with its exit status, used by DeployManager for each SSH command.
 */
internal data class SSHExecResult(val output: String, val exitStatus: Int)
