/*
 * Refreshes every widget and asks the system to rebind the quick settings tile each time a
 * running-state flag emits.
 */
package com.cyberex.client

import android.content.ComponentName
import android.content.Context
import android.service.quicksettings.TileService

import kotlinx.coroutines.flow.FlowCollector

internal class RunningStateCollector(
  private val appContext: Context,
) : FlowCollector<Boolean> {
  /**
   * The emitted value is ignored, and any exception is swallowed so that one failed refresh does
   * not end the collection.
   */
  override suspend fun emit(value: Boolean) = try {
    VpnWidgetProvider.updateAllWidgets(appContext)
    TileService.requestListeningState(
      appContext,
      ComponentName(appContext, QuickToggleTileService::class.java),
    )
  } catch (_: Exception) {
  }
}
