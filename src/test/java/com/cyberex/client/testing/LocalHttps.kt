package com.cyberex.client.testing

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * An https server on 127.0.0.1 for tests; [handle] answers each request. Its certificate (made once by
 * keytool, SAN ip 127.0.0.1) is trusted by this test JVM's HttpsURLConnection. While it runs, the app's
 * server addresses point at it through the system property `cyberex.local.port`. (The JDK's TLS needs the host's
 * Conscrypt provider off: robolectric.properties conscryptMode=OFF.)
 */
class LocalHttps(handle: (HttpExchange) -> Unit) : AutoCloseable {
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(tls)
        createContext("/") { exchange ->
            try { handle(exchange) } catch (e: Throwable) { e.printStackTrace(); runCatching { exchange.reply(500) } } finally { exchange.close() }
        }
        start()
    }
    val port = server.address.port
    /** https://127.0.0.1:port, for addresses the app takes as typed (admin endpoint, VLESS subscription). */
    val base = "https://127.0.0.1:$port"

    private val previous: String? = System.setProperty("cyberex.local.port", "$port")

    override fun close() {
        previous?.let { System.setProperty("cyberex.local.port", it) } ?: System.clearProperty("cyberex.local.port")
        server.stop(0)
    }

    companion object {
        val tls: SSLContext by lazy {
            val pass = "local-test".toCharArray()
            val file = File.createTempFile("local-https", ".p12").apply { delete(); deleteOnExit() }
            val keytool = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", file.path,
                "-storetype", "PKCS12", "-storepass", String(pass), "-alias", "local", "-keyalg", "EC", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1", "-validity", "2").redirectErrorStream(true).start()
            check(keytool.waitFor() == 0) { keytool.inputStream.reader().readText() }
            val store = KeyStore.getInstance("PKCS12", "SUN").apply { file.inputStream().use { load(it, pass) } }
            SSLContext.getInstance("TLS", "SunJSSE").apply {
                init(KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(store, pass) }.keyManagers,
                    TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(store) }.trustManagers, null)
                HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory)
            }
        }
    }
}

fun HttpExchange.text(): String = requestBody.readBytes().toString(Charsets.UTF_8)

fun HttpExchange.reply(code: Int, body: String = "", vararg headers: Pair<String, String>) = reply(code, body.toByteArray(), *headers)

fun HttpExchange.reply(code: Int, body: ByteArray, vararg headers: Pair<String, String>) {
    headers.forEach { (name, value) -> responseHeaders.add(name, value) }
    sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) responseBody.use { it.write(body) }
}
