/*
 * Packs AWG configuration text into an https link whose fragment holds a version prefix plus
 * unpadded URL-safe Base64 of the UTF-8 bytes. It unpacks such links after strict checks on their
 * shape and size, and configuration accepts either a link or raw text.
 */
package com.cyberex.client

import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.Base64

object AwgAccessLink {
    private const val PREFIX = "v1:"
    private const val MAX_CONFIG_BYTES = 128 * 1024
    private const val MAX_LINK_CHARS = 174900

    fun encode(config: String): String {
        val bytes = config.trim().toByteArray(StandardCharsets.UTF_8)
        require(bytes.size <= MAX_CONFIG_BYTES)
        // Called so that an invalid config throws before any link is built.
        AwgProfile.parse(config)
        return "https://service.example#$PREFIX" +
            Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    fun decode(raw: String): String {
        require(raw.trim().length <= MAX_LINK_CHARS) { "Ссылка слишком длинная" }
        val uri = URI(raw.trim())
        require(uri.scheme == "https" && uri.host == "service.example" &&
            uri.port == -1 && uri.userInfo == null && uri.path == "" &&
            uri.rawQuery == null) { "Ссылка не от сервиса" }
        val fragment = uri.rawFragment
            ?: throw IllegalStateException("В ссылке нет конфигурации")
        require(fragment.startsWith(PREFIX)) { "Версия ссылки не поддерживается" }
        val encoded = fragment.removePrefix(PREFIX)
        // The regex rejects the '=' padding and any character outside the URL-safe alphabet before
        // decoding.
        require(encoded.isNotEmpty() && Regex("[A-Za-z0-9_-]+").matches(encoded)) { "Ссылка повреждена" }
        val bytes = Base64.getUrlDecoder().decode(encoded)
        require(bytes.size <= MAX_CONFIG_BYTES)
        val configuration = String(bytes, StandardCharsets.UTF_8)
        // Malformed UTF-8 would be replaced during decoding and re-encode to different bytes, so
        // such links are rejected.
        require(configuration.toByteArray(StandardCharsets.UTF_8).contentEquals(bytes)) {
            "Ссылка повреждена"
        }
        return configuration
    }

    fun configuration(raw: String): String = if (raw.trim().startsWith("https://")) {
        decode(raw)
    } else {
        raw.trim()
    }
}
