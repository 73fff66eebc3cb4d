package com.cyberex.client

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings

import androidx.core.content.FileProvider

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

// Checks for app updates, downloads the APK through DownloadManager and hands it to the package installer.
object LegacyUpdater {
    /**
     * SupervisorJob keeps one failed check or download from cancelling the scope, so later calls
     * can still launch on it; all work starts on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Release JSON is capped at 16 * 1024 = 16384 bytes; the read loop in check stops with a
     * failed require once the running total would pass this.
     */
    private const val metadataLimit = 16 * 1024
    /**
     * A download whose byte count does not grow for 45000 ms is treated as stalled; at one poll
     * per 700 ms that is about 64 polls without progress.
     */
    private const val downloadIdleTimeout = 45_000L
    private const val downloadPollInterval = 700L
    /**
     * progress is -1 when no download runs and 0 to 99 while one does; ready holds an APK whose
     * hash has been verified, and release holds the release currently offered.
     */
    val release = MutableStateFlow<JSONObject?>(null); val checkStatus = MutableStateFlow(""); val message = MutableStateFlow(""); val progress = MutableStateFlow(-1); val ready = MutableStateFlow<File?>(null)
    val requiredUpdate = MutableStateFlow(false)
    @Volatile private var checking = false; @Volatile private var lastCheck = 0L; @Volatile private var manualRequested = false; @Volatile private var dismissedVersion = -1
    private var downloadJob: Job? = null
    /**
     * Each download takes a fresh generation value and cancel bumps it, so an older coroutine sees
     * token != generation and leaves shared state alone.
     */
    private var generation = 0L
    private var downloadId = -1L

    /**
     * Bumping generation first makes a running download ignore its own outcome even before its
     * cancellation lands; removing the DownloadManager entry runs on the scope, and any failure
     * there is swallowed by runCatching.
     */
    @Synchronized fun cancel(c: Context) {
        generation += 1
        downloadJob?.cancel(); downloadJob = null
        val id = downloadId; downloadId = -1L
        if (id >= 0) scope.launch { runCatching { c.getSystemService(DownloadManager::class.java).remove(id) } }
        progress.value = -1; message.value = "Загрузка отменена"
    }

