package com.cyberex.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Static button content shared by the hash mode info dialog.
internal object ComposableSingletonsHashModeInfoDialogKt {
    /**
     * One shared instance reused on each recomposition. SemiBold is the only styling set here.
     */
    internal val `lambda$1749624272`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Понятно",
            fontWeight = FontWeight.SemiBold,
        )
    }
}
