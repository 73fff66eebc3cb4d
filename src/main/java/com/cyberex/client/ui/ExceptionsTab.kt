/*
 * Shows installed apps as a searchable, checkable list and stores the checked package names as one
 * comma-separated string through SettingsStore, reloading the VPN after each write. On entry it
 * first runs migrateExcludedSettings on the IO dispatcher. Only after that does it take the app
 * list from AppCache or load it with loadInstalledApps, so the mode control and the list stay
 * disabled or hidden until both steps finish. Checkbox edits change local state at once and are
 * saved after a 250 ms debounce. A save still pending when the screen leaves composition is
 * written in a separate IO scope. Routing mode and the system-apps toggle come in as parameters
 * and are only written back through the store.
 */
package com.cyberex.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import com.cyberex.client.R
import com.cyberex.client.SettingsStore
import com.cyberex.client.TunnelManager
import com.cyberex.client.ui.components.CyberexEmptyState
import com.cyberex.client.ui.components.CyberexLoadingState
import com.cyberex.client.ui.components.CyberexScreen
import com.cyberex.client.ui.components.CyberexSegmentedControl
import com.cyberex.client.ui.components.CyberexSettingRow
import com.cyberex.client.ui.design.CyberexShapes
import com.cyberex.client.ui.design.CyberexSizes
import com.cyberex.client.ui.design.CyberexSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * savedExcluded is the stored comma-separated selection, and isWhitelist picks which routing mode
 * the segmented control shows as selected.
 */
