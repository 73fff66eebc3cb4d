/*
 * Measures download speed through a local SOCKS5 proxy three times, logging each sample. Each
 * attempt authenticates with username and password, tunnels to a fixed host on port 443, wraps the
 * tunnel in TLS and reads a 10,000,000-byte response in full. A failed attempt is logged and the
 * next one still runs.
 */
package com.cyberex.client

import android.util.Log
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.StandardCharsets
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

object AwgProxyProbe {
    fun run(port: Int, user: String, password: String) {
        repeat(3) { iteration ->
            try {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress("127.0.0.1", port), 3_000)
                    socket.soTimeout = 10_000
                    val input = DataInputStream(socket.getInputStream())
                    val output = socket.getOutputStream()
                    // The greeting is version 5, one method, method 2 (username/password), and the
                    // reply must choose method 2.
                    output.write(byteArrayOf(5, 1, 2))
                    output.flush()
                    check(input.readUnsignedByte() == 5 && input.readUnsignedByte() == 2)
                    val userBytes = user.toByteArray(StandardCharsets.UTF_8)
                    val pass = password.toByteArray(StandardCharsets.UTF_8)
                    require(userBytes.size in 1..255 && pass.size in 1..255)
                    // The sub-negotiation is version 1 followed by the length-prefixed user and
                    // password; the 1..255 check keeps each length in one byte, and status 0 means
                    // success.
                    output.write(byteArrayOf(1, userBytes.size.toByte()) + userBytes + byteArrayOf(pass.size.toByte()) + pass)
                    output.flush()
                    check(input.readUnsignedByte() == 1 && input.readUnsignedByte() == 0)
                    val host = "speedtest.example".toByteArray(StandardCharsets.US_ASCII)
                    val startNano = System.nanoTime()
                    // CONNECT uses version 5, command 1, reserved 0 and address type 3 (domain
                    // name with a length byte), then port bytes 1,0xBB, which is 443 in
                    // big-endian.
                    output.write(byteArrayOf(5, 1, 0, 3, host.size.toByte()) + host + byteArrayOf(1, 0xBB.toByte()))
                    output.flush()
                    check(input.readUnsignedByte() == 5 && input.readUnsignedByte() == 0)
                    check(input.readUnsignedByte() == 0)
                    // IPv4 takes 4 bytes, IPv6 takes 16 and a domain reads its own length byte;
                    // readFully then skips the address plus its 2-byte port.
                    val addressLength = when (input.readUnsignedByte()) {
                        1 -> 4
                        3 -> input.readUnsignedByte()
                        4 -> 16
                        else -> error("SOCKS address")
                    }
                    input.readFully(ByteArray(addressLength + 2))
                    val connectedNano = System.nanoTime()
                    val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
                    // With autoClose true, closing the TLS socket also closes the proxy socket.
                    val tlsSocket = factory.createSocket(socket, "speedtest.example", 443, true) as SSLSocket
                    tlsSocket.use { tls ->
                        tls.sslParameters = tls.sslParameters.apply {
                            endpointIdentificationAlgorithm = "HTTPS"
                        }
                        tls.soTimeout = 10_000
                        tls.startHandshake()
                        val request = "GET /network-probe-10m.bin?probe=${System.nanoTime()} HTTP/1.1\r\n" +
                            "Host: speedtest.example\r\nConnection: close\r\n" +
                            "Accept-Encoding: identity\r\n\r\n"
                        tls.outputStream.write(request.toByteArray(StandardCharsets.US_ASCII))
                        tls.outputStream.flush()
                        val tlsInput = if (tls.inputStream is BufferedInputStream)
                            tls.inputStream else BufferedInputStream(tls.inputStream)
                        val headers = ByteArrayOutputStream()
                        var marker = 0
                        // Read headers up to the blank line (CR LF CR LF).
                        while (marker != 0x0D0A0D0A) {
                            val value = tlsInput.read()
                            check(value >= 0)
                            headers.write(value)
                            check(headers.size() < 16 * 1024)
                            // marker holds the last four bytes read, so it equals 0x0D0A0D0A
                            // exactly after CR LF CR LF; headers reaching 16 KiB fail.
                            marker = (marker shl 8) or value
                        }
                        val lines = headers.toString("US-ASCII").split("\r\n")
                        check(lines.first().startsWith("HTTP/1.1 200 "))
                        // Only this exact length passes, compared case-insensitively; chunked or
                        // other sizes fail the sample.
                        check(lines.any { it.equals("Content-Length: 10000000", true) })
                        val firstByteNano = System.nanoTime()
                        val buffer = ByteArray(64 * 1024)
                        var total = 0L
                        while (total < 10_000_000L) {
                            // The whole attempt, counted from the CONNECT request, is capped at 45
                            // s.
                            check(System.nanoTime() - startNano < 45_000_000_000L)
                            // Asks for no more than the bytes still owed, so reading stops exactly
                            // at 10,000,000.
                            val read = tlsInput.read(buffer, 0,
                                minOf(buffer.size.toLong(), 10_000_000L - total).toInt())
                            check(read > 0)
                            total += read
                        }
                        val doneNano = System.nanoTime()
                        // Speed is bytes × 8000 divided by nanoseconds since the headers ended,
                        // giving Mbit/s: 10,000,000 bytes over 2e9 ns gives 40.
                        Log.i(
                            "AWG_PROBE",
                            "sample=$iteration bytes=$total connect_ms=${(connectedNano - startNano) / 1_000_000} " +
                                "total_ms=${(doneNano - startNano) / 1_000_000} mbps=" +
                                "${total * 8_000.0 / (doneNano - firstByteNano)}"
                        )
                    }
                }
            } catch (e: Exception) {
                // Only the exception class name is logged.
                Log.i("AWG_PROBE", "sample=$iteration failed=${e::class.java.simpleName}")
            }
        }
    }
}
