/*
 * Checks that the quick-settings tile and the home-screen widget both mirror
 * TunnelManager.running, and that each one's toggle starts the right service. While running, the
 * tile sends STOP to TunnelService. While stopped, the widget button sends START to
 * AutoVpnService. Both views are refreshed by TunnelManager.observeRunningState, so the test
 * launches it in a main-dispatcher coroutine first and cancels it at the end.
 */
package com.cyberex.client

import android.appwidget.AppWidgetManager
import android.service.quicksettings.Tile
import android.view.View
import android.widget.TextView
import com.cyberex.client.testing.Ui
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class TileWidgetTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun reset() {
        // Clears the shared running flags so one test cannot leave the next with a running tunnel.
        TunnelManager.running.value = false
        AutoVpnService.active.value = false
    }

    @Test
    fun tileAndWidgetFollowTheRunningStateAndToggleIt() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(VpnWidgetProvider::class.java, R.layout.vpn_widget)
        val tile = Robolectric.setupService(QuickToggleTileService::class.java)
        ShadowVpnService.setPrepareResult(null) // VPN consent already given
        val observer = CoroutineScope(Dispatchers.Main).launch { TunnelManager.observeRunningState(app) }
        // The tile's state is read after onStartListening, so it reflects the current running
        // flag.
        fun shown() = widgets.getViewFor(id).findViewById<TextView>(R.id.widget_status).text.toString() to
            tile.qsTile.also { tile.onStartListening() }.state
        // Ui.idle runs the main looper so the observer's update reaches the widget and tile before
        // each check.
        Ui.idle()
        assertEquals("Отключено" to Tile.STATE_INACTIVE, shown())

        TunnelManager.running.value = true
        Ui.idle()
        assertEquals("Подключено" to Tile.STATE_ACTIVE, shown())
        // Clearing earlier starts makes nextStartedService return the intent sent by this click.
        shadowOf(app).clearStartedServices()
        tile.onClick()
        val stop = shadowOf(app).nextStartedService
        assertEquals(TunnelService::class.java.name to "STOP", stop.component?.className to stop.action)

        TunnelManager.running.value = false
        Ui.idle()
        assertEquals("Отключено" to Tile.STATE_INACTIVE, shown())
        widgets.getViewFor(id).findViewById<View>(R.id.widget_toggle_btn).performClick()
        Ui.idle()
        val start = shadowOf(app).nextStartedService
        assertEquals(AutoVpnService::class.java.name to "START", start.component?.className to start.action)
        observer.cancel()
    }
}
