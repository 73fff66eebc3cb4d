package com.cyberex.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Static button content shared by the hash mode info dialog.
internal object ComposableSingletonsHashModeInfoDialog {
    /**
     * One shared instance reused on each recomposition. SemiBold is the only styling set here.
     */
    internal val understoodLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Понятно",
            fontWeight = FontWeight.SemiBold,
        )
    }
}
