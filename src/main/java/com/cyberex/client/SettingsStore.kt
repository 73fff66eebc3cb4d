package com.cyberex.client

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/** One preferences file per process, whichever context a [SettingsStore] is built from. */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * The app's settings: global values and those of up to four profiles, read for the active profile.
 * Secrets are kept encrypted by [SecureStringStore] under their `*_ENCRYPTED` keys.
 */
class SettingsStore(context: Context) {
    private val appContext: Context = context.applicationContext ?: context
    private val dataStore = appContext.settingsDataStore
    private val data: Flow<Preferences> = dataStore.data
    private val secure by lazy { SecureStringStore(appContext) }

    val cyberexLink: Flow<String> = read { CyberexLinkCollector(it) }
    val cyberexLinkMode: Flow<Boolean> = SettingsStoreLinkModeFlow(data).onIo()
    val peer: Flow<String> = SettingsStorePeerFlow(data).onIo()
    val vkHashes: Flow<String> = SettingsStoreVkHashesFlow(data).onIo()
    val secondaryVkHash: Flow<String> = SecondaryVkHashFlow(data).onIo()
    val vkHashCheckResults: Flow<String> = SettingsStoreVkHashCheckResultsFlow(data).onIo()
    val connectionPasswordState: Flow<StoredSecret> = SettingsStoreSecretStateFlow(data, this).onIo()
    val connectionPassword: Flow<String> = SettingsStoreSecretValueFlow(connectionPasswordState)
    val tunnelAuthSnapshot: Flow<TunnelAuthSnapshot> = SettingsStoreTunnelAuthFlow(data, this).onIo()
    val manualPortsEnabled: Flow<Boolean> = ManualPortsEnabledFlow(data).onIo()
    val serverPeerPort: Flow<Int> = read { ServerPeerPortCollector(it) }
    val listenPort: Flow<Int> = ListenPortFlow(data).onIo()
    val deploySettingsSnapshot: Flow<DeploySettingsSnapshot> = SettingsStoreDeployFlow(data, this).onIo()
    val vkAccessToken: Flow<String> = data.vkAccessToken(this).onIo()
    val workersPerHash: Flow<Int> = WorkersPerHashFlow(data).onIo()
    val extraWorkers: Flow<Boolean> = ExtraWorkersFlow(data).onIo()
    val protocol: Flow<String> = ProtocolFlow(data).onIo()
    val sni: Flow<String> = active(SNI, "")
    val noDns: Flow<Boolean> = active(NO_DNS, false)
    val vkAuthMode: Flow<String> = AuthModeFlow(data).onIo()
    val vkHashMode: Flow<String?> = data.map { it[getProfileKey(VK_HASH_MODE, it[ACTIVE_PROFILE] ?: 0)] }.onIo()
    val captchaMode: Flow<String> = CaptchaModeFlow(data).onIo()
    val captchaSolveMethod: Flow<String> = active(CAPTCHA_SOLVE_METHOD, "")
    val selectedFingerprint: Flow<String> = active(SELECTED_FINGERPRINT, "")
    val activeClientIds: Flow<String> = active(ACTIVE_CLIENT_IDS, "")
    val obfsMode: Flow<String> = ObfsModeFlow(data).onIo()
    val turnTransport: Flow<String> = TurnTransportFlow(data).onIo()
    val autoJsRiskAcknowledged: Flow<Boolean> = AutoJsRiskAcknowledgedFlow(data).onIo()
    val tcpTransportRiskAcknowledged: Flow<Boolean> = TcpTransportRiskAcknowledgedFlow(data).onIo()
    val excludedApps: Flow<String> = SettingsStoreExcludedAppsFlow(data).onIo()
    val isWhitelist: Flow<Boolean> = data.isWhitelist.onIo()
    val showSystemApps: Flow<Boolean> = global(SHOW_SYSTEM_APPS, false)
    val loggingEnabled: Flow<Boolean> = LoggingEnabledFlow(data).onIo()
    val themeMode: Flow<String> = ThemeModeFlow(data).onIo()
    val themePalette: Flow<String> = read { ThemePaletteCollector(it) }
    val isDynamicColor: Flow<Boolean> = DynamicColorFlow(data).onIo()
    val infoActionsExpanded: Flow<Boolean> = data.infoActionsExpanded.onIo()
    val infoProjectExpanded: Flow<Boolean> = InfoProjectExpandedFlow(data).onIo()
    val autoPauseOnWifi: Flow<Boolean> = global(AUTO_PAUSE_ON_WIFI, false)
    val tunnelWasRunning: Flow<Boolean> = global(TUNNEL_WAS_RUNNING, false)
    val batteryOptimizationPromptHandled: Flow<Boolean> = global(BATTERY_OPTIMIZATION_PROMPT_HANDLED, false)

