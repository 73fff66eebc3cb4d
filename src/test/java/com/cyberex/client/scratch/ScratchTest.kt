package com.cyberex.client.scratch

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import com.cyberex.client.MainActivity
import com.cyberex.client.TunnelManager
import com.cyberex.client.testing.Ui
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class ScratchTest {
    @Test
    fun probe() {
        TunnelManager.setLoggingEnabled(true)
        TunnelManager.updateLog("net", "[NET] route", 50, false)
        Thread.sleep(500); Ui.idle(500)
        println("LOGS " + TunnelManager.logs.size)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Ui.idle(500)
        val item = Ui.nodes().last { Ui.textOf(it).contains("Логи") && it.config.contains(androidx.compose.ui.semantics.SemanticsProperties.Selected) }
        item.config[androidx.compose.ui.semantics.SemanticsActions.OnClick].action?.invoke()
        Ui.idle(1000)
        fun find(v: View): ViewRootForTest? = if (v is ViewRootForTest) v else if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) } else null
        val root = find(a.window.decorView)!!
        fun dump(n: SemanticsNode, d: Int) { println("N" + " ".repeat(d) + n.boundsInRoot + " " + n.config.toString().take(150)); n.children.forEach { dump(it, d + 1) } }
        dump(root.semanticsOwner.unmergedRootSemanticsNode, 0)
    }
}
