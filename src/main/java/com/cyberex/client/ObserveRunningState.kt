package com.cyberex.client

import android.content.Context

internal suspend fun TunnelManager.observeRunningState(appContext: Context) {
  // Suspends until running completes, so it needs its own coroutine.
  running.collect(RunningStateCollector(appContext))
}