    private fun <T> read(collector: (FlowCollector<T>) -> FlowCollector<Preferences>): Flow<T> =
        flow { data.collect(collector(this)) }.onIo()

    private fun <T> active(key: Preferences.Key<T>, default: T): Flow<T> =
        data.map { it[getProfileKey(key, it[ACTIVE_PROFILE] ?: 0)] ?: default }.onIo()

    private fun <T> global(key: Preferences.Key<T>, default: T): Flow<T> = data.map { it[key] ?: default }.onIo()

    private suspend fun edit(transform: suspend (MutablePreferences) -> Unit) {
        dataStore.edit(transform)
    }

    /** Decrypt failures read as null, so [resolveStoredSecret] falls back or reports Unreadable. */
    private fun orNull(decrypt: (String) -> String): (String) -> String? = { runCatching { decrypt(it) }.getOrNull() }

    /** A profile's secret: the encrypted value, else the legacy plain one; empty when neither is readable. */
    fun readSecret(prefs: Preferences, encryptedKey: Preferences.Key<String>, plainKey: Preferences.Key<String>, profile: Int): String =
        resolveStoredSecret(prefs[getProfileKey(encryptedKey, profile)], prefs[getProfileKey(plainKey, profile)], orNull(SecretDecryptor(secure))).value

    /**
     * The connection password as saveConnectionPassword keeps it (plain, under the local key); older
     * installs may still hold it encrypted under CONNECTION_PASSWORD or CONNECTION_PASSWORD_ENCRYPTED.
     */
    fun readConnectionPasswordState(prefs: Preferences, profile: Int): StoredSecret {
        prefs[getProfileKey(CONNECTION_PASSWORD_LOCAL, profile)]?.takeIf { it.isNotBlank() }
            ?.let { return StoredSecret(it, StoredSecretState.Readable) }
        val current = resolveStoredSecret(prefs[getProfileKey(CONNECTION_PASSWORD, profile)], null, orNull(ConnectionPasswordDecryptor(secure)))
        val legacy = resolveStoredSecret(prefs[getProfileKey(CONNECTION_PASSWORD_ENCRYPTED, profile)], null, orNull(PasswordDecryptor(secure)))
        return if (current.state == StoredSecretState.Readable || legacy.state == StoredSecretState.Missing) current else legacy
    }

    /** Encrypts a non-blank [value] into the profile's encrypted key (blank removes it) and drops the plain one. */
    private fun MutablePreferences.putSecret(encryptedKey: Preferences.Key<String>, plainKey: Preferences.Key<String>, profile: Int, value: String) {
        val key = getProfileKey(encryptedKey, profile)
        if (value.isBlank()) remove(key) else this[key] = secure.encrypt(value)
        remove(getProfileKey(plainKey, profile))
    }

    private val MutablePreferences.activeProfile: Int get() = this[ACTIVE_PROFILE] ?: 0

