/*
 * Same clearing as logout, but after posting to the logout-all path; a throwing request skips it.
 */
package com.cyberex.client.ui

import androidx.compose.runtime.MutableState
import com.cyberex.client.AdminApi
import org.json.JSONObject

internal suspend fun logoutAll(api: AdminApi, authenticated: MutableState<Boolean>, clients: MutableState<List<JSONObject>>) {
api.request("/api/logout_all", "POST"); api.forget(); authenticated.value = false; clients.value = emptyList()
}
