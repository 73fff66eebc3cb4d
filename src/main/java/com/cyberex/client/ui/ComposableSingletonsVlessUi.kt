/*
 * Holds fixed Russian UI text as composable lambdas, each rendering one Text or a small column of
 * Texts. Because they are vals on a single object, each lambda is created once and the same
 * instance is passed on every recomposition. Callers pass them into composable slots by reference
 * rather than writing the text inline.
 */
package com.cyberex.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

object ComposableSingletonsVlessUi {
    /**
     * The RowScope receiver matches the content parameter of Material3 buttons, so labels with
     * this type go inside buttons.
     */
    internal val setUpAccessLabel: @Composable RowScope.() -> Unit = {
        Text("Настроить доступ")
    }
    internal val noServerUnderstoodLabel: @Composable RowScope.() -> Unit = {
        Text("Понятно")
    }
    /**
     * A plain lambda with no receiver fits slots that are not row-scoped, such as dialog titles
     * and bodies.
     */
    internal val noServerTitle: @Composable () -> Unit = {
        Text("Добавьте сервер")
    }
    internal val noServerText: @Composable () -> Unit = {
        Text("Нажмите «Добавить» под кнопкой подключения и вставьте ссылку VLESS или подписку.")
    }
    internal val addServersLabel: @Composable RowScope.() -> Unit = {
        Text("Добавить")
    }
    internal val refreshSubscriptionLabel: @Composable RowScope.() -> Unit = {
        Text("Обновить подписку")
    }
    internal val removeLabel: @Composable RowScope.() -> Unit = {
        Text("Убрать")
    }
    /**
     * Shows the same text as addServersLabel but is a separate instance.
     */
    internal val addServersConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("Добавить")
    }
    internal val addServersCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }
    internal val addServersTitle: @Composable () -> Unit = {
        Text("Добавить серверы")
    }
    internal val addServersLinkLabel: @Composable () -> Unit = {
        Text("Ссылка")
    }
    internal val removeTileUnderstoodLabel: @Composable RowScope.() -> Unit = {
        Text("Понятно")
    }
    internal val removeTileTitle: @Composable () -> Unit = {
        Text("Убрать кнопку Без помех")
    }
    /**
     * Stacks the explanation above three numbered steps, with 16 dp between lines.
     */
    internal val removeTileSteps: @Composable () -> Unit = {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text("Android разрешает удалять кнопки только в самой шторке.")
            Text("1. Дважды потяните шторку вниз.")
            Text("2. Нажмите карандаш или «Изменить».")
            Text("3. Уберите Без помех из активных кнопок.")
        }
    }
    internal val tileStatusTitle: @Composable () -> Unit = {
        Text("Кнопка в шторке")
    }
    internal val tileStatusUnderstoodLabel: @Composable RowScope.() -> Unit = {
        Text("Понятно")
    }
}
