/*
 * Runs conversions end to end under Robolectric. Fixture entries are scanned, all selected and
 * started from the UI, and the results are checked in ConvertEngine's ui state, the displayed
 * summary, MediaStore rows and notifications. The real video.m4s and audio.m4s test resources
 * supply the streams, and long stretches the video so a task stays busy. rows reads every Video
 * row as name|relative path|pending flag, which is how outputs and leftovers are counted.
 */
package com.privalor.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.provider.MediaStore.Video.Media
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.privalor.app.Fixtures.entry
import com.privalor.app.Fixtures.videoJson
import com.privalor.app.convert.ConvertEngine
import com.privalor.app.convert.ConvertService
import com.privalor.app.convert.Status
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.mp4parser.muxer.container.mp4.MovieCreator
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Converting, cancelling, the notification and the engine's branches, started with 开始转换 as a
 * user starts them.
 */
@RunWith(RobolectricTestRunner::class)
class ConvertTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val root by lazy { tmp.newFolder("download") }
    /**
     * Resolves a file from the test resources; the !! fails at once when a resource is missing.
     */
    private fun res(name: String) = File(javaClass.getResource("/$name")!!.toURI())
    private val real get() = Fixtures.dash(res("video.m4s"), res("audio.m4s"))

    /** A long video.m4s: the test input's fragments repeated, so a task runs long enough to watch. */
    private val long by lazy {
        val b = res("video.m4s").readBytes()
        val fragments = b.copyOfRange(780, 11760) // moof+mdat pairs between moov and mfra
        // Keeps the first 780 bytes once and appends the sliced block 300 times, making the file
        // about 300 times longer than that block.
        tmp.newFile("long.m4s").apply { writeBytes(b.copyOfRange(0, 780) + (1..300).fold(ByteArray(0)) { a, _ -> a + fragments }) }
    }

    @Before fun engine() {
        // One worker and a {title} name template, so tasks run one at a time and outputs are named
        // after their titles, as in 成片.mp4.
        ConvertEngine.concurrency = 1
        ConvertEngine.tplNormal = "{title}"
    }

    private fun startAll() {
        Host.setup(listOf(root.path))
        ActivityScenario.launch(MainActivity::class.java)
        Host.waitForScan(rule)
        click("全选")
        click("开始转换")
    }

    private fun click(t: String) = rule.onNodeWithText(t).performClick()
    private fun text(t: String) = rule.onNodeWithText(t, useUnmergedTree = true).assertExists()
    /**
     * Waits up to 60 seconds for the engine to report that nothing is running.
     */
    private fun awaitQueue() = rule.waitUntil(60_000) { !ConvertEngine.ui.value.running }
    /**
     * Keyed by task name, so each test gives every entry a distinct title.
     */
    private fun tasks() = ConvertEngine.ui.value.tasks.associate { it.name to (it.status to it.error) }

    private fun rows() = Host.app.contentResolver.query(
        Media.getContentUri("external_primary"), arrayOf(Media.DISPLAY_NAME, Media.RELATIVE_PATH, Media.IS_PENDING), null, null, null,
    )!!.use { c -> generateSequence { if (c.moveToNext()) "${c.getString(0)}|${c.getString(1)}|${c.getInt(2)}" else null }.toList() }

    @Test fun convertSavesDashAndSkipsTheRest() {
        entry(root, "170001", "c_1", videoJson("成片"), real)
        entry(root, "170002", "c_2", videoJson("老", avid = 170002, mediaType = 1), mapOf("0.blv" to null))
        entry(root, "170003", "c_3", videoJson("半截", avid = 170003, completed = false), real)
        entry(root, "170004", "c_4", videoJson("坏", avid = 170004), mapOf("audio.m4s" to null))
        startAll()
        awaitQueue()
        assertEquals(
            mapOf("成片" to (Status.Done to null), "老" to (Status.Unsupported to "老格式暂不支持"),
                "半截" to (Status.Unsupported to "未下完"), "坏" to (Status.Unsupported to "无可播放视频流")),
            tasks(),
        )
        // One done, three unsupported entries counted as skipped, none failed.
        text("队列完成"); text("✓1 跳过3 失败0")
        // A single published row with IS_PENDING 0, in Movies/PrivaLor/ with the trailing slash
        // that relativePath adds.
        assertEquals(listOf("成片.mp4|Movies/PrivaLor/|0"), rows())
        val out = tmp.newFile("out.mp4")
        Host.app.contentResolver.openInputStream(Media.getContentUri("external_primary").buildUpon().appendPath("1").build())!!
            .use { i -> out.outputStream().use { i.copyTo(it) } }
        // vide then soun is the order in which DashRemuxer adds the tracks.
        assertEquals(listOf("vide", "soun"), MovieCreator.build(out.path).tracks.map { it.handler })

        click("开始转换") // the selection stays: a second run skips what exists
        // 4 skips: the three unsupported entries again, plus 成片, whose output already exists.
        rule.waitUntil(10_000) { ConvertEngine.ui.value.skipped == 4 }
        assertEquals(Status.SkipExisting, tasks()["成片"]?.first)
        assertEquals(1, rows().size)
    }

    @Test fun concurrentTasksKeepEveryStatus() {
        ConvertEngine.concurrency = 2
        (1..40).forEach { entry(root, "${170000 + it}", "c_$it", videoJson("老$it", avid = 170000L + it, mediaType = 1), mapOf("0.blv" to null)) }
        startAll()
        awaitQueue()
        // Forty legacy entries under two workers: every status must come back Unsupported and be
        // counted, with none lost.
        assertEquals(List(40) { Status.Unsupported }, ConvertEngine.ui.value.tasks.map { it.status })
        assertEquals(40, ConvertEngine.ui.value.skipped)
    }

    @Test fun brokenVideoFailsAndLeavesNoRow() {
        // Only the first 500 bytes of the real video are kept.
        val cut = tmp.newFile("cut.m4s").apply { writeBytes(res("video.m4s").readBytes().copyOf(500)) }
        entry(root, "170001", "c_1", videoJson("坏流"), Fixtures.dash(cut)) // a truncated download
        startAll()
        awaitQueue()
        val (status, error) = tasks().getValue("坏流")
        assertEquals(Status.Failed, status)
        text("✗ $error"); text("✓0 跳过0 失败1")
        // The store must hold no row once the task has failed.
        assertEquals(emptyList<String>(), rows())
    }

    @Test fun cancelEndsPendingAndRunningTasks() {
        (1..3).forEach { entry(root, "17000$it", "c_$it", videoJson("视频$it", avid = 170000L + it), Fixtures.dash(long, res("audio.m4s"))) }
        startAll()
        // Cancel is pressed right after starting, before the long tasks can finish.
        click("取消")
        text("队列完成")
        assertEquals(listOf(Status.Cancelled, Status.Cancelled, Status.Cancelled), ConvertEngine.ui.value.tasks.map { it.status })
        // The remux under way runs to its end and settles; the pending tasks never start.
        rule.waitUntil(30_000) { ConvertEngine.ui.value.done == 1 }
        // After the running task settles as done, only the two tasks that never started remain
        // Cancelled, and its output is the one row.
        assertEquals(2, ConvertEngine.ui.value.tasks.count { it.status == Status.Cancelled })
        assertEquals(1, rows().size)
    }

    @Test fun serviceNotifiesProgressThenSummaryAndStops() {
        entry(root, "170001", "c_1", videoJson("长", avid = 170001), Fixtures.dash(long, res("audio.m4s")))
        entry(root, "170002", "c_2", videoJson("老", avid = 170002, mediaType = 1), mapOf("0.blv" to null))
        startAll()
        val intent = shadowOf(Host.app as Application).nextStartedService
        assertEquals(ConvertService::class.java.name, intent.component?.className)
        // Robolectric does not run the started service by itself, so the test creates the service
        // and delivers the start command.
        val controller = Robolectric.buildService(ConvertService::class.java, intent).create().startCommand(0, 1)
        val nm = Host.app.getSystemService(NotificationManager::class.java)
        fun shown() = shadowOf(nm).allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        rule.waitForIdle()
        // The first count may read 0 or 1 at this point, so the pattern accepts both; the message
        // in assertTrue shows the actual text.
        assertTrue(shown(), Regex("转换中 [01]/2 · ✓0 ✗0").matches(shown())) // the long task is still running
        awaitQueue()
        rule.waitForIdle()
        assertEquals("转换结束：✓1 跳过1 失败0", shown())
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        controller.destroy() // the system ends the stopped service; its summary stays
        assertEquals("转换结束：✓1 跳过1 失败0", shown())
    }
}
