/*
 * Drives MainActivity under Robolectric through its Compose semantics tree. ShellScreen launches
 * the activity and finds the Compose view root inside the window's view hierarchy. It gives each
 * test helpers to lay out, wait and click bottom-bar tabs, while the Ui helper reads, types and
 * clicks texts. launch has to run before tab, root or a real layout pass can reach the screen, and
 * stop tears the activity down after every test. Each subclass covers one area: navigation and
 * back, the app exclusion page, the logs page, the guest VK link page or the theme choice, and
 * checks what reaches SettingsStore or the app's singletons.
 */
package com.cyberex.client

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import com.cyberex.client.testing.Ui
import com.cyberex.client.ui.AppCache
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * MainActivity driven through its semantics tree. Each test class runs in its own JVM: Compose's
 * main-thread dispatcher is shared across tests there, and one left stuck by the host's looper reset
 * would swallow the next test's clicks.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
abstract class ShellScreen {
    protected val app = RuntimeEnvironment.getApplication()
    /**
     * Tests read values back through this store after the screen has saved them, for example
     * excludedApps, loggingEnabled and isDynamicColor.
     */
    protected val store = SettingsStore(app)

    /**
     * ServerSocket(0) takes a free port from the system, and use closes it before the property is
     * set, so nothing in the test listens on that port.
     */
    @Before
    fun start() {
        // The update check on start goes to a closed local port instead of the update server.
        System.setProperty("cyberex.local.port", "${ServerSocket(0).use { it.localPort }}")
    }

    /**
     * The isInitialized check covers a test that fails before launch. Ui.idle then drains what the
     * teardown posted, and the property is cleared last.
     */
    @After
    fun stop() {
        // Ending the screen cancels its coroutines: a resume still queued when the host resets the
        // main looper would leave Compose's shared main-thread dispatcher stuck for the next test.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        Ui.idle()
        System.clearProperty("cyberex.local.port")
    }

    /**
     * Kept so stop can walk the same activity through pause, stop and destroy.
     */
    private lateinit var controller: ActivityController<MainActivity>
    protected lateinit var activity: MainActivity

    /**
     * setup() creates, starts and resumes the activity and makes its window visible, so the decor
     * view holds the Compose root that root() searches for; the longer idle lets the first screen
     * settle before a test reads it.
     */
    protected fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).also { controller = it }.setup().get().also { activity = it; Ui.idle(500) }

    /**
     * Depth-first search: a view that is itself a ViewRootForTest is returned, otherwise the first
     * non-null result from its children in order; null when no Compose root is attached.
     */
    protected fun root(v: View = activity.window.decorView): ViewRootForTest? =
        v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    /** Compose lays out changed content while drawing, and nothing draws here: lists need this pass. */
    protected fun layout() {
        // Before launch there is no activity, so only the idle runs.
        if (::activity.isInitialized) root()?.measureAndLayoutForTest()
        Ui.idle()
    }

    /** Idles the UI until [check] holds; DataStore and the app scan run on their own threads. */
    protected fun eventually(check: () -> Boolean) {
        // Up to 100 tries with a 20 ms sleep each, so about two seconds plus layout time, before
        // the failure lists every text on screen.
        repeat(100) { layout(); if (check()) return; Thread.sleep(20) }
        throw AssertionError("Condition not met; screen: ${Ui.texts()}")
    }

    /**
     * Pre-order flattening: a node comes before its children, so last() in tab takes the final
     * match in tree order.
     */
    protected fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)

    /** Clicks the bottom-bar item labelled [label] (a selectable node, unlike page texts). */
    protected fun tab(label: String) {
        // The same label can be both a page text and a bar item; "Приложения", for example, is
        // also a settings row. Requiring the Selected property keeps only the bar item, and
        // ?.invoke skips a node without a click action.
        val item = all(root()!!.semanticsOwner.rootSemanticsNode).last { Ui.textOf(it).contains(label) && it.config.getOrNull(SemanticsProperties.Selected) != null }
        item.config[SemanticsActions.OnClick].action?.invoke()
        Ui.idle()
    }
}

/**
 * Pairs each bar label, and then each settings row, with a text that only the opened page shows.
 */
class MainActivityTest : ShellScreen() {
    @Test
    fun everyNavItemAndMenuRowOpensItsPageAndBackReturnsToTheMenu() {
        val activity = launch()
        assertTrue(Ui.has("Готово к подключению"))
        val tabs = listOf(
            "Туннель" to "Ссылка cyberex://", "Сервер" to "Установить сервер", "Приложения" to "Выбрано: 0",
            "Логи" to "Диагностика", "Инфо" to "Поддержать проект", "Настройки" to "Администрирование",
            "Подключение" to "Готово к подключению",
        )
        // The list ends on "Подключение", so the last pass also checks that the start screen comes
        // back.
        for ((label, marker) in tabs) {
            tab(label)
            eventually { Ui.has(marker) }
        }
        val rows = listOf(
            "Подписка" to "Одна подписка настраивает", "Туннель VK" to "Ссылка cyberex://",
            "VK без аккаунта" to "Ссылка комнаты", "AmneziaWG" to "Выбрать файл .conf",
            "VLESS" to "Добавить подписку или VLESS", "Исключения сайтов" to "Весь интернет — через VPN",
            "Приложения" to "Выбрано: 0", "Администрирование" to "Использовать текущий сервер",
            "Настройка сервера" to "Установить сервер", "Обновления" to "Проверить обновления",
        )
        // A row replaces the menu with its page, so each pass first returns to "Настройки".
        for ((row, marker) in rows) {
            tab("Настройки")
            Ui.click(row)
            eventually { Ui.has(marker) }
        }
        tab("Настройки")
        Ui.click("Подписка")
        // Back from a settings page returns to the menu, which the "Администрирование" row marks.
        activity.onBackPressedDispatcher.onBackPressed()
        Ui.idle()
        assertTrue(Ui.has("Администрирование"))
    }
}

