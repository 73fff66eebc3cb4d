// Host stand-in for the native VK routing helper (libvkrouting.so in nativeLibraryDir, started by
// VkRoutingBridge), which can't be had here. It speaks the bridge's protocol: one stdin JSON line
// {ClientIP, DNS[], Username, Password, TunSocket}, answered by {"ready":true,"port":N}, then serves
// SOCKS5 with that user and password on 127.0.0.1:N, relaying directly, until it is stopped.
// install() puts a launcher script for it where VkRoutingBridge looks.
package com.cyberex.client.host

import android.content.Context
import java.io.File
import org.json.JSONObject
import standin.Socks5

object StandInVkRouting {
    fun install(context: Context) {
        val info = context.applicationInfo
        val dir = File(info.nativeLibraryDir ?: File(context.dataDir, "lib").path.also { info.nativeLibraryDir = it })
        dir.mkdirs()
        val java = File(System.getProperty("java.home"), "bin/java").path
        File(dir, "libvkrouting.so").apply {
            writeText("#!/bin/sh\nexec '$java' -Xmx64m -XX:TieredStopAtLevel=1 -cp '${System.getProperty("java.class.path")}' ${StandInVkRouting::class.java.name}\n")
            setExecutable(true)
        }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val config = JSONObject(readLine() ?: return)
        val user = config.getString("Username")
        val password = config.getString("Password")
        require(config.has("ClientIP") && config.has("DNS") && config.has("TunSocket"))
        val server = Socks5("127.0.0.1", 0, user, password, Socks5.DIRECT)
        println(JSONObject().put("ready", true).put("port", server.port()))
        System.out.flush()
        Thread.currentThread().join()
    }
}
