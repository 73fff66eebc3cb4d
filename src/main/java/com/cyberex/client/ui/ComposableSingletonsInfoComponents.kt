/*
 * Holds two composable lambdas, each drawing one drawable resource as an Icon inside a RowScope.
 * Each contentDescription gives accessibility services a text name for the image. Only the height
 * is fixed, so each icon's width follows its drawable's aspect ratio.
 */
package com.cyberex.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.cyberex.client.R

// Static payment button icons shared by the info components.
internal object ComposableSingletonsInfoComponents {
    /**
     * Color.Unspecified as the tint applies no tint, so the drawable's own colors are drawn as
     * they are.
     */
    internal val yooMoneyButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_yoomoney),
            contentDescription = "ЮMoney",
            modifier = Modifier.height(26.dp),
            tint = Color.Unspecified,
        )
    }

    /**
     * Color.White tints every non-transparent pixel of the drawable white. At 28dp, this icon is
     * 2dp taller than the YooMoney one.
     */
    internal val cryptoButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_crypto_logo),
            contentDescription = "CRYPTO",
            modifier = Modifier.height(28.dp),
            tint = Color.White,
        )
    }
}
