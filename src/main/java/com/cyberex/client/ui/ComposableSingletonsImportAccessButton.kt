/*
 * Holds five composable lambdas, each drawing one fixed text. The object creates them once, so
 * every caller reuses the same instances.
 */
package com.cyberex.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Static button and label content shared by the import access button and its dialog.
internal object ComposableSingletonsImportAccessButton {
    internal val addLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Добавить")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    /**
     * This and subscriptionLinkLabel take no RowScope receiver. The other three need one, so they
     * can only be called where a RowScope is in scope.
     */
    internal val addSubscriptionTitle: @Composable () -> Unit = {
        Text(text = "Добавить подписку")
    }

    /**
     * Same text as the guest VK screen's pasteLabel, but it is a separate lambda instance.
     */
    internal val pasteLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Вставить из буфера")
    }

    internal val subscriptionLinkLabel: @Composable () -> Unit = {
        Text(text = "Ссылка подписки")
    }
}
