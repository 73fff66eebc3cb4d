package com.cyberex.client

import android.content.Context
import android.content.Intent
import android.net.Uri

private suspend fun postponeUpdate(
    settingsStore: SettingsStore,
    release: AppReleaseInfo
) {
    // The same timestamp feeds both the postpone deadline and the recorded action.
    val now = System.currentTimeMillis()
    // Postpone for one day
    settingsStore.saveUpdatePostpone(release.versionTag, now + 86_400_000L)
    settingsStore.saveUpdateDialogAction(release.versionTag, "postponed", now)
}

private suspend fun updateFromDialog(
    settingsStore: SettingsStore,
    release: AppReleaseInfo,
    context: Context
) {
    // The choice is saved before the release URL is opened.
    settingsStore.saveUpdateDialogAction(release.versionTag, "update", System.currentTimeMillis())
    openReleaseUrl(context, release.releaseUrl)
}

/** Opens the release page in the browser; NEW_TASK lets a non-activity context start it. */
private fun openReleaseUrl(context: Context, url: String) =
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