    suspend fun saveActiveProfile(profile: Int) = edit { it.saveActiveProfile(profile) }
    suspend fun save(peer: String, vkHashes: String, secondaryVkHash: String, workersPerHash: Int, protocol: String, listenPort: Int, sni: String, noDns: Boolean) =
        edit(SaveEdit(peer, vkHashes, secondaryVkHash, workersPerHash, protocol, listenPort, sni, noDns))
    suspend fun saveConnectionPassword(password: String) = edit { it.saveConnectionPassword(password) }
    suspend fun saveCyberexLink(link: String) = edit { it.saveCyberexLink(link) }
    suspend fun saveCyberexLinkMode(enabled: Boolean) = edit { it.saveCyberexLinkMode(enabled) }
    suspend fun importParticipantLink(link: String) = edit(ImportParticipantLinkEdit(link))
    suspend fun saveParticipantTunnelSettings(vkHashes: String, workersPerHash: Int) =
        edit { it.applyParticipantTunnelSettings(vkHashes, workersPerHash) }
    suspend fun saveServerPeerPort(peer: Int) = edit { it.applyServerPeerPort(peer) }
    suspend fun saveWorkersPerHash(workersPerHash: Int) = edit(saveWorkersPerHashEdit(workersPerHash))
    suspend fun saveExtraWorkers(enabled: Boolean) = edit { it.saveExtraWorkersEdit(enabled) }
    suspend fun saveVkAuthMode(mode: String) = edit { applyVkAuthMode(it, mode) }
    suspend fun saveVkHashMode(mode: String) = edit { applyVkHashMode(it, mode) }
    suspend fun saveAutoJsRiskAcknowledged(acknowledged: Boolean) = edit { it.saveAutoJsRiskAcknowledged(acknowledged) }
    suspend fun saveTcpTransportRiskAcknowledged(acknowledged: Boolean) = edit { it.applyTcpTransportRiskAcknowledged(acknowledged) }
    suspend fun saveTurnTransport(transport: String) = edit { applyTurnTransport(it, transport) }
    suspend fun saveObfsMode(mode: String) = edit { it.applyObfsMode(mode) }
    suspend fun saveVkHashCheckResults(resultsJson: String) = edit { applyVkHashCheckResults(it, resultsJson) }

    /** Marks [hash] invalid for the active profile, under the trimmed form the codec compares. */
    suspend fun invalidateVkHash(hash: String) = edit(InvalidateVkHashEdit(hash.trim()))

    /** Saves the VK token encrypted, with its user id, for the active profile. */
    suspend fun saveVkAccessToken(token: String, userId: String) = edit {
        val profile = it.activeProfile
        it.putSecret(VK_ACCESS_TOKEN_ENCRYPTED, VK_ACCESS_TOKEN, profile, token)
        it[getProfileKey(VK_ACCESS_TOKEN_USER_ID, profile)] = userId
    }
    suspend fun clearVkAccessToken() = edit { it.clearVkAccessToken() }

    suspend fun saveExcludedApps(packages: String) = edit { it.saveExcludedAppsEdit(packages) }
    suspend fun saveExceptionsMode(packages: String, isWhitelist: Boolean) = edit { it.saveExceptionsModeEdit(packages, isWhitelist) }
    suspend fun saveShowSystemApps(enabled: Boolean) = edit { it.applyShowSystemApps(enabled) }

    /** Turns legacy whitelist selections into exclusions against the apps installed now (once). */
    suspend fun migrateLegacyWhitelistMode() {
        val installed = appContext.packageManager.getInstalledApplications(0).map { it.packageName }.toSet()
        edit(MigrateLegacyWhitelistModeEdit(installed))
    }

    suspend fun saveDeploy(profile: Int, ip: String) = edit { it.saveDeploy(profile, ip) }

