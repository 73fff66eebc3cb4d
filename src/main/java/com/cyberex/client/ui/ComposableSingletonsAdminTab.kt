/*
 * Holds fixed Russian-language labels for an administrator screen as composable lambdas, so each
 * label is created once and the same instance is reused wherever it is passed. Entries with a
 * RowScope receiver fit row-based slots such as button content, while the plain ones fit slots
 * like text-field labels, placeholders and dialog titles. The object holds no mutable state and
 * needs no call order.
 */
package com.cyberex.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAdminTab {
    internal val unlockLabel: @Composable() RowScope.() -> Unit = { Text("Разблокировать") }

    internal val endpointLabel: @Composable() () -> Unit = { Text("HTTPS-адрес API сервера") }

    /**
     * Only renders a sample HTTPS address as hint text; it fills no value into any field.
     */
    internal val endpointPlaceholder: @Composable() () -> Unit = { Text("https://vpn.example.org/legacy-admin") }

    internal val useCurrentServerLabel: @Composable() RowScope.() -> Unit = { Text("Использовать текущий сервер") }

    internal val adminLoginLabel: @Composable() () -> Unit = { Text("Логин администратора") }

    internal val adminPasswordLabel: @Composable() () -> Unit = { Text("Пароль администратора") }

    internal val loginLabel: @Composable() RowScope.() -> Unit = { Text("Войти") }

    internal val refreshLabel: @Composable() RowScope.() -> Unit = { Text("Обновить") }

    internal val logoutLabel: @Composable() RowScope.() -> Unit = { Text("Выйти") }

    internal val userNameLabel: @Composable() () -> Unit = { Text("Имя пользователя") }

    /**
     * The label tells the user that 0 means no time limit, but this lambda enforces nothing
     * itself.
     */
    internal val daysLabel: @Composable() () -> Unit = { Text("Дней от сегодня · 0 — без срока") }

    internal val cancelEditLabel: @Composable() RowScope.() -> Unit = { Text("Отмена изменения") }

    internal val shareAccessLinkLabel: @Composable() RowScope.() -> Unit = { Text("Отправить ссылку доступа") }

    internal val editLabel: @Composable() RowScope.() -> Unit = { Text("Изменить") }

    internal val toggleLabel: @Composable() RowScope.() -> Unit = { Text("Вкл./выкл.") }

    internal val unbindLabel: @Composable() RowScope.() -> Unit = { Text("Отвязать") }

    internal val logoutAllLabel: @Composable() RowScope.() -> Unit = { Text("Завершить все административные сессии") }

    internal val confirmLabel: @Composable() RowScope.() -> Unit = { Text("Подтвердить") }

    internal val cancelLabel: @Composable() RowScope.() -> Unit = { Text("Отмена") }

    /**
     * Takes no receiver, so it cannot be used in the RowScope slots the button labels above fill.
     */
    internal val confirmTitle: @Composable() () -> Unit = { Text("Подтвердите действие") }
}
