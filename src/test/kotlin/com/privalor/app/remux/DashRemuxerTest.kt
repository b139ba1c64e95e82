/*
 * Runs DashRemuxer.remux on small fragmented MP4 samples from the test resources and checks its
 * output. Inputs are read with mp4parser's MovieCreator, and the output's track boxes are read
 * with IsoFile. The tests compare each output track's duration and sample count with its input,
 * keyed by handler type. They also check the progress callback and that a failed remux leaves no
 * output file.
 */
package com.privalor.app.remux

import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.mp4parser.IsoFile
import org.mp4parser.boxes.iso14496.part12.TrackBox
import org.mp4parser.muxer.FileRandomAccessSourceImpl
import org.mp4parser.muxer.container.mp4.MovieCreator

/** 纯 JVM 测试：remux src/test/resources 下的 ffmpeg 小样（分片 MP4）。 */
class DashRemuxerTest {
    @get:Rule val tmp = TemporaryFolder()

    private val video = res("video.m4s")
    private val audio = res("audio.m4s")

    private fun res(n: String) = File(javaClass.getResource("/$n")!!.toURI()).path

    /** 输入（分片）唯一轨道的时长（秒）与样本数。 */
    private fun input(path: String) = RandomAccessFile(path, "r").use { raf ->
        FileInputStream(path).use { fis ->
            val t = MovieCreator.build(fis.channel, FileRandomAccessSourceImpl(raf), "in").tracks.single()
            // Converts media time units to seconds by dividing by the track timescale.
            t.duration.toDouble() / t.trackMetaData.timescale to t.samples.size
        }
    }

    /** 输出的轨道：handler → (时长秒, 样本数)。 */
    private fun output(path: String) = IsoFile(path).use { iso ->
        iso.movieBox.getBoxes(TrackBox::class.java).map { tb ->
            val mdia = tb.mediaBox
            val mdhd = mdia.mediaHeaderBox
            // The handler type is "vide" or "soun", so the pairs can be looked up by track kind.
            mdia.handlerBox.handlerType to
                (mdhd.duration.toDouble() / mdhd.timescale to mdia.mediaInformationBox.sampleTableBox.sampleSizeBox.sampleCount.toInt())
        }
    }

    private fun assertTrack(expected: Pair<Double, Int>, actual: Pair<Double, Int>?) {
        // Checks that the sample itself is about 2 seconds long, so the comparison below runs on
        // known input.
        assertEquals(2.0, expected.first, 0.1)
        assertEquals(expected.first, actual!!.first, 0.01)
        assertEquals(expected.second, actual.second)
    }

    @Test fun videoAndAudio() {
        val out = tmp.root.resolve("out.mp4").path
        val progress = mutableListOf<Double>()
        DashRemuxer.remux(video, audio, out) { progress += it }
        val tracks = output(out)
        assertEquals(listOf("vide", "soun"), tracks.map { it.first })
        assertTrack(input(video), tracks.toMap()["vide"])
        assertTrack(input(audio), tracks.toMap()["soun"])
        assertEquals(1.0, progress.last(), 0.0)
        // Progress values must never decrease and must stay within 0 to 1, ending at exactly 1.0.
        assertTrue(progress.zipWithNext().all { (a, b) -> b >= a })
        assertTrue(progress.all { it in 0.0..1.0 })
    }

    @Test fun videoOnly() {
        val out = tmp.root.resolve("v.mp4").path
        DashRemuxer.remux(video, null, out) {}
        val tracks = output(out)
        assertEquals(listOf("vide"), tracks.map { it.first })
        assertTrack(input(video), tracks.toMap()["vide"])
    }

    @Test fun missingInputThrows() {
        val out = tmp.root.resolve("x.mp4")
        // Three failing cases: no video path, a video file that does not exist, and an audio file
        // that does not exist.
        for ((v, a) in listOf(null to audio, tmp.root.resolve("none.m4s").path to audio, video to "/nonexistent/audio.m4s")) {
            assertTrue(runCatching { DashRemuxer.remux(v, a, out.path) {} }.isFailure)
            assertFalse(out.exists())
        }
    }
}