    /** Saves the server logins of [profile]; the passwords go encrypted. */
    suspend fun saveDeployCredentials(profile: Int, login: String, password: String, webLogin: String, webPassword: String, mainPassword: String) = edit {
        it[getProfileKey(DEPLOY_LOGIN, profile)] = login
        it[getProfileKey(DEPLOY_WEB_LOGIN, profile)] = webLogin
        it.putSecret(DEPLOY_PASSWORD_ENCRYPTED, DEPLOY_PASSWORD, profile, password)
        it.putSecret(DEPLOY_WEB_PASSWORD_ENCRYPTED, DEPLOY_WEB_PASSWORD, profile, webPassword)
        it.putSecret(DEPLOY_MAIN_PASSWORD_ENCRYPTED, DEPLOY_MAIN_PASSWORD, profile, mainPassword)
    }
    suspend fun savePorts(profile: Int, peer: Int, web: Int, sshPort: String) = edit { it.applyPorts(profile, peer, web, sshPort) }
    suspend fun saveManualPortsEnabled(enabled: Boolean) = edit { it.applyManualPortsEnabled(enabled) }
    suspend fun saveSshKeysMode(enabled: Boolean) = edit { it.applySshKeysMode(enabled) }
    suspend fun saveDockerInstall(enabled: Boolean) = edit { it.saveDockerInstallEdit(enabled) }

    /** Saves the active profile's SSH key, passphrase and certificate encrypted. */
    suspend fun saveSshKeys(privateKey: String, keyPassphrase: String, certificate: String) = edit {
        val profile = it.activeProfile
        it.putSecret(SSH_PRIVATE_KEY_ENCRYPTED, SSH_PRIVATE_KEY, profile, privateKey)
        it.putSecret(SSH_KEY_PASSPHRASE_ENCRYPTED, SSH_KEY_PASSPHRASE, profile, keyPassphrase)
        it.putSecret(SSH_CERTIFICATE_ENCRYPTED, SSH_CERTIFICATE, profile, certificate)
    }

    suspend fun saveLoggingEnabled(enabled: Boolean) = edit { it.saveLoggingEnabledEdit(enabled) }
    suspend fun saveThemeMode(mode: String) = edit { it.applyThemeMode(mode) }
    suspend fun saveDynamicColor(enabled: Boolean) = edit { it.saveDynamicColorEdit(enabled) }
    suspend fun saveInfoActionsExpanded(expanded: Boolean) = edit { it.saveInfoActionsExpandedEdit(expanded) }
    suspend fun saveInfoProjectExpanded(expanded: Boolean) = edit { it.saveInfoProjectExpandedEdit(expanded) }
    suspend fun saveAutoPauseOnWifi(enabled: Boolean) = edit { it.saveAutoPauseOnWifi(enabled) }
    suspend fun saveTunnelWasRunning(running: Boolean) = edit { it.applyTunnelWasRunning(running) }
    suspend fun markBatteryOptimizationPromptHandled() = edit(MarkBatteryOptimizationPromptHandledEdit())
    suspend fun saveUpdatePostpone(version: String, until: Long) = edit { applyUpdatePostpone(it, version, until) }
    suspend fun saveUpdateDialogAction(version: String, action: String, actedAt: Long) =
        edit { applyUpdateDialogAction(it, version, action, actedAt) }

    /** Reserves the next tunnel generation id above the stored one and returns it. */
    suspend fun reserveConnectionGeneration(nowSeconds: Long, proposed: Long): Long {
        val reserved = Ref.LongRef()
        edit(ReserveConnectionGenerationEdit(reserved, nowSeconds, proposed))
        return reserved.element
    }

