/*
 * Runs the tunnel client end to end under Robolectric from a saved cyberex link. The tests cover
 * starting TunnelService and reaching vpn and transport readiness, then the reactions to network
 * changes, client output lines, routing helper failures and service restoration. Unit checks of
 * the network choice and the line parser are included. Robolectric does not run services that the
 * code starts by intent, so waitUntil keeps the main looper going and feeds each TunVpnService
 * start into one shared controller until a condition holds. TunnelManager state is shared across
 * tests, so @After stops it and waits for the stop to finish.
 */
package com.cyberex.client

import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.util.Base64
import com.cyberex.client.TunnelEventParser.Event
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class TunnelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = SettingsStore(app)
    /**
     * Created on the first TunVpnService start intent and reused for later ones, so stop intents
     * reach the same service instance.
     */
    private var tun: ServiceController<TunVpnService>? = null
    /**
     * Each startCommand gets the next start id.
     */
    private var startId = 1

    @Before
    fun link() = runBlocking {
        // Routing stays off unless a test enables it, so most tests start without the routing
        // helper.
        RoutingPolicy.setEnabled(app, false)
        // This link's host and peer give the "server.test:46000" peer checked later, and its two
        // hashes give the hash count of 2 expected in the client log.
        store.saveCyberexLink("cyberex://connect?v=2&host=server.test&peer=46000&password=secret&hashes=hashAAAA+hashBBBB")
        store.saveCyberexLinkMode(true)
    }

    @After
    fun stop() {
        runBlocking { TunnelManager.stop() }
        // Also waits for pendingStop, so the next test does not begin while TunVpnService is still
        // tearing down.
        waitUntil("stopped") { !TunnelManager.running.value && !TunVpnService.pendingStop.value }
    }

    /** Runs the main looper and the services the code started (TunVpnService) until [condition]. */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                // Start intents for other services are dropped; only TunVpnService is driven here.
                if (intent.component?.className != TunVpnService::class.java.name) continue
                val controller = tun ?: Robolectric.buildService(TunVpnService::class.java).create().also { tun = it }
                controller.withIntent(intent).startCommand(0, startId++)
            }
            if (condition()) return
            // Fails once 20 seconds of real time pass; the 20 ms sleep lets background threads
            // progress between polls.
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    private fun startFromLink(): ServiceController<TunnelService> {
        // vkIntent builds the TunnelService start intent from the saved link; it is asserted
        // non-null because @Before saved one.
        val intent = runBlocking { ConnectionMode.vkIntent(app) }!!
        val service = Robolectric.buildService(TunnelService::class.java, intent).create().startCommand(0, 1)
        waitUntil("ready") { TunnelManager.vpnReady.value && TunnelManager.transportReady.value }
        return service
    }

    /**
     * Feeds one output line as if the current client process printed it; processIdentity must be
     * set, so call this only after startFromLink.
     */
    private fun line(text: String) = runBlocking { TunnelManager.handleProcessLine(TunnelManager.processIdentity!!, text) }

    private val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))

    /**
     * Registers a connected network of one transport, with internet and not-VPN capabilities, as
     * an underlying network ConnectionMode can see.
     */
    private fun addNetwork(id: Int, transport: Int) = ShadowNetwork.newInstance(id).also {
        cm.addNetwork(it, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, transport, 0, true, NetworkInfo.State.CONNECTED))
        cm.setNetworkCapabilities(it, ShadowNetworkCapabilities.newInstance().also { caps ->
            shadowOf(caps).addTransportType(transport)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        })
    }

    @Test
    fun autoModePicksAwgOnWifiAndVkOnMobile() {
        fun choice(vararg transports: Int): String {
            cm.clearAllNetworks()
            transports.forEachIndexed { i, transport -> addNetwork(i + 10, transport) }
            return ConnectionMode.networkChoice(app)
        }
        // Expected choices: wifi alone gives "awg", cellular alone "vk", both together "awg", and
        // no network the empty string; choose with neither network returns null.
        assertEquals("awg", choice(NetworkCapabilities.TRANSPORT_WIFI))
        assertEquals("vk", choice(NetworkCapabilities.TRANSPORT_CELLULAR))
        assertEquals("awg", choice(NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_WIFI))
        assertEquals("", choice())
        assertNull(AutoNetworkPolicy.choose(wifi = false, mobile = false))
    }

    @Test
    fun theAwgPageConnectsAwgOnMobileDataAndTheMainButtonFollowsTheNetwork() {
        cm.clearAllNetworks()
        addNetwork(30, NetworkCapabilities.TRANSPORT_CELLULAR)
        AwgProfile.save(app, "[Interface]\nPrivateKey = yAup8SN+mJEFao15oed8vzBId+xv2aVTQvLJtJ7mBbs=\nAddress = 10.8.0.2/32\n\n" +
            "[Peer]\nPublicKey = xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=\nAllowedIPs = 0.0.0.0/0\nEndpoint = awg.test:51820")
        fun started(): String {
            val end = System.currentTimeMillis() + 20_000
            while (true) {
                // Advances fake time by 3 seconds per pass so delayed starts can fire, then
                // returns the class of the first service started.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
                shadowOf(app).nextStartedService?.let { return it.component!!.className }
                assertTrue("nothing started", System.currentTimeMillis() < end)
                Thread.sleep(20)
            }
        }
        fun connect(mode: String): ServiceController<AutoVpnService> {
            ConnectionMode.start(app, mode)
            // ConnectionMode.start only sends an intent to AutoVpnService, which Robolectric does
            // not run, so the test builds the service from that intent itself.
            return Robolectric.buildService(AutoVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        }
        // The AmneziaWG page asks for "awg" whatever the network.
        val page = connect("awg")
        assertEquals(AwgControlService::class.java.name, started())
        // The first connection is stopped and its service destroyed before the second connect, so
        // the next started service comes from the new request.
        ConnectionMode.requestStop(app)
        page.destroy()
        // The main button asks for the network's own choice, and a new network still switches it.
        connect(ConnectionMode.networkChoice(app))
        assertEquals(TunnelService::class.java.name, started())
        val wifi = addNetwork(31, NetworkCapabilities.TRANSPORT_WIFI)
        // Delivering onAvailable to every registered callback simulates wifi appearing; the
        // running mode is then expected to switch to AwgControlService.
        cm.networkCallbacks.forEach { it.onAvailable(wifi) }
        assertEquals(AwgControlService::class.java.name, started())
    }

    @Test
    fun networkSwapRestartsTheClientAndLossPausesIt() {
        cm.clearAllNetworks()
        val cell = addNetwork(20, NetworkCapabilities.TRANSPORT_CELLULAR)
        startFromLink()
        // The first client's identity is kept so that a restarted client can be told apart by
        // reference (!==).
        val first = TunnelManager.processIdentity!!
        val wifi = addNetwork(21, NetworkCapabilities.TRANSPORT_WIFI)
        cm.networkCallbacks.forEach { it.onAvailable(wifi) }
        // Advances fake time by five seconds before waiting, so a delayed restart can fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitUntil("new client") { TunnelManager.processIdentity.let { it != null && it !== first } && TunnelManager.vpnReady.value }

        // Losing both networks leaves none, which is expected to send a PAUSE command to the
        // client, seen in the log, and to mark pausedForNoNetwork.
        cm.networkCallbacks.forEach { it.onLost(cell); it.onLost(wifi) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitUntil("paused") { TunnelManager.logs.any { it.message == "[DBG] Команда: PAUSE" } }
        assertTrue(TunnelManager.pausedForNoNetwork.isPaused())
    }

    @Test
    fun startFromSavedLinkReachesReadyAndStopTearsDown() {
        val service = startFromLink()
        waitUntil("client log") { TunnelManager.logs.any { it.message.contains("сервер server.test:46000, хешей 2, пароль задан") } }
        // Starting records tunnelWasRunning, which restoredServiceRestartsATunnelThatWasRunning
        // relies on.
        assertTrue(runBlocking { store.tunnelWasRunning.first() })
        val process = TunnelManager.process!!

        // Sends STOP with the automatic extra to the same service; full teardown and a cleared
        // tunnelWasRunning are expected.
        service.withIntent(Intent(app, TunnelService::class.java).setAction("STOP").putExtra("automatic", true)).startCommand(0, 2)
        waitUntil("torn down") { !TunnelManager.running.value && !TunnelManager.vpnReady.value && !TunVpnService.pendingStop.value }
        assertNull(TunnelManager.processIdentity)
        // The client process handle taken before stopping must exit within five seconds.
        assertTrue(process.waitFor(5, TimeUnit.SECONDS))
        assertFalse(runBlocking { store.tunnelWasRunning.first() })
    }

    @Test
    fun aLinkWithHashesOnlyInItsConfigSendsThemOnTheFirstStart() = runBlocking {
        // This link carries its hashes only inside the base64url config JSON, and vkIntent is
        // expected to pass them on as comma-joined vk_hashes.
        val config = Base64.encodeToString("""{"hashes":["cfgAAAA","cfgBBBB"],"workers_per_hash":9}""".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        store.saveCyberexLink("cyberex://connect?v=2&host=server.test&peer=46000&password=secret&config=$config")
        assertEquals("cfgAAAA,cfgBBBB", ConnectionMode.vkIntent(app)!!.getStringExtra("vk_hashes"))
    }

    /** The routing helper's script, then the stand-in it runs, by their command lines (past the 4 KiB that ProcessHandle reads). */
    private fun helpers() = ProcessHandle.current().descendants().filter { process ->
        val line = runCatching { java.io.File("/proc/${process.pid()}/cmdline").readText() }.getOrDefault("")
        listOf("libvkrouting.so", "StandInVkRouting").any(line::contains)
    }.count()

    @Test
    fun aRoutingHelperWhoseStartFailsIsGoneWhenTheTunnelStops() {
        RoutingPolicy.setEnabled(app, true)
        // The routing service can't be bound, so the bridge's start fails after its helper answered.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, DomainRoutingService::class.java))
        Robolectric.buildService(TunnelService::class.java, runBlocking { ConnectionMode.vkIntent(app) }!!).create().startCommand(0, 1)
        // Waiting for the helper to appear first makes the later zero count prove it was removed,
        // not that it never started.
        waitUntil("helper started") { helpers() > 0 }
        waitUntil("tunnel stopped, helper gone") { !TunnelManager.running.value && helpers() == 0L }
    }

    @Test
    fun aRoutingServiceNeverReadyTimesOutIntoAFailureAndReleasesTheHelper() {
        RoutingPolicy.setEnabled(app, true)
        Robolectric.buildService(TunnelService::class.java, runBlocking { ConnectionMode.vkIntent(app) }!!).create().startCommand(0, 1)
        // The helper answered and the routing service is bound; it is never started here, so it never reports ready.
        waitUntil("waiting for ready") { shadowOf(app).boundServiceConnections.isNotEmpty() }
        // Advances fake time by 15 seconds so the routing service's ready timeout can elapse.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        waitUntil("failure reported, helper released") {
            // The failure shows as a "tun_vpn_error" log entry, with VkRoutingBridge no longer
            // transitioning and no helper process left.
            TunnelManager.logs.any { it.key == "tun_vpn_error" } && !VkRoutingBridge.transitioning.value && helpers() == 0L
        }
        assertFalse(TunnelManager.running.value)
    }

    @Test
    fun captchaRateLimitPausesWithCountdownUnlessWorkersRemain() {
        startFromLink()
        val identity = TunnelManager.processIdentity!!
        // A [TURN]-prefixed rate-limit line is expected to keep the current client.
        line("[TURN] captcha session rate limit reached")
        assertTrue(TunnelManager.isCurrent(identity))

        // With zero workers reported, the [ERR] rate-limit line ends the client. processIdentity
        // clears while running stays true and readiness drops. A captcha issue is shown, and
        // restartJob waits out a countdown of 1 to 120 seconds.
        line("WORKERS:0")
        line("[ERR] captcha session rate limit reached")
        waitUntil("countdown") { TunnelManager.captchaRetrySeconds.value in 1..120 }
        assertNull(TunnelManager.processIdentity)
        assertTrue(TunnelManager.running.value)
        assertFalse(TunnelManager.vpnReady.value)
        assertTrue(TunnelManager.connectionIssue.value!!.contains("капчи"))
        assertTrue(TunnelManager.restartJob!!.isActive)
    }

    @Test
    fun unavailableCallIsMarkedInvalidAndLastOneStopsTheTunnel() {
        startFromLink()
        // The first unavailable call marks hashAAAA Invalid in the stored results while hashBBBB
        // remains, so the tunnel keeps running; once hashBBBB fails too, running turns false.
        line("CALL_UNAVAILABLE:hashAAAA")
        val results = VkHashValidationCodec.decode(runBlocking { store.vkHashCheckResults.first() })
        assertEquals(VkHashValidationStatus.Invalid, results["hashAAAA"])
        assertTrue(TunnelManager.running.value)

        line("CALL_UNAVAILABLE:hashBBBB")
        assertFalse(TunnelManager.running.value)
    }

    @Test
    fun restoredServiceRestartsATunnelThatWasRunning() {
        runBlocking { store.saveTunnelWasRunning(true) }
        // The service is built without an intent and given a null one, as on a restart by the
        // system; the saved tunnelWasRunning flag is expected to start the tunnel from the saved
        // link.
        val service = Robolectric.buildService(TunnelService::class.java).create().get()
        service.onStartCommand(null, 0, 1)
        waitUntil("restarted") { TunnelManager.vpnReady.value && TunnelManager.transportReady.value }
        assertEquals("server.test:46000", TunnelManager.currentParams!!.peer)
    }

    @Test
    fun parserReadsEachLineKind() {
        val cases = mapOf(
            "TUNCONF:10.66.66.2:1.1.1.1" to Event.TunnelConfig("TUNCONF:10.66.66.2:1.1.1.1"),
            "CREDS:abc" to Event.CredentialsReceived("abc"),
            "VKDC:dc1" to Event.VkDcSeen("dc1"),
            "ESTABLISHED" to Event.Established,
            "WORKERS:12" to Event.Workers(12),
            "CAPTCHA:wv:sess:https://id.vk.test/captcha?a=1" to Event.CaptchaRequest("wv", "https://id.vk.test/captcha?a=1", "sess"),
            "CALL_UNAVAILABLE:abc" to Event.CallUnavailable("abc"),
            "SERVER:RESTART" to Event.ServerRestart,
            "FATAL:wrong_password" to Event.Fatal("wrong_password"),
            "FATAL:captcha ERROR_LIMIT" to Event.CaptchaRateLimit("captcha ERROR_LIMIT"),
            "[TURN] allocation ok" to Event.Log(LogLevel.TURN, "allocation ok"),
            "plain text" to Event.Log(LogLevel.LOG, "plain text"),
        )
        // Each line must parse to exactly its listed event. CAPTCHA fields come back reordered as
        // kind, URL, session, and a FATAL line with captcha ERROR_LIMIT becomes CaptchaRateLimit,
        // not Fatal.
        cases.forEach { (line, event) -> assertEquals(line, event, TunnelEventParser.parse(line)) }
        // Empty text, a non-numeric WORKERS count, a CAPTCHA line without a URL, an empty
        // CALL_UNAVAILABLE and an unknown SERVER value must all parse to null.
        listOf("", "WORKERS:many", "CAPTCHA:wv:sess", "CALL_UNAVAILABLE:", "SERVER:other").forEach { assertNull(it, TunnelEventParser.parse(it)) }
    }
}