    @Synchronized fun check(c: Context, force: Boolean = false, manual: Boolean = false) {
        UpdatePreferences.refresh(c)
        if (manual) manualRequested = true
        if (force) dismissedVersion = -1
        val now = System.currentTimeMillis()
        // A check already in flight blocks every new one; otherwise calls within 15 s of the last
        // are dropped unless forced. For example, with lastCheck 100000 a call at 110000 returns
        // early, but a manual flag set above stays pending for the next check.
        if (checking || !force && now - lastCheck < 15_000) return
        checking = true; lastCheck = now; checkStatus.value = "Проверяем обновления…"
        scope.launch {
            try {
                val connection = serverUrl("https://updates.example/releases/android.json").openConnection() as HttpURLConnection
                try {
                    connection.connectTimeout = 6_000; connection.readTimeout = 6_000
                    // With redirects off, a 3xx reply fails the HTTP_OK test below and its status
                    // code becomes the shown message.
                    connection.instanceFollowRedirects = false; connection.useCaches = false
                    connection.setRequestProperty("Cache-Control", "no-cache")
                    // error throws IllegalStateException, whose message the catch shows as
                    // checkStatus.
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) error("Сервер обновлений: HTTP ${connection.responseCode}")
                    val json = connection.inputStream.use { input ->
                        val out = ByteArrayOutputStream(); val buffer = ByteArray(2_048)
                        while (true) {
                            val read = input.read(buffer); if (read == -1) break
                            // require throws IllegalArgumentException, which lands in the generic
                            // branch of the catch as invalid update data.
                            require(out.size() + read <= metadataLimit); out.write(buffer, 0, read)
                        }; out.toString(Charsets.UTF_8.name())
                    }
                    // A null result is treated as no update: the offered release, the required
                    // flag and any pending manual request are all cleared.
                    val item = UpdateMetadata.parse(json, 269)
                    if (item == null) {
                        checkStatus.value = "Новых обновлений нет"; requiredUpdate.value = false; release.value = null; manualRequested = false
                        return@launch
                    }
                    // The APK link must be https on updates.example with a path ending in .apk,
                    // and the checksum must be 64 hex digits; any failure rejects the whole
                    // release.
                    val apkUrl = Uri.parse(item.optString("apkUrl")); require(apkUrl.scheme == "https" && apkUrl.host == "updates.example" && apkUrl.path?.endsWith(".apk") == true)
                    val sha = item.optString("sha256"); require(sha.matches(Regex("[a-fA-F0-9]{64}")))
                    checkStatus.value = "Доступна версия ${item.optString("versionName")}"
                    val required = UpdatePromptPolicy.required(269, item.optInt("minSupportedVersionCode", 0)); requiredUpdate.value = required
                    // Reading and resetting in one step means only the check that follows a manual
                    // request counts as user-triggered.
                    val triggeredByUser = manualRequested; manualRequested = false
                    if (item.optInt("versionCode") > 269 && UpdatePromptPolicy.shouldPrompt(item.getInt("versionCode"), dismissedVersion, UpdatePreferences.automatic.value, triggeredByUser, required)) {
                        // A verified file for another version is dropped so install cannot open a
                        // stale APK; a file named for this versionCode is kept.
                        if (ready.value?.name != "legacy-update-${item.getInt("versionCode")}.apk") { ready.value = null; message.value = "" }
                        release.value = item
                    }
                } finally { connection.disconnect() }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is not reported as a server error.
                throw e
            } catch (e: Exception) {
                manualRequested = false; checkStatus.value = when (e) {
                    is IOException -> "Нет связи с сервером обновлений. Повторите позже."
                    is IllegalStateException -> e.message ?: "Сервер обновлений недоступен"
                    else -> "Некорректные данные обновления. Повторите позже."
                }
            } finally { checking = false }
        }
    }

    /**
     * Required updates cannot be dismissed; otherwise the versionCode is stored and passed to
     * shouldPrompt until a forced check resets it to -1.
     */
    fun dismiss(c: Context) { if (requiredUpdate.value) return; dismissedVersion = release.value?.optInt("versionCode") ?: -1; cancel(c); release.value = null }
    /**
     * Turning automatic mode off hides the offer only when it is optional and no download is
     * running.
     */
    fun setAutomatic(c: Context, value: Boolean) { UpdatePreferences.setAutomatic(c, value); if (!value && !requiredUpdate.value && progress.value < 0) release.value = null }

    /**
     * progress >= 0 means a download is already running, so a second call is ignored.
     */
    @Synchronized fun download(c: Context, item: JSONObject) {
        if (progress.value >= 0) return
        progress.value = 0; message.value = "Загрузка обновления…"; val token = ++generation
        // The finally clears downloadId only for the current generation, and downloadJob only if
        // it still points at this job, so a newer download keeps its handles.
        downloadJob = scope.launch {
            try {
                val dm = c.getSystemService(DownloadManager::class.java); val updatesDir = File(c.getExternalFilesDir(null), "updates"); updatesDir.mkdirs()
                val file = File(updatesDir, "legacy-update-${item.getInt("versionCode")}.apk"); val distributed = File(updatesDir, "legacy-update-${item.getInt("versionCode")}.distributed")
                val expected = item.getString("sha256").lowercase(Locale.ROOT)
                // The fetch is skipped only when the existing file hashes to the expected value
                // and its .distributed marker exists; otherwise both are deleted and downloaded
                // again.
                if (file.sha256Hex()?.equals(expected) != true || !distributed.exists()) {
                    file.delete(); distributed.delete()
                    val requested = DownloadManager.Request(Uri.parse(serverUrl(item.getString("apkUrl")).toString())).setTitle("Обновление v${item.getString("versionName")}").setMimeType("application/vnd.android.package-archive").setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED).setDestinationUri(Uri.fromFile(file))
                    // Single-element arrays let the cursor lambda update counters; lastProgress
                    // starts at enqueue time, so the idle timeout also covers a download that
                    // never starts.
                    downloadId = dm.enqueue(requested); val id = downloadId; val finished = BooleanArray(1); val transferredBytes = longArrayOf(0L); val lastProgress = longArrayOf(SystemClock.elapsedRealtime())
                    while (!finished[0]) {
                        delay(downloadPollInterval)
                        dm.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
                            if (!cursor.moveToFirst()) error("Check failed.")
                            when (cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
                                DownloadManager.STATUS_SUCCESSFUL -> { finished[0] = true }
                                DownloadManager.STATUS_FAILED -> error("Загрузка прервана. Повторите позже")
                                else -> {
                                    val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                                    val current = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                                    // Only growth in bytes resets the idle clock; an equal or
                                    // smaller count leaves it unchanged.
                                    if (current > transferredBytes[0]) { transferredBytes[0] = current; lastProgress[0] = SystemClock.elapsedRealtime() }
                                    if (SystemClock.elapsedRealtime() - lastProgress[0] >= downloadIdleTimeout) error("Загрузка не продвигается. Проверьте интернет и повторите")
                                    // A cancelled job stops here between polls instead of
                                    // publishing progress.
                                    currentCoroutineContext().ensureActive()
                                    // Progress stays below 100 until the download has completed.
                                    if (total > 0 && token == generation) progress.value = (current * 100 / total).toInt().coerceIn(0, 99)
                                }
                            }
                        }
                    }
                }
                // The hash is checked again after the transfer; on mismatch both files are
                // deleted, so the next attempt starts from scratch.
                if (token != generation) return@launch; if (file.sha256Hex()?.equals(expected) != true) { file.delete(); distributed.delete(); error("Контрольная сумма APK не совпала. Загрузка отклонена") }
                // The marker records a fully verified APK; state is published together on the main
                // dispatcher, so observers see ready set as progress returns to -1.
                distributed.createNewFile(); withContext(Dispatchers.Main) { ready.value = file; progress.value = -1; message.value = "" }
            } catch (e: Exception) {
                // Only failures of the current generation delete partial files and show a message.
                if (e is CancellationException) throw e
                if (token == generation) {
                    val file = File(c.getExternalFilesDir(null), "updates/legacy-update-${item.getInt("versionCode")}.apk")
                    file.delete(); File(c.getExternalFilesDir(null), "updates/legacy-update-${item.getInt("versionCode")}.distributed").delete()
                    withContext(Dispatchers.Main) { progress.value = -1; message.value = e.message ?: "Загрузка не выполнена. Повторите позже" }
                }
            } finally { if (token == generation) downloadId = -1L; if (downloadJob === coroutineContext[Job]) downloadJob = null }
        }
    }

    fun install(c: Context) {
        // Without install permission the unknown-sources settings screen opens, and the user must
        // call install again afterwards.
        val file = ready.value ?: return; if (!c.packageManager.canRequestPackageInstalls()) {
            c.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${c.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            message.value = "Разрешите установку обновлений, затем нажмите «Установить»"
            return
        }
        // The authority must match a FileProvider declared for the app whose paths cover this
        // file, or getUriForFile throws; the read grant lets the installer open the content URI.
        val uri = FileProvider.getUriForFile(c, "${c.packageName}.updates", file)
        c.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * Lower-case hex SHA-256 of the file, or null when it is missing or unreadable.
 */
private fun File.sha256Hex(): String? = runCatching {
    val digest = java.security.MessageDigest.getInstance("SHA-256")
    // Reading in 8192-byte chunks hashes large APKs without loading them fully into memory.
    inputStream().use { input -> val buffer = ByteArray(8_192); while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) } }
    // "%02x" pads each byte to two lower-case digits, giving 64 characters that compare directly
    // with the lower-cased expected hash.
    digest.digest().joinToString("") { "%02x".format(it) }
}.getOrNull()
