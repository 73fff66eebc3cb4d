/*
 * Posts a client payload, then resets the name, the edit target and the editor once the request
 * returns.
 */
package com.cyberex.client.ui

import androidx.compose.runtime.MutableState
import com.cyberex.client.AdminApi
import org.json.JSONObject

internal suspend fun saveClient(api: AdminApi, selected: JSONObject?, payload: JSONObject, name: MutableState<String>, edit: MutableState<JSONObject?>, showEditor: MutableState<Boolean>) {
// A null selection gives an empty suffix, so the bare clients path is posted.
val suffix = selected?.let { "/" + AdminApi.encode(it.getString("password")) }.orEmpty()
api.request("/api/clients$suffix", "POST", payload)
name.value = ""; edit.value = null; showEditor.value = false
}
