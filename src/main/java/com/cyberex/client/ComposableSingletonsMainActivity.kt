/*
 * Keeps Compose content lambdas in one object, so each is built once and shared. The
 * site-exclusions page wraps routingSettingsContent in a CyberexScreen, and the admin page shows
 * AdminTab.
 */
package com.cyberex.client

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.cyberex.client.ui.AdminTab
import com.cyberex.client.ui.RoutingSettings
import com.cyberex.client.ui.components.CyberexScreen

object ComposableSingletonsMainActivity {
	/**
	 * routingSettingsContent is read only when this lambda runs, after the object is built, so declaring
	 * it further down is fine.
	 */
	val siteExclusionsPage: @Composable () -> Unit = {
		CyberexScreen(title = "Исключения сайтов", content = routingSettingsContent)
	}

	val adminPage: @Composable () -> Unit = { AdminTab() }

	/**
	 * Draws nothing, for a RowScope slot that should stay empty.
	 */
	val emptyRowContent: @Composable RowScope.() -> Unit = {
	
	}

	/**
	 * rememberScrollState keeps the scroll position across recompositions, and verticalScroll lets
	 * settings taller than the screen scroll.
	 */
	val routingSettingsContent: @Composable ColumnScope.() -> Unit = {
		Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) { RoutingSettings() }
	}
}
