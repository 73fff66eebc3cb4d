/*
 * Stores seven fixed Compose lambdas that draw Russian labels. Five take a RowScope receiver for
 * button content, and two take no receiver.
 */
package com.cyberex.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Labels used by the AmneziaWG screens
object ComposableSingletonsAwgUi {
    internal val importConfLabel: @Composable RowScope.() -> Unit = {
        Text("Импортировать .conf")
    }

    internal val addByLinkLabel: @Composable RowScope.() -> Unit = {
        Text("Добавить по ссылке")
    }

    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text("Сохранить")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    /**
     * This lambda has no RowScope receiver, so it fits a slot typed as a plain composable rather
     * than row content.
     */
    internal val addAwgTitle: @Composable () -> Unit = {
        Text("Добавить AmneziaWG")
    }

    internal val pasteLabel: @Composable RowScope.() -> Unit = {
        Text("Вставить из буфера")
    }

    /**
     * This lambda also has no receiver, so it cannot be passed where a RowScope receiver is
     * expected.
     */
    internal val linkOrConfigLabel: @Composable () -> Unit = {
        Text("Ссылка или конфигурация")
    }
}
