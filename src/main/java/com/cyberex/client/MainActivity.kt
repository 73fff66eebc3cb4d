/*
 * Hosts the app's single Compose screen. MainActivity copies subscription and diagnostic deep
 * links from launch and new intents into state, starts process-wide observation and the
 * notification and battery prompts, then sets content wrapped in MainTheme. MainScreen keeps the
 * selected page id, draws the bottom navigation and a swipe gesture that previews the neighbouring
 * tab, and hands the id to Page, which picks what to show. Ids that are not nav items are
 * sub-pages: back returns to the menu (7) and the menu item stays highlighted. Update,
 * subscription and diagnostic prompts draw over everything while their state is non-null.
 */
package com.cyberex.client

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material.icons.outlined.VpnKey
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.cyberex.client.ui.AwgConnection
import com.cyberex.client.ui.ComposableSingletonsLegacySettingsPage
import com.cyberex.client.ui.ConnectionTab
import com.cyberex.client.ui.DeployTab
import com.cyberex.client.ui.ExceptionsTab
import com.cyberex.client.ui.GuestVkSettingsScreen
import com.cyberex.client.ui.InfoTab
import com.cyberex.client.ui.LogsTab
import com.cyberex.client.ui.MobileSettingsScreen
import com.cyberex.client.ui.SettingsHome
import com.cyberex.client.ui.SettingsTab
import com.cyberex.client.ui.SubscriptionImportPrompt
import com.cyberex.client.ui.UpdatePrompt
import com.cyberex.client.ui.UpdateSettingsScreen
import com.cyberex.client.ui.VlessConnection
import com.cyberex.client.ui.design.CyberexExtendedColors
import com.cyberex.client.ui.design.CyberexMaterialShapes
import com.cyberex.client.ui.design.CyberexTypography
import com.cyberex.client.ui.design.LocalCyberexExtendedColors
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** A swipe across this share of the width switches the tab. */
private const val NAV_SWIPE_COMMIT = 0.25f

/**
 * Share of the width dragged, either direction, clamped to 0..1; e.g. -270 px on a 1080 px page
 * gives 0.25. A width of zero or less, as before layout, gives 0 rather than dividing by zero.
 */
internal fun navigationSwipeProgress(dragOffset: Float, width: Int): Float =
    if (width <= 0) 0f else (abs(dragOffset) / width).coerceIn(0f, 1f)

/**
 * Inclusive: 0.25 commits, 0.249 does not.
 */
internal fun shouldCommitNavigationSwipe(progress: Float): Boolean = progress >= NAV_SWIPE_COMMIT

/*
 * Page ids: 0 connection, 1 tunnel settings, 2 server setup, 3 apps, 4 logs, 5 administration,
 * 6 subscription, 7 settings menu, 8 site exclusions, 9 info, 10 updates, 11 VK without an
 * account, 12 AmneziaWG, 13 VLESS. Pages that are not nav items are opened from the menu.
 */
private val navItems = listOf(
    NavItem(0, R.string.nav_connection, Icons.Filled.PowerSettingsNew, Icons.Outlined.PowerSettingsNew),
    NavItem(1, R.string.nav_tunnel, Icons.Filled.VpnKey, Icons.Outlined.VpnKey),
    NavItem(2, R.string.nav_deploy, Icons.Filled.Dns, Icons.Outlined.Dns),
    NavItem(3, R.string.nav_exceptions, Icons.Filled.Apps, Icons.Outlined.Apps),
    NavItem(4, R.string.nav_logs, Icons.Filled.Terminal, Icons.Outlined.Terminal),
    NavItem(9, R.string.nav_info, Icons.Filled.Info, Icons.Outlined.Info),
    NavItem(7, R.string.nav_menu, Icons.Filled.Settings, Icons.Outlined.Settings),
)

/**
 * Roles left unset keep the defaults of lightColorScheme.
 */
private val indigoLight = lightColorScheme(
    primary = Color(0xFF3F51B5), onPrimary = Color.White,
    primaryContainer = Color(0xFFDEE0FF), onPrimaryContainer = Color(0xFF00105C),
    background = Color(0xFFFBF8FF), surface = Color(0xFFFBF8FF),
)
/**
 * Dark counterpart of indigoLight, used when the theme resolves to dark.
 */
private val indigoDark = darkColorScheme(
    primary = Color(0xFFBAC3FF), onPrimary = Color(0xFF08218A),
    primaryContainer = Color(0xFF2A3A9E), onPrimaryContainer = Color(0xFFDEE0FF),
    background = Color(0xFF121318), surface = Color(0xFF121318),
)

/** Light and dark schemes by THEME_PALETTE; an unknown name falls back to "indigo". */
private val palettes = mapOf("indigo" to (indigoLight to indigoDark))

/**
 * Single activity: every tab and sub-page is a composable chosen by id inside MainScreen.
 */
