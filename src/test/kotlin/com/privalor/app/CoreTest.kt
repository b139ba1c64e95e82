/*
 * Exercises Core.scan, Core.previewName and Core.core.planNames against Bilibili cache trees that
 * Fixtures writes under a fresh temporary folder for each test. Each test first lays out entry
 * folders under root and then checks the records, names or errors that the core returns. tplN
 * renders ordinary videos and tplB renders bangumi episodes, and every naming test passes both.
 */
package com.privalor.app

import com.privalor.app.Fixtures.bangumiJson
import com.privalor.app.Fixtures.entry
import com.privalor.app.Fixtures.videoJson
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uniffi.privalor_android.CoreException
import uniffi.privalor_android.EntryInfo

/** 本地核心的规则：扫描、字段映射、模板命名、唯一文件名；经 Core 调用，与应用相同。 */
@RunWith(RobolectricTestRunner::class)
class CoreTest {
    /**
     * The rule creates a fresh folder before each test and deletes it afterwards, so entries never
     * leak from one test into the next.
     */
    @get:Rule val tmp = TemporaryFolder()

    private val tplN = "{title} - P{page} {part}"
    private val tplB = "{season} - {index:2} {episode}"
    /**
     * This is lazy because newFolder only works once the rule has created its folder, which
     * happens after the test instance is constructed.
     */
    private val root by lazy { tmp.newFolder("download") }

    /**
     * Sums the lengths of all files under dir recursively, so the expected record uses the bytes
     * actually on disk.
     */
    private fun bytes(dir: File) = dir.walk().filter { it.isFile }.sumOf { it.length() }.toULong()

    @Test fun scanMapsEachKindOfEntry() {
        val normal = entry(root, "170001", "c_1001", videoJson("标题"))
        val bangumi = entry(root, "s_3000", "5000", bangumiJson("番剧名", "5", "第五话"))
        val legacy = entry(root, "170002", "c_2002", videoJson("老视频", avid = 170002, mediaType = 1), mapOf("0.blv" to null))
        val unfinished = entry(root, "170003", "c_3003", videoJson("半截", completed = false), Fixtures.dash(withAudio = false))
        val broken = File(root, "170004/c_4004").apply { mkdirs(); File(this, "entry.json").writeText("{oops") }
        val empty = File(root, "170005/c_5005").apply { mkdirs() }

        // The two other folders are not listed as entries: one has unparsable entry.json and the
        // other has none.
        val r = Core.scan(listOf(root.path))
        // The expected order is the ascending folder names: 170001, 170002, 170003, then s_3000.
        assertEquals(listOf(normal, legacy, unfinished, bangumi).map { it.path }, r.entries.map { it.root })
        assertEquals(listOf(broken.path, empty.path), r.unrecognized)

        val e = r.entries.associateBy { it.root }
        // The record carries both the measured folder size from bytes(normal) and total_bytes 2048
        // from the JSON.
        assertEquals(
            EntryInfo(
                normal.path, root.path, "标题", "第一部分", 1u, 170001, "BV1xx411c7m1", 1001, null, null, null, null,
                "720P", 64u, 125000uL, bytes(normal), 2048uL, true, true, false, emptyList(), true, true,
                "某UP", 42uL, 1700000000000uL, 1280u, 720u,
            ),
            e[normal.path],
        )
        with(e.getValue(bangumi.path)) {
            assertEquals(listOf(true, "番剧名", "番剧名", "5", "第五话", 5000L), listOf(isBangumi, title, seasonTitle, epIndex, epTitle, epId))
            // part comes from index_title, avid from ep.av_id, cid from source.cid and the quality
            // from prefered_video_quality. hasCover is false because cover is empty.
            assertEquals(listOf("第五话", 1u, 180001L, "BV1yy411c7mA", 2001L, 80u, false), listOf(part, page, avid, bvid, cid, qualityRank, hasCover))
            assertEquals(listOf(1920u, 1080u), listOf(width, height))
        }
        with(e.getValue(legacy.path)) { assertEquals(listOf(true, true, listOf("老格式")), listOf(hasAudio, convertible, problems)) }
        with(e.getValue(unfinished.path)) {
            // Missing audio and is_completed=false give two problems in that order, yet the entry
            // stays convertible.
            assertEquals(listOf(false, false, true, listOf("缺少音频流", "未下完")), listOf(isCompleted, hasAudio, convertible, problems))
        }
    }

