/*
 * Compose screens that start and stop the app's VPN tunnels and manage VLESS servers and the quick
 * settings tile. ConnectionTab merges state flows from AwgControlService, TunnelManager and
 * AutoVpnService into one connect button, one status line and one error line. VlessConnection and
 * VlessSettings start and stop VlessVpnService and edit the stored profile list. Each connect path
 * first calls VpnService.prepare; if the system returns a consent intent, it is launched, and the
 * result callback checks prepare again before starting. Subscription loads run on the IO
 * dispatcher and report back through setter lambdas that write the caller's Compose state.
 */
package com.cyberex.client.ui

import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.VpnService
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cyberex.client.AutoVpnService
import com.cyberex.client.AwgControlService
import com.cyberex.client.ConnectionMode
import com.cyberex.client.LegacyDiagnostics
import com.cyberex.client.QuickTilePresence
import com.cyberex.client.QuickToggleTileService
import com.cyberex.client.R
import com.cyberex.client.SettingsStore
import com.cyberex.client.StartupTrace
import com.cyberex.client.TunnelAuthSnapshot
import com.cyberex.client.TunnelManager
import com.cyberex.client.VlessLibrary
import com.cyberex.client.VlessProfile
import com.cyberex.client.VlessVpnService
import com.cyberex.client.ui.components.CyberexScreen
import com.cyberex.client.ui.components.SignalConnectButton
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Main connect screen: it reads the running, busy and status flows of three services and derives
 * every label and enabled flag from them on each recomposition, so it holds only local UI state.
 */
