/*
 * Drives MainActivity under Robolectric with fixture download folders built in a temporary
 * directory, and checks what the list, tabs, selection bar and settings screen show. Each test
 * builds entries with Fixtures, sets up Host with the root and an access flag, launches the
 * activity and waits for the scan. It then asserts on the displayed text or on the intents that
 * were started.
 */
package com.privalor.app

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.privalor.app.Fixtures.bangumiJson
import com.privalor.app.Fixtures.entry
import com.privalor.app.Fixtures.videoJson
import com.privalor.app.convert.ConvertEngine
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Launch, scan and list, tabs, selection, opening on Bilibili and settings, through MainActivity,
 * as a user runs them.
 */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Lazy because TemporaryFolder creates its directory only when the rule runs, which happens
     * after the test instance is built.
     */
    private val root by lazy { tmp.newFolder("download") }

    private fun launch(access: Boolean = true): ActivityScenario<MainActivity> {
        Host.setup(listOf(root.path), access)
        // The wait happens only with access, because the test without access expects the
        // permission screen instead of a scan.
        return ActivityScenario.launch(MainActivity::class.java).also { if (access) Host.waitForScan(rule) }
    }

    /**
     * useUnmergedTree lets a text inside a merged clickable row be matched on its own.
     */
    private fun text(t: String) = rule.onNodeWithText(t, useUnmergedTree = true)
    private fun click(t: String) = rule.onNodeWithText(t).performClick()
    /**
     * Robolectric returns the next recorded startActivity intent and removes it from its queue.
     */
    private fun nextActivity(): Intent = shadowOf(Host.app as android.app.Application).nextStartedActivity

    @Test fun permissionScreenUntilAccessIsGranted() {
        entry(root, "170001", "c_1001", videoJson("标题"))
        val scenario = launch(access = false)
        text("转换引擎").assertIsDisplayed()
        click("授予权限")
        val i = nextActivity()
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION to "package:com.privalor.app", i.action to i.dataString)
        Host.setAccess(true) // the user flips the switch and comes back
        // Stepping through STARTED to RESUMED replays the return to the app from the settings
        // screen.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        Host.waitForScan(rule)
        text("1 条目 · 0 未识别").assertIsDisplayed()
    }

    @Test fun listShowsEntriesAndRescans() {
        entry(root, "170001", "c_1001", videoJson("标题"))
        entry(root, "s_3000", "5000", bangumiJson("番剧名", "5", "第五话", completed = false), Fixtures.dash(withAudio = false))
        // An empty folder with no entry.json is the one unrecognized item counted below.
        File(root, "170004/c_4004").mkdirs()
        launch()
        listOf("2 条目 · 1 未识别", "标题 · 第一部分", "720P", "2m05", "UP 某UP", "💬42", "番剧名 · 第五话", "番剧", "24m00", "未完成", "无音频")
            .forEach { text(it).assertIsDisplayed() }
        entry(root, "170002", "c_2002", videoJson("新来的", avid = 170002))
        click("重新扫描")
        Host.waitForScan(rule)
        text("3 条目 · 1 未识别").assertIsDisplayed()
        text("新来的 · 第一部分").assertIsDisplayed()
    }

    @Test fun tabsFilterByGroup() {
        entry(root, "170001", "c_1001", videoJson("标题"))
        entry(root, "170002", "c_2002", videoJson("坏的", avid = 170002), mapOf("audio.m4s" to null))
        entry(root, "s_3000", "5000", bangumiJson("番剧名", "5", "第五话"))
        val unknown = File(root, "170004/c_4004").apply { mkdirs() }
        launch()
        listOf("全部 3", "番剧 1", "稿件 2", "无法识别 2").forEach { text(it).assertIsDisplayed() }
        click("无法识别 2")
        // The prefixes pick out the broken entry's title and the unknown folder's absolute path,
        // in display order.
        assertEquals(listOf("坏的 · 第一部分", unknown.path), Host.texts(rule).filter { it.startsWith("坏") || it.startsWith("/") })
        rule.onNodeWithText("标题 · 第一部分").assertDoesNotExist()
        click("番剧 1")
        rule.onNodeWithText("坏的 · 第一部分").assertDoesNotExist()
        text("番剧名 · 第五话").assertIsDisplayed()
    }

    @Test fun selectionButtonsAndCount() {
        (1..3).forEach { entry(root, "17000$it", "c_$it", videoJson("视频$it", avid = 170000L + it)) }
        launch()
        text("未选择").assertIsDisplayed()
        click("视频1 · 第一部分")
        // With row 1 and the second toggle chosen, 2 items are selected; 反选 leaves 1, 全选 makes 3,
        // and clicking row 3 drops the count back to 2.
        rule.onAllNodes(isToggleable())[1].performClick()
        text("已选 2 项").assertIsDisplayed()
        click("反选")
        text("已选 1 项").assertIsDisplayed()
        click("全选")
        text("已选 3 项").assertIsDisplayed()
        click("视频3 · 第一部分")
        text("已选 2 项").assertIsDisplayed()
        click("清空")
        text("未选择").assertIsDisplayed()
    }

    @Test fun openButtonLinksToTheVideoPage() {
        entry(root, "170001", "c_1001", videoJson("第二页", page = 2))
        entry(root, "170002", "c_2002", """{"media_type":2,"title":"无号","type_tag":"64","is_completed":true}""")
        launch()
        // The second entry's JSON has no video id fields, so only the first entry shows an open
        // button.
        assertEquals(1, rule.onAllNodes(androidx.compose.ui.test.hasText("↗")).fetchSemanticsNodes().size)
        click("↗")
        val i = nextActivity()
        // page = 2 in the fixture becomes the p=2 query parameter.
        assertEquals(Intent.ACTION_VIEW to "https://www.bilibili.com/video/BV1xx411c7m2?p=2", i.action to i.dataString)
    }

    @Test fun settingsApplyAtOnceAndSurviveRestart() {
        launch().use {
            click("设置")
            rule.onNodeWithText("输出到相册 Movies/PrivaLor；", substring = true).assertExists()
            val fields = rule.onAllNodes(hasSetTextAction())
            // The three text fields are, in order, concurrency, normal template and bangumi
            // template, as the assertion below reads them.
            fields[0].performTextReplacement("3")
            fields[1].performTextReplacement("{title}")
            fields[2].performTextReplacement("{season} {index}")
            // Read straight from ConvertEngine while the settings screen is still open, so edits
            // apply without a save step.
            assertEquals(listOf<Any>(3, "{title}", "{season} {index}"), listOf(ConvertEngine.concurrency, ConvertEngine.tplNormal, ConvertEngine.tplBangumi))
            click("返回")
            text("重新扫描").assertIsDisplayed()
        }
        // Resetting the in-memory values means the second launch passes only if it restores them
        // from storage.
        ConvertEngine.concurrency = 2; ConvertEngine.tplNormal = ""; ConvertEngine.tplBangumi = ""
        ActivityScenario.launch(MainActivity::class.java).use {
            assertEquals(listOf<Any>(3, "{title}", "{season} {index}"), listOf(ConvertEngine.concurrency, ConvertEngine.tplNormal, ConvertEngine.tplBangumi))
        }
    }
}
