/*
 * Covers the AmneziaWG profile store and share link, the AWG and VLESS services, VLESS
 * subscription import and the site routing policy, all on the Robolectric application with
 * Conscrypt mode off. Services are run through Robolectric ServiceControllers. waitUntil pumps the
 * main looper and forwards every intent sent to DomainRoutingService to one controller, kept in
 * routing, so start and stop play out as they would on a device. Running, busy, status and ready
 * flows on the services' companions are polled until they reach the expected values.
 */
package com.cyberex.client

import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.Looper
import com.cyberex.client.testing.LocalHttps
import com.cyberex.client.testing.reply
import com.cyberex.client.ui.addSubscriptionServers
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.ConscryptMode
import standin.Socks5

/** AmneziaWG, VLESS and the site routing list. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ModesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One Interface and one Peer section. The "Jc = 4" line is the anchor where the script test
     * inserts a PostUp line.
     */
    private val conf = """
        [Interface]
        PrivateKey = yAnz5TF+lXXJte14tji3zlMNq+hd2rYUIgJBgB3fBmk=
        Address = 10.8.0.2/32
        DNS = 1.1.1.1
        Jc = 4

        [Peer]
        PublicKey = xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=
        AllowedIPs = 0.0.0.0/0
        Endpoint = awg.test:51820
    """.trimIndent()
    /**
     * The host is name.test and the fragment is the name, so VlessLibrary.title of the link gives
     * back the name, for example "three".
     */
    private fun vless(name: String) = "vless://8d5b8bd2-4d9f-4c27-9d62-0c8e0f3c6e11@$name.test:443?type=tcp&security=tls&sni=$name.test#$name"

    /**
     * Created on the first routing intent and reused, so later START and STOP intents reach the
     * same service instance.
     */
    private var routing: ServiceController<DomainRoutingService>? = null
    /** Runs the main looper and hands DomainRoutingService the intents the code sent it, until [condition]. */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        // The 30 s deadline is checked once per round, after the looper and the pending intents
        // have been handled.
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                // Intents for other services are taken off the queue and dropped.
                if (intent.component?.className != DomainRoutingService::class.java.name) continue
                (routing ?: Robolectric.buildService(DomainRoutingService::class.java).create().also { routing = it })
                    .withIntent(intent).startCommand(0, 1)
            }
            // The failure message carries the VLESS status to show where start or stop stopped.
            assertTrue("timed out: $what ${VlessVpnService.status.value}", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    @Test
    fun awgConfigIsSavedEncryptedAndScriptsAreRefused() {
        AwgProfile.save(app, conf)
        assertEquals(conf, AwgProfile.saved(app))
        // The "legacy_awg" preferences must not hold the private key as plain text, even though
        // saved() returns the config unchanged.
        assertFalse(app.getSharedPreferences("legacy_awg", 0).getString("config", "")!!.contains("PrivateKey"))
        val error = assertThrows(IllegalArgumentException::class.java) {
            // A PostUp line after Jc is enough for parse to refuse the config with the message
            // checked below.
            AwgProfile.parse(conf.replace("Jc = 4", "Jc = 4\nPostUp = iptables -A FORWARD -j ACCEPT"))
        }
        assertEquals("Скрипты в конфигурации не поддерживаются", error.message)
    }

    @Test
    fun shareLinkRoundTripsAndForeignHostIsRefused() {
        // The link decodes back to the same config, and save accepts the link in place of the
        // config. With the host changed from service.example, decoding is refused.
        val link = AwgAccessLink.encode(conf)
        assertEquals(conf, AwgAccessLink.decode(link))
        AwgProfile.save(app, link)
        assertEquals(conf, AwgProfile.saved(app))
        assertThrows(IllegalArgumentException::class.java) { AwgAccessLink.decode(link.replace("service.example", "other.example")) }
    }

    @Test
    fun awgWithSiteRulesRunsThroughSocksAndStops() {
        AwgProfile.save(app, conf)
        assertTrue(RoutingPolicy.enabled(app))
        // Any bind to DomainRoutingService gets a plain Binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DomainRoutingService::class.java), Binder())
        val awg = Robolectric.buildService(AwgControlService::class.java, Intent(app, AwgControlService::class.java).setAction("START"))
            .create().startCommand(0, 1)
        var config: JSONObject? = null
        var routingStarts = 0
        val end = System.currentTimeMillis() + 60_000
        // Pumps the looper until the AWG service reports running, with a 60 s deadline.
        while (!AwgControlService.running.value) {
            shadowOf(Looper.getMainLooper()).idle()
            // Only START intents for the routing service count. The first is skipped on purpose,
            // and the second provides the core config and starts the service.
            shadowOf(app).nextStartedService?.takeIf { it.action == "START" && it.component?.className == DomainRoutingService::class.java.name }?.let {
                // The first routing start never reports ready: its 20 s wait runs out and the second attempt connects.
                if (routingStarts++ == 0) return@let
                config = JSONObject(it.getStringExtra("config")!!)
                routing = Robolectric.buildService(DomainRoutingService::class.java, it).create().startCommand(0, 1)
            }
            assertTrue("timed out: ${AwgControlService.status.value} ${DomainRoutingService.failure.value}", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
        // The routing core's proxy outbound reaches the tunnel's SOCKS5 proxy with the generated credentials.
        val proxy = config!!.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("servers").getJSONObject(0)
        val user = proxy.getJSONArray("users").getJSONObject(0)
        // A listening local socket is the destination, so the connect through the proxy succeeds
        // only if it accepts the credentials.
        ServerSocket(0).use { target ->
            Socks5.connect("127.0.0.1", proxy.getInt("port"), user.getString("user"), user.getString("pass"), "127.0.0.1", target.localPort).close()
        }
        // STOP goes to the same AWG controller with start id 2.
        awg.withIntent(Intent(app, AwgControlService::class.java).setAction("STOP")).startCommand(0, 2)
        waitUntil("stopped") { !AwgControlService.running.value && !AwgControlService.busy.value }
        assertEquals("Отключено", AwgControlService.status.value)
        assertFalse(DomainRoutingService.ready.value)
        // Once stopped, nothing listens on the proxy port, so opening a socket to it throws.
        assertThrows(Exception::class.java) { Socket("127.0.0.1", proxy.getInt("port")).close() }
    }

    @Test
    fun vlessLinkAndSubscriptionImportSelectAndDelete() {
        val servers = listOf(vless("one"), vless("two"))
        // The local HTTPS server answers with the two links joined by a newline and
        // Base64-encoded. The import reports 2 servers and stores the subscription URL.
        LocalHttps { it.reply(200, Base64.getEncoder().encodeToString(servers.joinToString("\n").toByteArray())) }.use { http ->
            assertEquals(2, addSubscriptionServers(app, http.base + "/sub"))
            assertEquals(http.base + "/sub", VlessLibrary.subscription(app))
        }
        assertEquals(servers, VlessLibrary.profiles(app))
        // After the import the first server is the selected one.
        assertEquals(servers[0], VlessProfile.saved(app))
        // A single link adds one server, appended at the end.
        assertEquals(1, addSubscriptionServers(app, vless("three")))
        assertEquals("three", VlessLibrary.title(VlessLibrary.profiles(app).last()))
        // Removing the selected server moves the selection to the one that remains.
        VlessLibrary.save(app, VlessLibrary.profiles(app) - servers[0])
        assertEquals(servers[1], VlessProfile.saved(app))
        // A link whose user part is not a UUID is refused.
        assertThrows(IllegalArgumentException::class.java) { addSubscriptionServers(app, "vless://not-a-uuid@x.test:443") }
    }

    @Test
    fun vlessServiceStartsCoreWithSelectedServerAndStops() {
        VlessLibrary.importProfiles(app, vless("one"))
        VlessLibrary.importProfiles(app, vless("two"))
        // Two servers are imported and the second is selected, so the core log must name
        // two.test:443 as the VLESS proxy, next to the local SOCKS port 10818.
        VlessProfile.save(app, vless("two"))
        val service = Robolectric.buildService(VlessVpnService::class.java, Intent(app, VlessVpnService::class.java).setAction("START"))
            .create().startCommand(0, 1)
        waitUntil("running") { VlessVpnService.running.value }
        // anyBusy is true while a mode is running.
        assertTrue(ConnectionMode.anyBusy())
        val log = File(app.filesDir, "vless-errors.log")
        assertTrue(log.readText(), log.readText().contains("proxy vless two.test:443") && log.readText().contains("socks 127.0.0.1:10818"))
        service.withIntent(Intent(app, VlessVpnService::class.java).setAction("STOP")).startCommand(0, 2)
        waitUntil("stopped") { !VlessVpnService.stopping.value && VlessVpnService.status.value == "Отключено" }
        assertFalse(VlessVpnService.running.value)
        assertTrue(log.readText().contains("Xray stopped"))
    }

    @Test
    fun routingListLoadsFromAssetAndBadCustomDomainIsRefused() {
        // gosuslugi.ru comes from the bundled asset list. In the Xray config built for port 1080
        // it must sit in a rule whose outboundTag is "direct".
        assertTrue("gosuslugi.ru" in RoutingPolicy.directDomains(app))
        val rules = JSONObject(RoutingPolicy.xray(app, 1080, "u", "p")).getJSONObject("routing").getJSONArray("rules")
        assertTrue((0 until rules.length()).any { rules.getJSONObject(it).optString("outboundTag") == "direct" && "domain:gosuslugi.ru" in rules.getJSONObject(it).toString() })
        // A URL with scheme and path is refused, and the stored extra list does not take it.
        val error = assertThrows(IllegalArgumentException::class.java) { RoutingPolicy.saveExtra(app, "direct", "https://bank.example/login") }
        assertEquals("Введите домены без https:// и пути", error.message)
        assertNotEquals("https://bank.example/login", RoutingPolicy.extra(app, "direct"))
    }
}
