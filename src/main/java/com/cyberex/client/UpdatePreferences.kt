package com.cyberex.client

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow

/** Automatic update preference; true by default. */
object UpdatePreferences {
	/**
	 * Stays true until refresh reads storage.
	 */
	val automatic = MutableStateFlow(true)

	fun refresh(c: Context) {
		automatic.value = c.getSharedPreferences("legacy_updates", Context.MODE_PRIVATE)
			.getBoolean("automatic", true)
	}

	fun setAutomatic(c: Context, value: Boolean) {
		c.getSharedPreferences("legacy_updates", Context.MODE_PRIVATE)
			.edit().putBoolean("automatic", value).apply()
		// apply() persists in the background; the flow updates at once.
		automatic.value = value
	}
}
