/*
 * Imports subscription server profiles through VlessLibrary and returns its count result.
 */
package com.cyberex.client.ui

import android.content.Context
import com.cyberex.client.VlessLibrary

fun addSubscriptionServers(context: Context, value: String): Int = VlessLibrary.importProfiles(context, value)
