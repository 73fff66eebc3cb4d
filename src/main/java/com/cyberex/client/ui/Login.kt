/*
 * Sets the API endpoint from the field, shows back the value the API reports, then posts user and
 * password to login.
 */
package com.cyberex.client.ui

import androidx.compose.runtime.MutableState
import com.cyberex.client.AdminApi
import org.json.JSONObject

internal suspend fun login(api: AdminApi, password: String, endpoint: MutableState<String>, user: MutableState<String>) {
api.setEndpoint(endpoint.value); endpoint.value = api.endpoint()
api.request("/api/login", "POST", JSONObject().put("user", user.value).put("pass", password))
}
