package com.cyberex.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Each lambda captures nothing, so storing it in a val creates it once and every caller reuses the
 * same instance.
 */
object ComposableSingletons_VlessUiKt {
    /**
     * The RowScope receiver means these can only be passed where a Row-scoped content slot is
     * expected, such as button content.
     */
    internal val lambda693063158: @Composable RowScope.() -> Unit = {
        Text("Настроить доступ")
    }
    internal val lambda336994328: @Composable RowScope.() -> Unit = {
        Text("Понятно")
    }
    internal val lambda_1747055969: @Composable () -> Unit = {
        Text("Добавьте сервер")
    }
    internal val lambda1264000160: @Composable () -> Unit = {
        Text("Нажмите «Добавить» под кнопкой подключения и вставьте ссылку VLESS или подписку.")
    }
    internal val lambda1033359575: @Composable RowScope.() -> Unit = {
        Text("Добавить")
    }
    internal val lambda_860698270: @Composable RowScope.() -> Unit = {
        Text("Обновить подписку")
    }
    internal val lambda_1556278112: @Composable RowScope.() -> Unit = {
        Text("Убрать")
    }
    internal val lambda_1393646174: @Composable RowScope.() -> Unit = {
        Text("Добавить")
    }
    internal val lambda_1422146464: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }
    internal val lambda1795773627: @Composable () -> Unit = {
        Text("Добавить серверы")
    }
    internal val lambda768992138: @Composable () -> Unit = {
        Text("Ссылка")
    }
    internal val lambda2046081708: @Composable RowScope.() -> Unit = {
        Text("Понятно")
    }
    internal val lambda1188598579: @Composable () -> Unit = {
        Text("Убрать кнопку Без помех")
    }
    /**
     * spacedBy puts 16 dp between each pair of the four texts, with none before the first or after
     * the last.
     */
    internal val lambda1989134132: @Composable () -> Unit = {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The step numbers are part of the strings, so reordering these lines also means
            // renumbering them.
            Text("Android разрешает удалять кнопки только в самой шторке.")
            Text("1. Дважды потяните шторку вниз.")
            Text("2. Нажмите карандаш или «Изменить».")
            Text("3. Уберите Без помех из активных кнопок.")
        }
    }
    internal val lambda_1156170276: @Composable () -> Unit = {
        Text("Кнопка в шторке")
    }
    internal val lambda_1748604139: @Composable RowScope.() -> Unit = {
        Text("Понятно")
    }
}
