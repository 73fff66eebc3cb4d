/*
 * Validates an admin server address and fills in the default admin path.
 */
package com.cyberex.client

import java.net.URI

object AdminEndpoint {
    const val CURRENT = "https://admin.example/legacy-admin"

    fun normalize(value: String): String {
        val normalized = value.trim().trimEnd('/')
        val uri = URI(normalized)
        require(
            uri.scheme == "https" && !uri.host.isNullOrBlank() &&
                uri.userInfo == null && uri.query == null && uri.fragment == null
        ) {
            "Укажите HTTPS-адрес сервера без логина и пароля"
        }
        return if (uri.path.isNullOrEmpty() && uri.port in listOf(-1, 443)) {
            "$normalized/legacy-admin"
        } else {
            normalized
        }
    }
}