@Composable
fun ConnectionTab(settingsStore: SettingsStore,tunnelAuthSettings:TunnelAuthSnapshot,onInvalidConfiguration:()->Unit,onOpenSettings:(Int)->Unit={}){ val ctx=LocalContext.current; val scope=rememberCoroutineScope(); val running by AwgControlService.running.collectAsStateWithLifecycle(); val busy by AwgControlService.busy.collectAsStateWithLifecycle(); val status by AwgControlService.status.collectAsStateWithLifecycle(); val vkRunning by TunnelManager.running.collectAsStateWithLifecycle(); val vkStarting by TunnelManager.starting.collectAsStateWithLifecycle()
 val vkReady by TunnelManager.vpnReady.collectAsStateWithLifecycle(); val vkTransportReady by TunnelManager.transportReady.collectAsStateWithLifecycle(); val vkStopping by TunnelManager.stopping.collectAsStateWithLifecycle(); val autoRunning by AutoVpnService.active.collectAsStateWithLifecycle(); val autoMode by AutoVpnService.requestedMode.collectAsStateWithLifecycle(); val autoStatus by AutoVpnService.status.collectAsStateWithLifecycle()
 // launchMode carries the chosen mode across the permission dialog, because the launcher callback
 // cannot see the mode picked in the click handler; choice is the live network guess shown below
 // the button.
 var launchMode by remember { mutableStateOf("awg") }; var error by remember { mutableStateOf("") }; var selectingNetwork by remember { mutableStateOf(false) }; var choice by remember { mutableStateOf(ConnectionMode.networkChoice(ctx)) }
 // Re-read the detected network every 1.5 s
 LaunchedEffect(Unit){while(true){choice=ConnectionMode.networkChoice(ctx);delay(1500)}}
 // The activity result code is ignored and prepare is called again: null means consent was
 // granted. Any other answer leaves an error instead of starting.
 val launcher=rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()){if(VpnService.prepare(ctx)==null)startConnection(ctx,{error=it},launchMode) else error="Разрешите создание VPN в окне Android."}
 // Precedence for the shown mode is auto service, then AWG, then VK, then the detected network.
 // For example, with vkStarting true and nothing else active, effective is "vk" even while choice
 // says "awg". VK counts as connected only when both vkReady and vkTransportReady are true; for
 // AWG, running is enough.
 val active=autoRunning||running||busy||vkRunning||vkStarting||vkStopping; val disconnecting=vkStopping||(busy&&status.contains("Отключ",true)); val connected=!disconnecting&&(running||(vkReady&&vkTransportReady)); val effective = if(autoRunning) autoMode else if(running||busy) "awg" else if(vkRunning||vkStarting||vkStopping) "vk" else choice
 // The button spins whenever something is active but not yet connected. For example, vkRunning
 // with vkReady true but vkTransportReady false still shows as busy.
 val label=if(disconnecting) "Отключение…" else if(active)"Отключиться"else if(selectingNetwork)"Проверка…"else"Подключиться"; val connectionBusy=selectingNetwork||busy||vkStarting||vkStopping||(active&&!connected); val networkName=when(choice){"awg"->"Wi-Fi";"vk"->"Мобильная сеть";else->"Нет сети"};val modeName=when(effective){"awg"->"AmneziaWG";"vk"->"Мобильная сеть";else->"Режим определяется по сети"}
 // Keyed on connected, so the mark fires once per transition to ready and only when the VK
 // transport is up, not for AWG alone.
 LaunchedEffect(connected){if(connected&&vkReady&&vkTransportReady)StartupTrace.mark("VK_UI_CONNECTED")}
 // The click is ignored while a network check is running, and any earlier error is cleared. If
 // anything is active, one stop request goes to ConnectionMode; otherwise the network is checked
 // again and launchMode is stored before the permission intent can be launched. The finally block
 // resets selectingNetwork even if a step throws. The error line shows the local error first, then
 // a failed auto status, then the AWG status when it starts with "Не удалось" and nothing is
 // active. When the auto status asks the user to add or set up connections, a button opens
 // settings page 6.
 CyberexScreen{Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()),verticalArrangement=Arrangement.Center,horizontalAlignment=Alignment.CenterHorizontally){Text(if(disconnecting)"Отключение…"else if(connected)"Подключено"else if(active)"Подключение…"else"Готово к подключению",color=MaterialTheme.colorScheme.onSurfaceVariant,style=MaterialTheme.typography.titleMedium);Spacer(Modifier.height(32.dp));BoxWithConstraints(Modifier.fillMaxWidth(),contentAlignment=Alignment.Center){val size=minOf(maxWidth-8.dp,320.dp);SignalConnectButton(label,connectionBusy,connected,Modifier.size(size),!selectingNetwork&&!disconnecting){if(selectingNetwork)return@SignalConnectButton;error="";if(active){ConnectionMode.requestStop(ctx)}else{scope.launch{selectingNetwork=true;try{val mode=ConnectionMode.networkChoice(ctx);choice=mode;launchMode=mode;val prepared=VpnService.prepare(ctx);if(prepared!=null)launcher.launch(prepared) else startConnection(ctx,{error=it},mode)}finally{selectingNetwork=false}}}}};Spacer(Modifier.height(32.dp));Text(networkName,color=MaterialTheme.colorScheme.onSurfaceVariant,style=MaterialTheme.typography.bodyMedium);Text(modeName,style=MaterialTheme.typography.titleMedium);if(autoRunning&&(autoStatus.contains("добавьте",true)||autoStatus.contains("настройте",true)))TextButton(onClick={onOpenSettings(6)}){Text("Открыть подключения")};(error.ifBlank{if(autoRunning&&autoStatus.contains("Не удалось"))autoStatus else if(!active&&status.startsWith("Не удалось"))status else""}).takeIf(String::isNotBlank)?.let{Text(it,Modifier.padding(top=16.dp),color=MaterialTheme.colorScheme.error,textAlign=TextAlign.Center)};Spacer(Modifier.height(24.dp))}}}
/**
 * The button stops the service while it is running, starting or recovering. Otherwise, if no
 * profile is saved, it shows a dialog and never asks for VPN permission. It stays enabled during
 * recovery even while stopping, so a pending reconnect can still be cancelled.
 */
@Composable internal fun VlessConnection(header:@Composable ()->Unit){ val ctx=LocalContext.current; var dialog by remember{mutableStateOf(false)}; val running by VlessVpnService.running.collectAsStateWithLifecycle(); val starting by VlessVpnService.starting.collectAsStateWithLifecycle(); val stopping by VlessVpnService.stopping.collectAsStateWithLifecycle(); val status by VlessVpnService.status.collectAsStateWithLifecycle()
 val recovering by VlessVpnService.recovering.collectAsStateWithLifecycle()
 val launcher=rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()){if(VpnService.prepare(ctx)==null)ctx.startForegroundService(Intent(ctx,VlessVpnService::class.java).setAction("START"))}; CyberexScreen{header(); Text(status, style = MaterialTheme.typography.titleMedium); Button(onClick={ if(running||starting||recovering)ctx.startService(Intent(ctx,VlessVpnService::class.java).setAction("STOP")) else{val value=VlessProfile.saved(ctx);if(value.isNullOrBlank())dialog=true else{val prepared=VpnService.prepare(ctx);if(prepared!=null)launcher.launch(prepared) else ctx.startForegroundService(Intent(ctx,VlessVpnService::class.java).setAction("START"))}} }, modifier = Modifier.fillMaxWidth().height(56.dp), enabled = (!stopping||recovering)){Text(when { recovering -> "Отменить переподключение"; stopping -> "Отключение…"; running || starting -> "Отключить"; else -> "Подключить"})}; VlessSettings()} ; if(dialog)AlertDialog(onDismissRequest={dialog=false},confirmButton={TextButton({dialog=false}){Text("Закрыть")}},title={Text("Сервер не добавлен")},text={Text("Добавьте vless:// или HTTPS-подписку на странице серверов.")})}
