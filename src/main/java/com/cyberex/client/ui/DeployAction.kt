/*
 * Sealed, module-internal set of deployment-screen events: text edits, toggle changes and
 * payload-free commands. A `when` over it can be exhaustive, so adding a case forces every such
 * handler to cover it.
 */
package com.cyberex.client.ui

internal sealed interface DeployAction {
    data class HostChanged(val value: String) : DeployAction
    data class LoginChanged(val value: String) : DeployAction
    /**
     * Port values arrive as raw text; nothing here parses or range-checks them.
     */
    data class SshPortChanged(val value: String) : DeployAction
    data class WebPortChanged(val value: String) : DeployAction
    data class PeerPortChanged(val value: String) : DeployAction
    data class PasswordChanged(val value: String) : DeployAction
    data class ManualPortsChanged(val enabled: Boolean) : DeployAction
    data class SshKeysModeChanged(val enabled: Boolean) : DeployAction
    data object EditSshKeys : DeployAction
    data object EditAuthorization : DeployAction
    data class DockerInstallChanged(val enabled: Boolean) : DeployAction
    data object Install : DeployAction
    data object OpenControlPanel : DeployAction
    data object PanelInfo : DeployAction
    data object DockerInfo : DeployAction
    data object Uninstall : DeployAction
}
