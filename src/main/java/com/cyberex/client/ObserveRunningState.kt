package com.cyberex.client

import android.content.Context
import kotlinx.coroutines.flow.merge

internal suspend fun TunnelManager.observeRunningState(appContext: Context) {
  // Suspends until running completes, so it needs its own coroutine. AmneziaWG and the automatic
  // mode change the shown state too, so their flags refresh the widget and tile as well.
  merge(running, starting, stopping, AwgControlService.running, AwgControlService.busy, AutoVpnService.active)
    .collect(RunningStateCollector(appContext))
}