    @Test fun scanSkipsMissingRootsAndListsAnEntryOnce() {
        val normal = entry(root, "170001", "c_1001", videoJson("标题"))
        // The missing root is skipped, and "root/." plus the repeated root still yield the entry
        // only once.
        val r = Core.scan(listOf(File(tmp.root, "missing").path, root.path, "${root.path}/.", root.path))
        assertEquals(listOf(normal.path), r.entries.map { it.root })
        assertEquals(emptyList<String>(), r.unrecognized)
    }

    @Test fun previewNameRendersTemplates() {
        val normal = entry(root, "170001", "c_1001", videoJson("标题"))
        val bangumi = entry(root, "s_3000", "5000", bangumiJson("番剧名", "5", "第五话"))
        val p = Core.previewName(normal.path, tplN, tplB)
        assertEquals("标题 - P1 第一部分", p.name)
        assertEquals(normal.path, p.entryRoot)
        assertEquals(listOf(File(normal, "64/video.m4s").path, File(normal, "64/audio.m4s").path), listOf(p.video, p.audio))
        // sizeBytes 18 counts only the two placeholders: "video.m4s" and "audio.m4s" hold their
        // own 9-character names, and index.json is not counted.
        assertEquals(listOf(true, false, false, 125000uL, 18uL), listOf(p.convertible, p.incomplete, p.isLegacy, p.durationMs, p.sizeBytes))
        assertEquals("番剧名 - 05 第五话", Core.previewName(bangumi.path, tplN, tplB).name)
        // {x:N} 左补零；缺值为空；未知变量原样保留；{date} 为 UTC 日期。
        assertEquals("001-av170001-2023-11-14-{foo}", Core.previewName(normal.path, "{page:3}-{season}av{avid}-{date}-{foo}", tplB).name)
    }

    @Test fun previewNameMakesNamesFileSafe() {
        val odd = entry(root, "170001", "c_1001", videoJson(" a/b:c*?\"<>|\t  d.. ", part = ""))
        // Each of / : * ? " < > | and the tab becomes "_", the double space collapses to one, and
        // the outer spaces and dots are trimmed.
        assertEquals("a_b_c_______ d", Core.previewName(odd.path, "{title}", tplB).name)
        // The template renders to nothing after trimming, so the name falls back to the part
        // folder c_1001.
        assertEquals("c_1001", Core.previewName(odd.path, " {season} ..", tplB).name)
    }

    @Test fun previewNameFailsWithoutEntryJson() {
        val dir = File(root, "170009/c_9").apply { mkdirs() }
        val e = assertThrows(CoreException.EntryNotFound::class.java) { Core.previewName(dir.path, tplN, tplB) }
        assertEquals(dir.path, e.path)
    }

    @Test fun planNamesAreUnique() {
        val dirs = (1..3).map { entry(root, "17000$it", "c_$it", videoJson("同名", avid = 170000L + it)) }
        val legacy = entry(root, "170009", "c_9", videoJson("老", mediaType = 1), mapOf("0.blv" to null))
        val plan = Core.core.planNames(listOf(root.path), tplN, tplB)
        assertEquals((dirs + legacy).map { it.path }, plan.map { it.entryRoot })
        // Duplicates get " (2)" and " (3)" in scan order, and the distinct legacy title keeps its
        // plain name.
        assertEquals(listOf("同名 - P1 第一部分", "同名 - P1 第一部分 (2)", "同名 - P1 第一部分 (3)", "老 - P1 第一部分"), plan.map { it.name })
        // A legacy entry has no video stream path.
        assertEquals(listOf(true, null), plan.last().let { listOf(it.isLegacy, it.video) })
    }
}
