package com.cyberex.client.ui

/**
 * Command output paired with its exit status, visible only within this file.
 */
private data class SSHExecResult(val output: String, val exitStatus: Int)
