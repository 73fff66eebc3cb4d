/*
 * Posts the named operation to the client path keyed by its encoded password field.
 */
package com.cyberex.client.ui

import com.cyberex.client.AdminApi
import org.json.JSONObject

internal suspend fun clientOperation(api: AdminApi, client: JSONObject, operation: String) {
api.request("/api/clients/${AdminApi.encode(client.getString("password"))}/$operation", "POST")
}
