package com.cyberex.client
import com.cyberex.client.testing.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
@RunWith(RobolectricTestRunner::class)
class TmpSslProbe {
    @Test fun probe() {
        LocalHttps { it.reply(200, "hi " + it.requestURI) }.use {
            val c = serverUrl("https://x.example/a").openConnection() as javax.net.ssl.HttpsURLConnection
            println("GOT " + c.inputStream.reader().readText() + " " + c.cipherSuite + " " + (c.serverCertificates[0] as java.security.cert.X509Certificate).subjectX500Principal)
        }
    }
}
