package com.cyberex.client.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.cyberex.client.AdminApi

// Detaches the lifecycle observer and locks the admin API when the effect leaves composition.
class AdminLockOnDispose(private val lifecycle: Lifecycle, private val observer: LifecycleEventObserver, private val api: AdminApi) : DisposableEffectResult {
override fun dispose() {
// The observer is removed first so no lifecycle callback runs after the API is locked.
lifecycle.removeObserver(observer); api.lock()
}
}
