package com.cyberex.client.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.cyberex.client.AdminApi
import com.cyberex.client.AdminEndpoint
import com.cyberex.client.ui.components.CyberexScreen
import java.net.URI
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject
import com.cyberex.client.ui.ComposableSingletonsAdminTab as L

/** Administration: admin login on AdminApi, then the client list with its edits and actions. */
@Composable
fun AdminTab() {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    val api = remember { AdminApi(context) }
    val endpoint = remember { mutableStateOf(api.endpoint()) }
    val user = remember { mutableStateOf("") }
    val authenticated = remember { mutableStateOf(false) }
    val clients = remember { mutableStateOf(emptyList<JSONObject>()) }
    val name = remember { mutableStateOf("") }
    val edit = remember { mutableStateOf<JSONObject?>(null) }
    val showEditor = remember { mutableStateOf(false) }
    var password by remember { mutableStateOf("") }
    var days by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var hasSession by remember { mutableStateOf(api.hasSession()) }
    // The confirmed action, and whether the list is reloaded after it.
    var confirm by remember { mutableStateOf<Pair<Boolean, suspend () -> Unit>?>(null) }

    // Runs one request; with refresh the client list is reloaded after it, which also proves the session.
    fun act(refresh: Boolean = true, block: suspend () -> Unit) {
        busy = true; message = ""
        scope.launch {
            try {
                block()
                if (refresh) { clients.value = api.clients(); authenticated.value = true }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                message = e.message ?: e.javaClass.simpleName
            } finally {
                busy = false; hasSession = api.hasSession()
                if (!hasSession) authenticated.value = false
            }
        }
    }
    // Leaving the app locks the session; "Разблокировать" restores it from the encrypted copy.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) { api.lock(); authenticated.value = false; clients.value = emptyList() }
        }
        lifecycle.addObserver(observer)
        AdminLockOnDispose(lifecycle, observer, api)
    }

    CyberexScreen(title = "Администрирование") {
        Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.error)
            if (!authenticated.value) {
                if (hasSession) Button({ api.restore(); act { unlockNoOp() } }, Modifier.fillMaxWidth(), !busy, content = L.unlockLabel)
                OutlinedTextField(endpoint.value, { endpoint.value = it }, Modifier.fillMaxWidth(), label = L.endpointLabel, placeholder = L.endpointPlaceholder, singleLine = true)
                TextButton({ endpoint.value = AdminEndpoint.CURRENT }, content = L.useCurrentServerLabel)
                OutlinedTextField(user.value, { user.value = it }, Modifier.fillMaxWidth(), label = L.adminLoginLabel, singleLine = true)
                OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = L.adminPasswordLabel, visualTransformation = PasswordVisualTransformation(), singleLine = true)
                Button({ val supplied = password; act { login(api, supplied, endpoint, user); password = "" } }, Modifier.fillMaxWidth(), !busy && user.value.isNotBlank() && password.isNotEmpty(), content = L.loginLabel)
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton({ act { refreshNoOp() } }, enabled = !busy, content = L.refreshLabel)
                    OutlinedButton({ act(false) { logout(api, authenticated, clients) } }, enabled = !busy, content = L.logoutLabel)
                }
                if (showEditor.value) {
                    OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = L.userNameLabel, singleLine = true)
                    OutlinedTextField(days, { days = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(), label = L.daysLabel, singleLine = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button({
                            val payload = JSONObject().put("name", name.value.trim()).put("days", days.toIntOrNull() ?: 0)
                            act { saveClient(api, edit.value, payload, name, edit, showEditor); days = "" }
                        }, enabled = !busy && name.value.isNotBlank()) { Text(if (edit.value == null) "Добавить" else "Сохранить") }
                        TextButton({ name.value = ""; days = ""; edit.value = null; showEditor.value = false }, content = L.cancelEditLabel)
                    }
                } else {
                    Button({ showEditor.value = true }, Modifier.fillMaxWidth(), !busy) { Text("Новый пользователь") }
                }
                clients.value.forEach { client ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(client.optString("name"), style = MaterialTheme.typography.titleMedium)
                            TextButton({
                                val link = AdminApi.link(client, URI(api.endpoint()).host)
                                context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link), null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            }, content = L.shareAccessLinkLabel)
                            Row {
                                TextButton({ edit.value = client; name.value = client.optString("name"); days = ""; showEditor.value = true }, enabled = !busy, content = L.editLabel)
                                TextButton({ confirm = true to { clientOperation(api, client, "toggle") } }, enabled = !busy, content = L.toggleLabel)
                                TextButton({ confirm = true to { clientOperation(api, client, "unbind") } }, enabled = !busy, content = L.unbindLabel)
                            }
                        }
                    }
                }
                TextButton({ confirm = false to { logoutAll(api, authenticated, clients) } }, enabled = !busy, content = L.logoutAllLabel)
            }
        }
    }
    confirm?.let { (refresh, action) ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            confirmButton = { TextButton({ confirm = null; act(refresh) { action() } }, content = L.confirmLabel) },
            dismissButton = { TextButton({ confirm = null }, content = L.cancelLabel) },
            title = L.confirmTitle,
        )
    }
}
