package com.cyberex.client

import org.json.JSONObject

/** Result of checking one VK call hash; only [Invalid] hashes are left out of a connection. */
enum class VkHashValidationStatus { Unknown, Valid, Invalid }

/** Stores check results per hash as a JSON object, e.g. {"abc":"Invalid"}; "{}" means none. */
object VkHashValidationCodec {
    /** An unknown status name reads as [VkHashValidationStatus.Unknown]. */
    fun decode(json: String): Map<String, VkHashValidationStatus> {
        val o = JSONObject(json)
        return o.keys().asSequence().associateWith { key ->
            VkHashValidationStatus.entries.firstOrNull { it.name == o.optString(key) } ?: VkHashValidationStatus.Unknown
        }
    }

    fun encode(results: Map<String, VkHashValidationStatus>): String =
        JSONObject().apply { results.forEach { (hash, status) -> put(hash, status.name) } }.toString()

    /** Trimmed, non-blank, distinct hashes in their order, without those marked invalid. */
    fun active(hashes: List<String>, results: Map<String, VkHashValidationStatus>): List<String> =
        hashes.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
            .filter { results[it] != VkHashValidationStatus.Invalid }
}
