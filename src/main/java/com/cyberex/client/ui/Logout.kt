/*
 * Posts logout, then clears API state, the authenticated flag and the client list; a throwing
 * request skips the clearing.
 */
package com.cyberex.client.ui

import androidx.compose.runtime.MutableState
import com.cyberex.client.AdminApi
import org.json.JSONObject

internal suspend fun logout(api: AdminApi, authenticated: MutableState<Boolean>, clients: MutableState<List<JSONObject>>) {
api.request("/api/logout", "POST"); api.forget(); authenticated.value = false; clients.value = emptyList()
}