    companion object ProfileKeys {
        @Volatile var cachedCyberexLinkMode: Boolean = false
        @Volatile var cachedExtraWorkers: Boolean = false
        @Volatile var cachedObfsMode: String = "video"
        @Volatile var cachedTurnTransport: String = "udp"
        @Volatile var cachedVkAccessToken: String? = null
        @Volatile var cachedVkHashMode: String? = null
        @Volatile var cachedWorkersPerHash: Int = 18

        val ACTIVE_PROFILE = intPreferencesKey("active_profile")
        val UPDATE_CHECK_INTERVAL_HOURS = intPreferencesKey("update_check_interval_hours")
        val WORKERS_PER_HASH = intPreferencesKey("workers_per_hash")
        val LISTEN_PORT = intPreferencesKey("listen_port")
        val SERVER_PEER_PORT = intPreferencesKey("server_peer_port")
        val SERVER_WEB_PORT = intPreferencesKey("server_web_port")

        val CONNECTION_GENERATION = longPreferencesKey("connection_generation")
        val UPDATE_LAST_CHECK_AT = longPreferencesKey("update_last_check_at")
        val UPDATE_POSTPONE_UNTIL = longPreferencesKey("update_postpone_until")
        val UPDATE_DIALOG_LAST_SHOWN_AT = longPreferencesKey("update_dialog_last_shown_at")
        val UPDATE_DIALOG_LAST_ACTION_AT = longPreferencesKey("update_dialog_last_action_at")

        val EXTRA_WORKERS = booleanPreferencesKey("extra_workers")
        val NO_DNS = booleanPreferencesKey("no_dns")
        val CYBEREX_LINK_MODE = booleanPreferencesKey("cyberex_link_mode")
        val IS_WHITELIST = booleanPreferencesKey("is_whitelist")
        val MANUAL_PORTS_ENABLED = booleanPreferencesKey("manual_ports_enabled")
        val SSH_KEYS_MODE = booleanPreferencesKey("ssh_keys_mode")
        val DOCKER_INSTALL = booleanPreferencesKey("docker_install")
        val LOGGING_ENABLED = booleanPreferencesKey("logging_enabled")
        val INFO_ACTIONS_EXPANDED = booleanPreferencesKey("info_actions_expanded")
        val INFO_PROJECT_EXPANDED = booleanPreferencesKey("info_project_expanded")
        val IS_DYNAMIC_COLOR = booleanPreferencesKey("is_dynamic_color")
        val SHOW_SYSTEM_APPS = booleanPreferencesKey("show_system_apps")
        val AUTO_JS_RISK_ACKNOWLEDGED = booleanPreferencesKey("auto_js_risk_acknowledged")
        val TCP_TRANSPORT_RISK_ACKNOWLEDGED = booleanPreferencesKey("tcp_transport_risk_acknowledged")
        val AUTO_PAUSE_ON_WIFI = booleanPreferencesKey("auto_pause_on_wifi")
        val TUNNEL_WAS_RUNNING = booleanPreferencesKey("tunnel_was_running")
        val BATTERY_OPTIMIZATION_PROMPT_HANDLED = booleanPreferencesKey("battery_optimization_prompt_handled")
        val SPLIT_TUNNEL_WHITELIST_MIGRATED = booleanPreferencesKey("split_tunnel_whitelist_migrated")

        val PEER = stringPreferencesKey("peer")
        val VK_HASHES = stringPreferencesKey("vk_hashes")
        val SECONDARY_VK_HASH = stringPreferencesKey("secondary_vk_hash")
        val PROTOCOL = stringPreferencesKey("protocol")
        val SNI = stringPreferencesKey("sni")
        val CYBEREX_LINK = stringPreferencesKey("cyberex_link")
        val OBFS_MODE = stringPreferencesKey("obfs_mode")
        val TURN_TRANSPORT = stringPreferencesKey("turn_transport")
        val VK_AUTH_MODE = stringPreferencesKey("vk_auth_mode")
        val VK_HASH_MODE = stringPreferencesKey("vk_hash_mode")
        val VK_HASH_CHECK_RESULTS = stringPreferencesKey("vk_hash_check_results")
        val ACTIVE_CLIENT_IDS = stringPreferencesKey("active_client_ids")
        val CAPTCHA_MODE = stringPreferencesKey("captcha_mode")
        val CAPTCHA_SOLVE_METHOD = stringPreferencesKey("captcha_solve_method")
        val CAPTCHA_WBV_SOLVE_METHOD = stringPreferencesKey("captcha_wbv_solve_method")
        val SELECTED_FINGERPRINT = stringPreferencesKey("selected_fingerprint")
        val EXCLUDED_APPS = stringPreferencesKey("excluded_apps")
        val DEPLOY_IP = stringPreferencesKey("deploy_ip")
        val DEPLOY_LOGIN = stringPreferencesKey("deploy_login")
        val DEPLOY_WEB_LOGIN = stringPreferencesKey("deploy_web_login")
        val DEPLOY_SSH_PORT = stringPreferencesKey("deploy_ssh_port")
        val VK_ACCESS_TOKEN_USER_ID = stringPreferencesKey("vk_access_token_user_id")
        val CONNECTION_PASSWORD_LOCAL = stringPreferencesKey("connection_password_local")
        val CONNECTION_PASSWORD = stringPreferencesKey("connection_password")
        val CONNECTION_PASSWORD_ENCRYPTED = stringPreferencesKey("connection_password_encrypted")
        val VK_ACCESS_TOKEN = stringPreferencesKey("vk_access_token")
        val VK_ACCESS_TOKEN_ENCRYPTED = stringPreferencesKey("vk_access_token_encrypted")
        val DEPLOY_PASSWORD = stringPreferencesKey("deploy_password")
        val DEPLOY_PASSWORD_ENCRYPTED = stringPreferencesKey("deploy_password_encrypted")
        val DEPLOY_WEB_PASSWORD = stringPreferencesKey("deploy_web_password")
        val DEPLOY_WEB_PASSWORD_ENCRYPTED = stringPreferencesKey("deploy_web_password_encrypted")
        val DEPLOY_MAIN_PASSWORD = stringPreferencesKey("deploy_main_password")
        val DEPLOY_MAIN_PASSWORD_ENCRYPTED = stringPreferencesKey("deploy_main_password_encrypted")
        val SSH_PRIVATE_KEY = stringPreferencesKey("ssh_private_key")
        val SSH_PRIVATE_KEY_ENCRYPTED = stringPreferencesKey("ssh_private_key_encrypted")
        val SSH_KEY_PASSPHRASE = stringPreferencesKey("ssh_key_passphrase")
        val SSH_KEY_PASSPHRASE_ENCRYPTED = stringPreferencesKey("ssh_key_passphrase_encrypted")
        val SSH_CERTIFICATE = stringPreferencesKey("ssh_certificate")
        val SSH_CERTIFICATE_ENCRYPTED = stringPreferencesKey("ssh_certificate_encrypted")
        val CLIENT_ID_CHECK_RESULTS = stringPreferencesKey("client_id_check_results")
        val THEME_MODE = stringPreferencesKey("theme_mode")
        val THEME_PALETTE = stringPreferencesKey("theme_palette")
        val UPDATE_LATEST_VERSION = stringPreferencesKey("update_latest_version")
        val UPDATE_LAST_ERROR = stringPreferencesKey("update_last_error")
        val UPDATE_POSTPONE_VERSION = stringPreferencesKey("update_postpone_version")
        val UPDATE_DIALOG_LAST_SHOWN_VERSION = stringPreferencesKey("update_dialog_last_shown_version")
        val UPDATE_DIALOG_LAST_ACTION_VERSION = stringPreferencesKey("update_dialog_last_action_version")
        val UPDATE_DIALOG_LAST_ACTION = stringPreferencesKey("update_dialog_last_action")

        /**
         * [key] of profile 0..3: profile 0 keeps the plain name, the others add a "_p<n>" suffix.
         * Keys compare by name only, so the typed factory's key stands for any value type.
         */
        @Suppress("UNCHECKED_CAST")
        fun <T> getProfileKey(key: Preferences.Key<T>, profile: Int): Preferences.Key<T> =
            if (profile == 0) key else stringPreferencesKey("${key.name}_p$profile") as Preferences.Key<T>

        fun <T> profileKey(key: Preferences.Key<T>, profile: Int): Preferences.Key<T> = getProfileKey(key, profile)
    }
}
