// Host stand-in: Robolectric has no Unix sockets (LocalSocket fails with "socket not created"), and the
// tunnel client that listens on the abstract socket TunVpnService hands the TUN descriptor to is a
// stand-in process here. This shadow takes that connection in the client's place and keeps the
// descriptors sent over it.
package com.cyberex.client.host

import android.net.LocalSocket
import android.net.LocalSocketAddress
import java.io.FileDescriptor
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocalSocket::class)
class ShadowLocalSocket {
    companion object {
        val sent = mutableListOf<FileDescriptor>()
    }

    @Implementation
    fun connect(endpoint: LocalSocketAddress) = Unit

    @Implementation
    fun setFileDescriptorsForSend(fds: Array<FileDescriptor>) {
        sent += fds
    }

    @Implementation
    fun getOutputStream(): OutputStream = OutputStream.nullOutputStream()

    @Implementation
    fun close() = Unit
}
