/*
 * Builds the app list for the exceptions list. Each installed application, except this app and the
 * filtered VK packages, becomes an AppItem with its label, package name, icon and system flag. The
 * items are then ordered case-insensitively by name through AppItemNameComparator.
 * loadInstalledApps opens a coroutineScope and passes that scope to the task.
 */
package com.cyberex.client.ui

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

private class LoadInstalledAppsTask(
    private val context: Context,
) {
    /**
     * The sequence is lazy, so sortedWith is what runs the filter and the map over every installed
     * package before ordering, and toList returns the sorted result.
     */
    suspend fun run(scope: CoroutineScope): List<AppItem> {
        val pm = context.packageManager
        return pm
            .getInstalledApplications(PackageManager.GET_META_DATA)
            .asSequence()
            .filter { app -> isIncludedApp(context = context, info = app) }
            .map { info ->
                toAppItem(pm = pm, scope = scope, info = info)
            }.sortedWith(AppItemNameComparator())
            .toList()
    }

    // Leaves out this app itself and VK packages.
    private fun isIncludedApp(
        context: Context,
        info: ApplicationInfo,
    ): Boolean =
        info.packageName != context.packageName &&
            !info.packageName.contains("vkontakte") &&
            !info.packageName.contains("vk.calls")

    /**
     * A failure while loading the icon or converting it to a bitmap is caught and leaves icon
     * null. isSystem is true whenever the FLAG_SYSTEM bit is set in info.flags, whatever other
     * bits are present.
     */
    private fun toAppItem(
        pm: PackageManager,
        scope: CoroutineScope,
        info: ApplicationInfo,
    ): AppItem =
        AppItem(
            name = info.loadLabel(pm).toString(),
            packageName = info.packageName,
            icon =
                runCatching { info.loadIcon(pm).toBitmap().asImageBitmap() }
                    .getOrNull(),
            isSystem =
                (info.flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM) !=
                    0,
        )
}

/** Installed apps for the exceptions list, sorted by name. */
internal suspend fun loadInstalledApps(context: Context): List<AppItem> =
    coroutineScope { LoadInstalledAppsTask(context).run(this) }
