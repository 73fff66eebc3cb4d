/*
 * Each val holds a composable lambda that draws one fixed text. The object creates it once on
 * first use, so every caller gets the same lambda instance.
 */
package com.cyberex.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Static button and label content shared by the VK guest settings screen.
internal object ComposableSingletonsGuestVkSettingsScreen {
    internal val backToSettingsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Назад в настройки")
    }

    /**
     * Unlike the other three, this lambda has no RowScope receiver, so it can be called where no
     * RowScope is in scope.
     */
    internal val roomLinkLabel: @Composable () -> Unit = {
        Text(text = "Ссылка комнаты VK")
    }

    internal val pasteLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Вставить из буфера")
    }

    internal val saveLinkLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Сохранить ссылку")
    }
}