class MainActivity : ComponentActivity() {
    // Set by readLinks and cleared by the prompt's dismiss; being Compose state, a link arriving
    // while the screen shows makes it recompose with the prompt.
    private val subscriptionLink = mutableStateOf<String?>(null)
    private val diagnosticEndpoint = mutableStateOf<String?>(null)
    // Registered as a field, so it exists before the activity starts, as the result API requires;
    // the result is ignored.
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Read before setContent, so a link that launched the app shows its prompt on the first
        // frame.
        readLinks(intent)
        val store = SettingsStore(applicationContext)
        // Checked once per activity creation and passed down; it hides the server setup tab and
        // menu entry.
        val tv = TvDevicePolicy.isTelevision(this)
        startUp(store)
        setContent {
            MainTheme(store) {
                MainScreen(store, tv, subscriptionLink, diagnosticEndpoint)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later intent reads see this intent instead of the launching one.
        setIntent(intent)
        readLinks(intent)
    }

    // Only a recognised link overwrites state, so an intent with other or no data leaves a pending
    // prompt in place.
    private fun readLinks(intent: Intent?) {
        val data = intent?.dataString
        SubscriptionDeepLink.parse(data)?.let { subscriptionLink.value = it }
        SupportDiagnostics.endpoint(data)?.let { diagnosticEndpoint.value = it }
    }

    // Runs on every onCreate, including recreation after a configuration change.
    private fun startUp(store: SettingsStore) {
        AccessReminders.schedule(this)
        // The widget and tile follow the connection for the whole process, not only while this
        // screen lives.
        if (observedApp !== application) {
            // observedApp lives in the companion object, which outlasts activity recreation, so
            // the observer starts only once per process.
            observedApp = application
            // processScope is not bound to this activity's lifecycle, so observation keeps running
            // after the activity is destroyed.
            processScope.launch { TunnelManager.observeRunningState(applicationContext) }
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        lifecycleScope.launch {
            val exempt = getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)
            // Reads the stored flag once with first() instead of observing it.
            if (shouldRequestBatteryOptimizationExemption(store.batteryOptimizationPromptHandled.first(), exempt)) {
                // Marked first, so the prompt is offered once even if the settings screen is missing.
                store.markBatteryOptimizationPromptHandled()
                // Any exception from startActivity is swallowed, so the app keeps running when the
                // request cannot be shown.
                runCatching {
                    startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
                }
            }
        }
    }

    private companion object {
        /**
         * SupervisorJob keeps one failed child from cancelling the scope and its other children.
         */
        val processScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        var observedApp: Application? = null
    }
}

@Composable
private fun MainTheme(store: SettingsStore, content: @Composable () -> Unit) {
    // The initial values apply until the store's first snapshot arrives.
    val mode by store.themeMode.collectAsStateWithLifecycle("system")
    val palette by store.themePalette.collectAsStateWithLifecycle("indigo")
    val dynamic by store.isDynamicColor.collectAsStateWithLifecycle(false)
    // Any mode other than "dark" or "light", such as the default "system", follows the device
    // setting.
    val dark = when (mode) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    val context = LocalContext.current
    // Dynamic colour needs API 31; on older devices the palette is used even when the setting is
    // on.
    val scheme: ColorScheme = if (dynamic && Build.VERSION.SDK_INT >= 31) {
        if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
    } else {
        // getValue cannot fail here, since "indigo" is a key of the map.
        val (light, night) = palettes[palette] ?: palettes.getValue("indigo")
        if (dark) night else light
    }
    MaterialTheme(colorScheme = scheme, typography = CyberexTypography, shapes = CyberexMaterialShapes) {
        // The extended colours follow the same dark flag as the Material scheme.
        CompositionLocalProvider(LocalCyberexExtendedColors provides CyberexExtendedColors.of(dark), content = content)
    }
}

@Composable
private fun MainScreen(
    store: SettingsStore,
    tv: Boolean,
    subscriptionLink: MutableState<String?>,
    diagnosticEndpoint: MutableState<String?>,
) {
    val context = LocalContext.current
    // A TV box has no use for the SSH server setup.
    val activeNavItems = remember(tv) { if (tv) navItems.filter { it.id != 2 } else navItems }
    // Saveable, so the open page survives rotation and process recreation.
    val selectedTab = rememberSaveable { mutableIntStateOf(0) }
    // -1 means no swipe in progress; otherwise the index in activeNavItems the swipe is heading
    // to.
    val dragTargetIndex = remember { mutableIntStateOf(-1) }
    val dragProgress = remember { mutableFloatStateOf(0f) }
    val slop = LocalViewConfiguration.current.touchSlop
    val page = selectedTab.intValue
    // True for ids without a nav item, e.g. 6 or 10, or 2 on a TV.
    val subPage = activeNavItems.none { it.id == page }
    // Remembered once; opening the logs also resets the unread error count shown on its badge.
    val open: (Int) -> Unit = remember {
        { id ->
            selectedTab.intValue = id
            if (id == 4) TunnelManager.clearUnreadErrors()
        }
    }
    val toMenu = remember { { selectedTab.intValue = 7 } }
    val unreadErrors by TunnelManager.unreadErrors.collectAsStateWithLifecycle()
    // Back is intercepted only on sub-pages; on nav pages the system handles it as usual.
    BackHandler(enabled = subPage, onBack = toMenu)

    Box(Modifier.fillMaxSize()) {
        AppBackdrop()
        Scaffold(
            containerColor = Color.Transparent,
            // A transparent container gives no content colour of its own: texts follow the theme.
            contentColor = MaterialTheme.colorScheme.onBackground,
            bottomBar = {
                NavigationBar {
                    // The highlight moves to the target only once the swipe would commit; below
                    // that threshold it stays on the current item.
                    val previewing = dragTargetIndex.intValue >= 0 && shouldCommitNavigationSwipe(dragProgress.floatValue)
                    activeNavItems.forEachIndexed { index, item ->
                        val selected = if (previewing) index == dragTargetIndex.intValue
                        else item.id == page || (item.id == 7 && subPage)
                        NavigationBarItem(
                            selected = selected,
                            onClick = { open(item.id) },
                            icon = {
                                // Errors logged since the logs were last opened.
                                BadgedBox(badge = { if (item.id == 4 && unreadErrors > 0) Badge { Text("$unreadErrors") } }) {
                                    Icon(if (selected) item.selectedIcon else item.unselectedIcon, null)
                                }
                            },
                            label = { Text(stringResource(item.labelRes), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        )
                    }
                }
            },
        ) { padding ->
            val currentIndex = activeNavItems.indexOfFirst { it.id == page }
            Box(
                Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .pointerInput(activeNavItems, NavDragGestureHandler(dragTargetIndex, dragProgress, activeNavItems, selectedTab, slop))
                    .graphicsLayer {
                        // The page slides toward the swipe and fades while a neighbour is targeted.
                        // Only then: before the first layout the layer size is still unspecified.
                        val target = dragTargetIndex.intValue
                        if (target >= 0) {
                            // E.g. a target right of the current tab at progress 0.5 on a 1080 px
                            // page gives -1 × 0.5 × 1080 × 0.3 = -162 px, moving the page left;
                            // alpha is then 0.8.
                            translationX = (if (target > currentIndex) -1 else 1) * dragProgress.floatValue * size.width * 0.3f
                            alpha = 1f - dragProgress.floatValue * 0.4f
                        }
                    },
            ) {
                // The page switches only when selectedTab changes; during a drag only the offset
                // and alpha above change.
                Page(page, store, tv, open, toMenu)
            }
        }
    }

    // Placed after the Box, so prompts draw over the scaffold and its navigation bar.
    UpdatePrompt()
    // The dismiss callback clears the link, which removes the prompt on the next recomposition.
    subscriptionLink.value?.let { SubscriptionImportPrompt(it, store) { subscriptionLink.value = null } }
    diagnosticEndpoint.value?.let { SupportDiagnosticPrompt(context, it) { diagnosticEndpoint.value = null } }
}

@Composable
private fun Page(page: Int, store: SettingsStore, tv: Boolean, open: (Int) -> Unit, toMenu: () -> Unit) {
    // Header for pages 12 and 13, giving them a way back to the menu.
    val backToMenu: @Composable () -> Unit = {
        TextButton(onClick = toMenu, content = ComposableSingletonsLegacySettingsPage.backToSettingsLabel)
    }
    // Any id without its own branch, including the menu id 7, shows SettingsHome, with the server
    // entry hidden on TV.
    when (page) {
        0 -> {
            // Shows an empty snapshot with a missing secret until the store emits.
            val auth by store.tunnelAuthSnapshot.collectAsStateWithLifecycle(TunnelAuthSnapshot(0, "", StoredSecretState.Missing))
            // An invalid setup opens page 6; other settings links go through open, so opening logs
            // from here also clears the badge.
            ConnectionTab(store, auth, onInvalidConfiguration = { open(6) }, onOpenSettings = open)
        }
        1 -> SettingsTab(store, onBack = toMenu)
        2 -> DeployTab(store)
        3 -> {
            // The three app-list settings are collected here and passed in as plain values.
            val excluded by store.excludedApps.collectAsStateWithLifecycle("")
            val showSystemApps by store.showSystemApps.collectAsStateWithLifecycle(false)
            val isWhitelist by store.isWhitelist.collectAsStateWithLifecycle(false)
            ExceptionsTab(store, excluded, showSystemApps, isWhitelist)
        }
        4 -> LogsTab(store)
        5 -> ComposableSingletonsMainActivity.adminPage()
        6 -> MobileSettingsScreen(store)
        8 -> ComposableSingletonsMainActivity.siteExclusionsPage()
        9 -> InfoTab(store)
        10 -> UpdateSettingsScreen(onBack = toMenu)
        11 -> GuestVkSettingsScreen(onBack = toMenu)
        12 -> AwgConnection(header = backToMenu)
        13 -> VlessConnection(header = backToMenu)
        else -> SettingsHome(store, showServer = !tv, onOpen = open)
    }
}
