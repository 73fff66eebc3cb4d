/*
 * Forwards a progress value and status text to the deploy manager without checking either.
 */
package com.cyberex.client.ui

import com.cyberex.client.DeployManager

fun updateDeployProgress(manager: DeployManager, progress: Float, text: String) {
    manager.updateProgress(progress, text)
}
