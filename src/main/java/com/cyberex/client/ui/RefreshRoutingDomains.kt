package com.cyberex.client.ui

import android.content.Context
import com.cyberex.client.RoutingPolicy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Updates the routing list off the main thread, then publishes the result to the UI state.
internal suspend fun refreshRoutingDomains(
    context: Context,
    domains: (List<String>) -> Unit,
    message: (String) -> Unit,
    loading: (Boolean) -> Unit
) {
    val ok = withContext(Dispatchers.IO) { RoutingPolicy.update(context) }
    // Domains are replaced only on success, so on failure the UI keeps the saved list that the
    // message refers to.
    if (ok) domains(RoutingPolicy.directDomains(context))
    message(if (ok) "Список обновлён" else RoutingPolicy.updateError + ". Используем сохранённый список")
    loading(false)
}
