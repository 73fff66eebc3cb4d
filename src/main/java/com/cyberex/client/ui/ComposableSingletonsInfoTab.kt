/*
 * Holds each icon of the info tab as one shared composable lambda, so callers pass the same
 * instance on every recomposition instead of building a new lambda each time. The lambdas fall
 * into two sets: action icons at 20 dp tinted onPrimaryContainer, and line icons at 18 dp tinted
 * primary. Every icon here passes a null content description, so screen readers skip it and any
 * label must come from the surrounding element. Tints read MaterialTheme when the lambda composes,
 * so they follow the active color scheme.
 */
package com.cyberex.client.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Update
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.cyberex.client.R

/** Singleton Compose lambdas. */
internal object ComposableSingletonsInfoTab {

    // ── ic_github painter icon ────────────────────────────────────────────────
    @JvmField
    val githubActionIcon: @Composable (() -> Unit) = { 
        Icon(painter = painterResource(id = R.drawable.ic_github), contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onPrimaryContainer)
    }

    @JvmField
    val copyLinkActionIcon: @Composable (() -> Unit) = { 
        Icon(Icons.Outlined.ContentCopy, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onPrimaryContainer)
    }

    /**
     * Uses the same Update image as versionLineIcon; only size and tint tell them apart.
     */
    @JvmField
    val checkUpdatesActionIcon: @Composable (() -> Unit) = { 
        Icon(Icons.Outlined.Update, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onPrimaryContainer)
    }

    /**
     * This is the first of the line icons, sized 18 dp so they sit smaller than the 20 dp action
     * icons above.
     */
    @JvmField
    val sourceCodeLineIcon: @Composable (() -> Unit) = { 
        Icon(Icons.Outlined.Code, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
    }

    @JvmField
    val developerLineIcon: @Composable (() -> Unit) = { 
        Icon(Icons.Outlined.Person, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
    }

    // ── ic_github painter icon ────────────────────────────────────────────────
    @JvmField
    val githubLineIcon: @Composable (() -> Unit) = { 
        Icon(painter = painterResource(id = R.drawable.ic_github), contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
    }

    @JvmField
    val versionLineIcon: @Composable (() -> Unit) = { 
        Icon(Icons.Outlined.Update, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
    }

    @JvmField
    val aboutLineIcon: @Composable (() -> Unit) = { 
        Icon(Icons.Outlined.Info, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
    }
}