class AppsPageTest : ShellScreen() {
    @Test
    fun theAppsPageSavesATickedApp() {
        // Installs one package labelled "Карты", so the app list has a single known entry.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "org.example.maps"
            applicationInfo = ApplicationInfo().apply { packageName = "org.example.maps"; nonLocalizedLabel = "Карты" }
        })
        // Clearing the cached list and saving an empty exclusion string start the page with no
        // cached list and nothing ticked.
        AppCache.cachedList = null
        runBlocking { store.saveExcludedApps("") }
        launch()
        tab("Приложения")
        layout()
        eventually { Ui.has("Карты") }
        Ui.click("Карты")
        // The ticked app is stored as its package name, and the counter shows one selection.
        eventually { runBlocking { store.excludedApps.first() } == "org.example.maps" }
        assertTrue(Ui.has("Выбрано: 1"))
        // Back on the page once the saved value has reached it, unticked and left before the
        // debounced save runs: leaving the page writes it.
        tab("Подключение")
        tab("Приложения")
        eventually { Ui.has("Выбрано: 1") }
        Ui.click("Карты")
        tab("Подключение")
        eventually { runBlocking { store.excludedApps.first() } == "" }
    }
}

class LogsPageTest : ShellScreen() {
    @Test
    fun theLogsPageShowsCountedLinesAndClearsThem() {
        // Clears logs and unread errors first, so counts from earlier work in this JVM cannot leak
        // in.
        TunnelManager.clearLogs()
        TunnelManager.clearUnreadErrors()
        TunnelManager.setLoggingEnabled(true)
        // Two lines share the key "net" and a third uses "fail", so the log holds two entries and
        // the net one shows "×2"; only the error line, flagged true, counts as unread.
        repeat(2) { TunnelManager.updateLog("net", "[NET] маршрут готов", 50, false) }
        TunnelManager.updateLog("fail", "[ERR] сервер не отвечает", 10, true)
        eventually { TunnelManager.logs.size == 2 }
        assertEquals(1, TunnelManager.unreadErrors.value)
        launch()
        tab("Логи")
        // Opening the logs page marks errors read, taking the count from 1 to 0.
        assertEquals(0, TunnelManager.unreadErrors.value)
        eventually { Ui.has("[NET] маршрут готов") && Ui.has("×2") && Ui.has("[ERR] сервер не отвечает") }
        Ui.click("Очистить")
        assertTrue(Ui.has("Логов пока нет"))
        // Turning the switch off is saved as loggingEnabled false.
        Ui.click("Вести логи")
        eventually { !runBlocking { store.loggingEnabled.first() } }
    }
}

class GuestVkPageTest : ShellScreen() {
    @Test
    fun aGuestRoomLinkSavesAndABadOneGivesItsMessage() {
        launch()
        tab("Настройки")
        Ui.click("VK без аккаунта")
        // A link on another host only produces the hint message. The vk.ru link saves the last
        // path segment, Room_12345, as the hash, and guest mode stays off until its own switch is
        // turned on.
        Ui.type("Ссылка комнаты", "https://example.org/call/join/abcdefgh")
        Ui.click("Сохранить")
        assertTrue(Ui.has("Проверьте ссылку: нужна https://vk.ru/call/join/…"))
        Ui.type("Ссылка комнаты", "https://vk.ru/call/join/Room_12345")
        Ui.click("Сохранить")
        assertTrue(Ui.has("Ссылка комнаты сохранена"))
        assertEquals("Room_12345", GuestVkProfile.hash(app))
        assertFalse(GuestVkProfile.isEnabled(app))
        Ui.click("Гостевой режим VK")
        assertTrue(GuestVkProfile.isEnabled(app))
    }
}

class ThemeChoiceTest : ShellScreen() {
    @Test
    fun darkPickedInTheMenuTurnsTheTextLightAndDynamicColourIsSaved() {
        launch()
        tab("Настройки")
        // Reads the colour of the "Подписка" row title from its text layout. The unmerged tree is
        // used so the match is the text node itself, and its GetTextLayoutResult action fills the
        // list.
        fun titleColour() = mutableListOf<TextLayoutResult>().also { results ->
            layout()
            all(root()!!.semanticsOwner.unmergedRootSemanticsNode).first { Ui.textOf(it) == "Подписка" }.config[SemanticsActions.GetTextLayoutResult].action?.invoke(results)
        }.first().layoutInput.style.color
        // Below 0.5 luminance the text is dark. After "Тёмная" the colour must be set and light,
        // so Color.Unspecified never passes the check.
        assertTrue(titleColour().luminance() < 0.5f)
        Ui.click("Тёмная")
        eventually { titleColour().let { it != Color.Unspecified && it.luminance() > 0.5f } }
        Ui.click("Динамические цвета")
        eventually { runBlocking { store.isDynamicColor.first() } }
    }
}