/**
 * Profiles and the selection are copied into state once and then refreshed by hand after each
 * change. Every edit control is disabled while the VLESS service is running, starting or stopping,
 * or while a load is running.
 */
@Composable fun VlessSettings(){ val ctx=LocalContext.current; val scope=rememberCoroutineScope(); var profiles by remember{mutableStateOf(VlessLibrary.profiles(ctx))}; var selected by remember{mutableStateOf(VlessProfile.saved(ctx))}; var editing by remember{mutableStateOf(false)}; var value by remember{mutableStateOf("")}; var message by remember{mutableStateOf("")}; var loading by remember{mutableStateOf(false)}
 val running by VlessVpnService.running.collectAsStateWithLifecycle(); val starting by VlessVpnService.starting.collectAsStateWithLifecycle(); val stopping by VlessVpnService.stopping.collectAsStateWithLifecycle()
 // Refresh reloads the stored subscription source through the same path as a new link. Rows are
 // built by index, and delete removes every entry equal to that server, saves the list, then reads
 // the selection back from VlessProfile rather than clearing it locally.
 LazyColumn(Modifier.fillMaxSize(),contentPadding=PaddingValues(bottom=16.dp),verticalArrangement=Arrangement.spacedBy(10.dp)){item{Row(horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.Top){OutlinedButton(onClick={editing=true},enabled=!running&&!starting&&!stopping&&!loading){Text("Добавить подписку или VLESS")};TextButton(onClick={VlessLibrary.subscription(ctx)?.let{loadSubscription(scope,{loading=it},ctx,{profiles=it},{selected=it},{message=it},{value=it},{editing=it},it)}},enabled=!running&&!starting&&!stopping&&!loading&&VlessLibrary.subscription(ctx)!=null){Text("Обновить")}};if(loading)LinearProgressIndicator(Modifier.fillMaxWidth());if(message.isNotBlank())Text(message,style=MaterialTheme.typography.bodySmall);if(profiles.isEmpty())Text("Добавьте ссылку vless:// или HTTPS-подписку. Серверы появятся здесь.")};items(profiles.size){index->val server=profiles[index];Card(onClick={if(!running&&!starting&&!stopping&&!loading){VlessProfile.save(ctx,server);selected=server}},modifier=Modifier.fillMaxWidth(),shape=RoundedCornerShape(16.dp)){Row(Modifier.padding(12.dp),verticalAlignment=Alignment.CenterVertically){RadioButton(selected==server,{VlessProfile.save(ctx,server);selected=server},enabled=!running&&!starting&&!stopping&&!loading);Column(Modifier.weight(1f)){Text(VlessLibrary.title(server),style=MaterialTheme.typography.titleMedium);Text(if(selected==server)"Выбран" else "Нажмите, чтобы выбрать",style=MaterialTheme.typography.bodySmall)};TextButton(enabled=!running&&!starting&&!stopping&&!loading,onClick={profiles=profiles.filter{it!=server};VlessLibrary.save(ctx,profiles);selected=VlessProfile.saved(ctx)}){Text("Удалить")}}}}}
 // The dialog cannot be dismissed while a load is running, and the confirm button needs a
 // non-blank link. On success the field is cleared and the dialog closes.
 if(editing)AlertDialog(onDismissRequest={if(!loading)editing=false},confirmButton={TextButton(enabled=value.isNotBlank()&&!loading,onClick={loadSubscription(scope,{loading=it},ctx,{profiles=it},{selected=it},{message=it},{value=""},{editing=it},value)}){Text("Проверить и добавить")}},dismissButton={TextButton(enabled=!loading,onClick={editing=false}){Text("Отмена")}},title={Text("Подписка VLESS")},text={Column(verticalArrangement=Arrangement.spacedBy(12.dp),horizontalAlignment=Alignment.Start){Text("Ссылка VLESS или HTTPS-подписка. Обновление подписки заменяет текущий список.");OutlinedTextField(value,{value=it},label={Text("Ссылка")},maxLines=4,shape=RoundedCornerShape(12.dp))}})}
