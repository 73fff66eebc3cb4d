// Host stand-in: Robolectric has no VPN interface, so VpnService.Builder.establish() would give null.
// This shadow gives a temporary file as the interface's descriptor instead (valid, with an fd, which a
// socket pair under Robolectric is not). The host JVM also
// lacks libcore's InetAddress.parseNumericAddress, which the builder's String forms use, so those
// forms go to the InetAddress forms here, and it has no package manager for the builder to check an
// app's per-app rule with, so those rules are taken as given (the host routes nothing anyway).
package com.cyberex.client.host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.open(java.io.File.createTempFile("tun", null).apply { deleteOnExit() }, ParcelFileDescriptor.MODE_READ_WRITE)

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder = builder

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = builder
}
