package com.cyberex.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Static button and label content shared by the VK guest settings screen.
internal object ComposableSingletonsGuestVkSettingsScreenKt {
    /**
     * RowScope receiver fits a button's row content slot. The label entry below has no receiver
     * and suits a text field label.
     */
    internal val `lambda$157579422`: @Composable RowScope.() -> Unit = {
        Text(text = "Назад в настройки")
    }

    internal val `lambda$961770171`: @Composable () -> Unit = {
        Text(text = "Ссылка комнаты VK")
    }

    internal val `lambda$-1307792811`: @Composable RowScope.() -> Unit = {
        Text(text = "Вставить из буфера")
    }

    internal val `lambda$-129781999`: @Composable RowScope.() -> Unit = {
        Text(text = "Сохранить ссылку")
    }
}
