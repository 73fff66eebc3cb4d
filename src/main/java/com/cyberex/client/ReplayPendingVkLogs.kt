package com.cyberex.client

/** При старте туннеля: воспроизвести отложенные логи VkAuto. */
internal fun replayPendingVkAutoLogs() {
	// Delegates entirely to VkAutoCallsManager and adds no state of its own.
	VkAutoCallsManager.replayPendingLogs()
}
