package com.cyberex.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each constant holds a composable that captures no state, so one instance is built once and
 * shared across every recomposition instead of a new lambda per call.
 */
internal object ComposableSingletonsAdminTab {
    /**
     * Lambdas with a RowScope receiver suit slots that lay their content out in a row, such as
     * Material 3 button content; those without a receiver suit plain slots like text field labels.
     */
    internal val `lambda-1`: @Composable() RowScope.() -> Unit = { Text("Разблокировать") }

    internal val `lambda-2`: @Composable() () -> Unit = { Text("HTTPS-адрес API сервера") }

    internal val `lambda-3`: @Composable() () -> Unit = { Text("https://vpn.example.org/legacy-admin") }

    internal val `lambda-4`: @Composable() RowScope.() -> Unit = { Text("Использовать текущий сервер") }

    internal val `lambda-5`: @Composable() () -> Unit = { Text("Логин администратора") }

    internal val `lambda-6`: @Composable() () -> Unit = { Text("Пароль администратора") }

    internal val `lambda-7`: @Composable() RowScope.() -> Unit = { Text("Войти") }

    internal val `lambda-8`: @Composable() RowScope.() -> Unit = { Text("Обновить") }

    internal val `lambda-9`: @Composable() RowScope.() -> Unit = { Text("Выйти") }

    internal val `lambda-10`: @Composable() () -> Unit = { Text("Имя пользователя") }

    internal val `lambda-11`: @Composable() () -> Unit = { Text("Дней от сегодня · 0 — без срока") }

    internal val `lambda-12`: @Composable() RowScope.() -> Unit = { Text("Отмена изменения") }

    internal val `lambda-13`: @Composable() RowScope.() -> Unit = { Text("Отправить ссылку доступа") }

    internal val `lambda-14`: @Composable() RowScope.() -> Unit = { Text("Изменить") }

    internal val `lambda-15`: @Composable() RowScope.() -> Unit = { Text("Вкл./выкл.") }

    internal val `lambda-16`: @Composable() RowScope.() -> Unit = { Text("Отвязать") }

    internal val `lambda-17`: @Composable() RowScope.() -> Unit = { Text("Завершить все административные сессии") }

    internal val `lambda-18`: @Composable() RowScope.() -> Unit = { Text("Подтвердить") }

    internal val `lambda-19`: @Composable() RowScope.() -> Unit = { Text("Отмена") }

    internal val `lambda-20`: @Composable() () -> Unit = { Text("Подтвердите действие") }
}