/**
 * Runs one load for a link or subscription source and reports through the callbacks, so the
 * composable's state is written from the coroutine started on the caller's scope.
 */
private fun loadSubscription(scope:CoroutineScope,loading:(Boolean)->Unit,ctx:Context,profiles:(List<String>)->Unit,selected:(String?)->Unit,message:(String)->Unit,value:(String)->Unit,editing:(Boolean)->Unit,source:String) {
 // Set before launching so the buttons are disabled at once and a second tap cannot start a
 // parallel load.
 loading(true)
 scope.launch {
 try {
 // The fetch and store run off the main thread; the returned count is only used in the message.
 val count=withContext(Dispatchers.IO){addSubscriptionServers(ctx,source)}
 // The list and selection are read back from storage after the write, so the screen shows what was
 // saved.
 profiles(VlessLibrary.profiles(ctx));selected(VlessProfile.saved(ctx));message("Добавлено серверов: "+count);value("");editing(false)
 } catch(error:Exception){
 // Rethrown so that cancelling the scope, for example when the composable leaves, ends the
 // coroutine instead of showing a load error.
 if(error is CancellationException) throw error
 // The exception text goes through LegacyDiagnostics.redact before display; a null message falls
 // back to a fixed hint.
 message("Не удалось загрузить: "+LegacyDiagnostics.redact(error.message ?: "проверьте ссылку"))
 } finally {loading(false)}
 }
}
/**
 * Shows removal help if the tile is already present. Otherwise, on API 33 and later it asks the
 * system to add the tile; on older versions, or if the request throws, it shows the manual steps.
 */
@Composable fun AddQuickTileButton(){
 val ctx=LocalContext.current
 var status by remember{mutableStateOf("")}
 var help by remember{mutableStateOf(false)}
 val added by QuickTilePresence.added.collectAsStateWithLifecycle()
 // Presence is refreshed once for each context, so the label matches the tile's real state on
 // first display.
 LaunchedEffect(ctx){QuickTilePresence.refresh(ctx)}
 val add:()->Unit={
 if(added) help=true
 else if(Build.VERSION.SDK_INT>=33){
  // runCatching only covers the request call itself; the outcome arrives later in the callback on
  // the main executor.
  val result=runCatching{
   ctx.getSystemService(StatusBarManager::class.java).requestAddTileService(
   ComponentName(ctx,QuickToggleTileService::class.java),
   "Без помех",
   Icon.createWithResource(ctx,R.drawable.ic_stat_c),
   ctx.mainExecutor
   ){
    // Both the added and already-added results mark the tile as present; any other result code
    // leaves presence unchanged.
    if(it==StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED||it==StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED) QuickTilePresence.set(ctx,true)
    status=when(it){
     StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED->"Плитка добавлена"
     StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED->"Плитка уже добавлена"
     else->"Откройте шторку → Изменить → Без помех"
    }
   }
  }
  // If the system call throws, status falls back to the manual steps.
  if(result.isFailure) status="Откройте шторку → Изменить → Без помех"
 }
 else status="Откройте шторку → Изменить → Без помех"
}
 // The label swaps between adding and removing according to the presence flow, and the same button
 // opens the help dialog once the tile exists.
 TextButton(add,Modifier.fillMaxWidth()){Text(if(added)"Как убрать кнопку из шторки"else"Добавить кнопку в шторку",Modifier.fillMaxWidth())}
 if(help)AlertDialog(onDismissRequest={help=false},confirmButton={TextButton({help=false}){Text("Понятно")}},title={Text("Убрать плитку")},text={Text("Откройте шторку → Изменить → уберите «Без помех».")})
 // Any non-blank status opens the dialog, and dismissing it clears the status, so the next result
 // opens it again.
 if(status.isNotBlank())AlertDialog(onDismissRequest={status=""},confirmButton={TextButton({status=""}){Text("Понятно")}},title={Text("Без помех")},text={Text(status)})}
/**
 * Stores the mode and then starts it. Any exception from either call is caught and turned into one
 * fixed message through the error callback; the returned Result is not used by the callers here.
 */
internal fun startConnection(ctx:Context,error:(String)->Unit,mode:String) = runCatching{ConnectionMode.set(ctx,mode);ConnectionMode.start(ctx,mode)}.onFailure{error("Не удалось начать подключение. Попробуйте ещё раз.")}