@Composable
fun ExceptionsTab(
    settingsStore: SettingsStore,
    savedExcluded: String,
    showSystemApps: Boolean,
    isWhitelist: Boolean,
) {
    val context = LocalContext.current.applicationContext
    val focusManager = LocalFocusManager.current
    val coroutineScope = rememberCoroutineScope()
    // Splitting drops blank pieces, so "a,,b" gives {a, b} and an empty string gives an empty set.
    // The set is rebuilt only when savedExcluded changes.
    val savedSelectedPackages = remember(savedExcluded) {
        savedExcluded.split(',').filter { it.isNotBlank() }.toSet()
    }
    // selectedPackages is what the checkboxes show. lastSavedSelection is the selection this
    // screen last wrote or last received from the store.
    var selectedPackages by remember { mutableStateOf(savedSelectedPackages) }
    var lastSavedSelection by remember { mutableStateOf(savedSelectedPackages) }
    val selectionPersistJob = remember { mutableStateOf<Job?>(null) }
    // An incoming value replaces the local selection only if it differs from lastSavedSelection.
    // When the store echoes this screen's own write, for example "a" after ticking a, the sets are
    // equal and any edits made since are kept.
    LaunchedEffect(savedSelectedPackages) {
        if (savedSelectedPackages != lastSavedSelection) {
            selectedPackages = savedSelectedPackages
        }
        lastSavedSelection = savedSelectedPackages
    }
    // A cached list lets a revisit skip the spinner and the IO load.
    val appsList = remember { mutableStateOf(AppCache.cachedList ?: emptyList()) }
    val isLoading = remember { mutableStateOf(AppCache.cachedList == null) }
    // Saveable, so the flag survives recreation and the controls stay enabled while the migration
    // runs again.
    val isMigrationReady = rememberSaveable { mutableStateOf(false) }
    var searchQuery by rememberSaveable { mutableStateOf("") }

    LaunchedEffect(Unit) {
        // Migration runs before the list is read, and the mode control stays disabled until it
        // returns.
        withContext(Dispatchers.IO) { migrateExcludedSettings(settingsStore) }
        isMigrationReady.value = true
        val cachedList = AppCache.cachedList
        if (cachedList != null) {
            appsList.value = cachedList
            isLoading.value = false
        } else {
            isLoading.value = true
            val result = withContext(Dispatchers.IO) { loadInstalledApps(context) }
            // Storing the result in AppCache lets every later entry to the screen take the cached
            // branch.
            AppCache.cachedList = result
            appsList.value = result
            isLoading.value = false
        }
    }

    val apps = appsList.value
    // Recomputed only when the list, the system-app flag or the query changes. With system apps
    // hidden, the two listed package names are still kept. The search matches the label or the
    // package name, ignoring case, so "TUBE" finds com.google.android.youtube.
    val filteredApps = remember(apps, showSystemApps, searchQuery) {
        val systemFiltered = if (showSystemApps) apps else apps.filter {
            !it.isSystem || it.packageName == "com.google.android.youtube" || it.packageName == "com.android.vending"
        }
        if (searchQuery.isBlank()) systemFiltered
        else systemFiltered.filter {
            it.name.contains(searchQuery, ignoreCase = true) ||
                it.packageName.contains(searchQuery, ignoreCase = true)
        }
    }
    val lazyListState = rememberLazyListState()
    val selectedMode = if (isWhitelist) RoutingMode.IncludeSelected else RoutingMode.ExcludeSelected

    // Using SettingsStore to save selection
    fun persistSelection(selection: Set<String>) {
        lastSavedSelection = selection
        selectionPersistJob.value?.cancel()
        selectionPersistJob.value = coroutineScope.launch {
            delay(250)
            settingsStore.saveExcludedApps(selection.sorted().joinToString(","))
            TunnelManager.reloadVpn()
        }
    }

    DisposableEffect(Unit) {
        onDispose {
            // Flush a pending debounced save when the screen leaves the composition
            val savePending = selectionPersistJob.value?.isActive == true
            selectionPersistJob.value?.cancel()
            // The remembered coroutineScope is cancelled with the composition, so a pending change
            // is written in a fresh IO scope that outlives this screen. Nothing is written when no
            // save is pending and the selection equals what this screen last saved.
            val pendingSelection = selectedPackages
            // Also saves when no job is pending but the local set differs from what was last
            // saved.
            if (savePending || pendingSelection != lastSavedSelection) {
                CoroutineScope(Dispatchers.IO).launch {
                    settingsStore.saveExcludedApps(pendingSelection.sorted().joinToString(","))
                    TunnelManager.reloadVpn()
                }
            }
        }
    }

    CyberexScreen {
        val modeReady = isMigrationReady.value
        val loading = isLoading.value
        val selectedCount = selectedPackages.size

        OutlinedTextField(
            value = searchQuery,
            onValueChange = { searchQuery = it },
            label = { Text(stringResource(R.string.exceptions_search_label)) },
            placeholder = { Text(stringResource(R.string.exceptions_search_placeholder)) },
            leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
            singleLine = true,
            shape = CyberexShapes.Control,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
            modifier = Modifier.fillMaxWidth(),
        )

        AppSectionCard(
            contentPadding = PaddingValues(CyberexSpacing.Md, CyberexSpacing.Sm),
            verticalArrangement = Arrangement.spacedBy(CyberexSpacing.Sm),
        ) {
            // Picking the current mode does nothing. Otherwise saveRoutingMode receives the
            // current selection, and the new mode reaches the screen back through isWhitelist.
            CyberexSegmentedControl(
                options = listOf(
                    RoutingMode.ExcludeSelected to stringResource(R.string.exceptions_mode_exclude),
                    RoutingMode.IncludeSelected to stringResource(R.string.exceptions_mode_include),
                ),
                selectedOption = selectedMode,
                onOptionSelected = { mode ->
                    if (mode != selectedMode) {
                        coroutineScope.launch {
                            saveRoutingMode(settingsStore, mode, selectedPackages)
                        }
                    }
                },
                enabled = modeReady,
            )
            HorizontalDivider(
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
            )
            // The switch shows the showSystemApps parameter, so it changes only after the store
            // write comes back through the caller.
            CyberexSettingRow(
                title = stringResource(R.string.exceptions_system_apps),
                checked = showSystemApps,
                onCheckedChange = { show ->
                    coroutineScope.launch {
                        saveShowSystemApps(settingsStore, show)
                    }
                },
            )
        }

        // Counts every selected package, including ones hidden by the search or the system-app
        // filter.
        Text(
            text = stringResource(R.string.exceptions_selected_count, selectedCount),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        when {
            // The spinner stays until both migration and app loading are finished, whichever ends
            // last.
            !modeReady || loading -> {
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    CyberexLoadingState(
                        text = stringResource(R.string.exceptions_loading),
                    )
                }
            }

            // Shown both when no apps are installed and when the search matches nothing.
            filteredApps.isEmpty() -> {
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    CyberexEmptyState(
                        title = stringResource(R.string.exceptions_empty_title),
                        description = stringResource(R.string.exceptions_empty_description),
                        icon = Icons.Outlined.Apps,
                    )
                }
            }

            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    state = lazyListState,
                    contentPadding = PaddingValues(bottom = CyberexSizes.ScreenBottomPadding),
                    verticalArrangement = Arrangement.spacedBy(CyberexSpacing.Xs),
                ) {
                    // Rows are keyed by package name, so a row keeps its identity and scroll
                    // position as filtering changes the indices.
                    items(
                        count = filteredApps.size,
                        key = { filteredApps[it].packageName },
                        contentType = { "application" },
                    ) { index ->
                        val app = filteredApps[index]
                        val isSelected = app.packageName in selectedPackages
                        ExceptionAppRow(
                            app = app,
                            checked = isSelected,
                            onCheckedChange = { checked ->
                                val updatedSelection = if (checked) {
                                    // Set plus and minus return new sets, so the state write
                                    // triggers recomposition. Adding a package that is already
                                    // present leaves the set unchanged.
                                    selectedPackages + app.packageName
                                } else {
                                    selectedPackages - app.packageName
                                }
                                selectedPackages = updatedSelection
                                persistSelection(updatedSelection)
                            },
                        )
                    }
                }
            }
        }
    }
}
