// The program's start under its host: Robolectric launches MainActivity and the first screen is written as a PNG.
// Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false  (writes target/screens/main.png)
package com.cyberex.client.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.cyberex.client.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun main() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(60) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/main.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("MainActivity's first screen: ${file.absolutePath}")
    }
}
