package com.cyberex.client.ui

import android.content.Context
import com.cyberex.client.VlessLibrary

/**
 * Returns the count reported by importProfiles, passed through unchanged.
 */
fun countImportedProfiles(context: Context, value: String): Int = VlessLibrary.importProfiles(context, value)
