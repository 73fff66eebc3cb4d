// Host stand-in for the native VK tunnel client (libvkturn.so in nativeLibraryDir), which, like the VK
// servers behind it, can't be had here. It relays no traffic; it only speaks the client's line
// protocol: the first stdin line is the JSON config TunnelManager writes, answered by a credentials
// line per hash, TUNCONF, ESTABLISHED and the worker count; each later stdin command is acknowledged
// until stdin closes. install() puts a launcher script for it where TunnelManager looks.
package com.cyberex.client.host

import android.content.Context
import java.io.File
import org.json.JSONObject

object StandInTunnelClient {
    fun install(context: Context) {
        val info = context.applicationInfo
        val dir = File(info.nativeLibraryDir ?: File(context.dataDir, "lib").path.also { info.nativeLibraryDir = it })
        dir.mkdirs()
        val java = File(System.getProperty("java.home"), "bin/java").path
        File(dir, "libvkturn.so").apply {
            writeText("#!/bin/sh\nexec '$java' -Xmx64m -XX:TieredStopAtLevel=1 -cp '${System.getProperty("java.class.path")}' ${StandInTunnelClient::class.java.name}\n")
            setExecutable(true)
        }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val input = System.`in`.bufferedReader()
        val config = JSONObject(input.readLine() ?: return)
        val hashes = config.getJSONArray("vk_hashes").let { a -> List(a.length()) { a.getString(it) } }
        val password = if (config.getString("password").isEmpty()) "не задан" else "задан"
        say("[LOG] Клиент-заглушка: сервер ${config.getString("peer")}, хешей ${hashes.size}, пароль $password")
        hashes.forEach { say("CREDS:$it") }
        say("TUNCONF:10.66.66.2:1.1.1.1")
        say("ESTABLISHED")
        say("WORKERS:${hashes.size * config.getInt("workers_per_hash")}")
        while (true) say("[DBG] Команда: ${(input.readLine() ?: return).substringBefore(':')}")
    }

    private fun say(line: String) {
        println(line)
        System.out.flush()
    }
}
