// Host stand-in: the application object that Robolectric, the host here, starts in place of the app's default one.
// It installs the device services that the host lacks (the Android Keystore) before any app code runs.
package com.cyberex.client.host

import android.app.Application
import java.security.Security

class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        if (Security.getProvider("AndroidKeyStore") == null) Security.insertProviderAt(AndroidKeyStoreStandIn(), 1)
        StandInTunnelClient.install(this)
        StandInVkRouting.install(this)
    }
}
