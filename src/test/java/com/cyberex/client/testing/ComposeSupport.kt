package com.cyberex.client.testing

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Drives Compose content under Robolectric through its semantics tree (no compose ui-test library is served here). */
object Ui {
    /** Runs the main looper, frames included, for [ms] of fake time. */
    fun idle(ms: Long = 200) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat((ms / 16).toInt().coerceAtLeast(1)) { looper.idleFor(Duration.ofMillis(16)) }
        looper.idle()
    }

    /** Every window's root view: the activity and its dialogs and popups. */
    @Suppress("UNCHECKED_CAST")
    private fun roots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        return (field.get(instance) as List<View>).toList()
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** All merged semantics nodes on screen, the newest window last. */
    fun nodes(): List<SemanticsNode> = roots().flatMap(::composeRoots).flatMap { root ->
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) { out += node; node.children.forEach(::walk) }
        walk(root.semanticsOwner.rootSemanticsNode)
        out
    }

    fun textOf(node: SemanticsNode): String = listOfNotNull(
        node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
        node.config.getOrNull(SemanticsProperties.EditableText)?.text,
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
    ).joinToString(" ")

    /** The visible texts, for assertions and for reading a failure. */
    fun texts(): List<String> = nodes().map(::textOf).filter { it.isNotBlank() }

    fun has(text: String): Boolean = texts().any { it.contains(text) }

    fun find(text: String): SemanticsNode = nodes().lastOrNull { textOf(it).contains(text) }
        ?: throw AssertionError("No node with \"$text\" among ${texts()}")

    /** Clicks the node showing [text], or the nearest clickable node around it. */
    fun click(text: String) {
        var node: SemanticsNode? = find(text)
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        val action = node?.config?.getOrNull(SemanticsActions.OnClick) ?: throw AssertionError("\"$text\" is not clickable")
        action.action?.invoke()
        idle()
    }

    /** Types [value] into the text field whose label, placeholder or text contains [label]. */
    fun type(label: String, value: String) {
        val node = nodes().lastOrNull { it.config.getOrNull(SemanticsActions.SetText) != null && textOf(it).contains(label) }
            ?: throw AssertionError("No text field \"$label\" among ${texts()}")
        node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
        idle()
    }
}
