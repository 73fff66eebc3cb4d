package com.cyberex.client

import android.content.Context
import android.util.Base64
import com.cyberex.client.ui.utils.parseCyberexLink
import kotlinx.coroutines.flow.first
import org.json.JSONObject

/**
 * The mobile configuration a subscription link carries in its config parameter: URL-safe Base64 of
 * {"hashes":[…],"workers_per_hash":N}. It is applied to the active profile before connecting.
 */
object MobileConfiguration {
    data class Settings(val hashes: List<String>, val workersPerHash: Int)

    /** Throws when the text is not such a configuration or names no hash. */
    fun decode(config: String): Settings {
        val json = JSONObject(String(Base64.decode(config, Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8))
        val array = json.getJSONArray("hashes")
        val hashes = (0 until array.length()).map { array.getString(it).trim() }.filter { it.isNotEmpty() }
        val workers = json.getInt("workers_per_hash")
        require(hashes.isNotEmpty() && workers > 0) { "Нет конфигурации мобильной сети" }
        return Settings(hashes, workers)
    }

    /** Writes the saved link's configuration, if it has one, into the settings vkIntent reads. */
    suspend fun prepare(context: Context, settings: SettingsStore) {
        val config = parseCyberexLink(settings.cyberexLink.first())?.mobileConfig ?: return
        val decoded = decode(config)
        settings.saveParticipantTunnelSettings(decoded.hashes.joinToString(","), decoded.workersPerHash)
    }
}
