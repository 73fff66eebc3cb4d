package com.cyberex.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Static button and label content shared by the import access button and its dialog.
internal object ComposableSingletonsImportAccessButtonKt {
    /**
     * Kept as shared instances, so button content is not rebuilt on every recomposition.
     */
    internal val `lambda$-1647254367`: @Composable RowScope.() -> Unit = {
        Text(text = "Добавить")
    }

    internal val `lambda$-1577606493`: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    /**
     * No receiver, so this fits a plain label slot, unlike the RowScope entries meant for button
     * rows.
     */
    internal val `lambda$-663524824`: @Composable () -> Unit = {
        Text(text = "Добавить подписку")
    }

    internal val `lambda$-756844303`: @Composable RowScope.() -> Unit = {
        Text(text = "Вставить из буфера")
    }

    internal val `lambda$2036408249`: @Composable () -> Unit = {
        Text(text = "Ссылка подписки")
    }
}
