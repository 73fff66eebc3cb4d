/*
 * Severity tag for deployment output: plain log text, success or error.
 */
package com.cyberex.client.ui

enum class DeployOutputLevel {
    LOG,
    OK,
    ERR
}
