/*
 * Copies the samples of a video fragment file and an optional audio fragment file into one new MP4
 * without re-encoding. remux takes the first vide track and, if an audio path is given, the first
 * soun track, builds the container and writes it through Counting, which turns bytes written into
 * progress fractions. Streams opened by track stay in the shared list until writing ends. Any
 * exception deletes the output file and is rethrown.
 */
package com.privalor.app.remux

import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.WritableByteChannel
import org.mp4parser.muxer.FileRandomAccessSourceImpl
import org.mp4parser.muxer.Movie
import org.mp4parser.muxer.Track
import org.mp4parser.muxer.builder.DefaultMp4Builder
import org.mp4parser.muxer.container.mp4.MovieCreator

/**
 * DASH 缓存（video.m4s + audio.m4s，分片 MP4）无损封装为普通 MP4：样本原样拷贝，不重编码。
 * 输入缺失或读不出轨道时抛异常（ConvertEngine 据此标记失败）。
 */
object DashRemuxer {
    fun remux(video: String?, audio: String?, outPath: String, onProgress: (Double) -> Unit) {
        // MovieCreator.build(path) leaks its RandomAccessFile, so inputs are opened here and
        // closed after writing (samples are read lazily while the container is written).
        val open = mutableListOf<Closeable>()
        val out = File(outPath)
        try {
            val movie = Movie()
            movie.addTrack(track(video ?: throw IOException("缺少视频流"), "vide", open))
            audio?.let { movie.addTrack(track(it, "soun", open)) }
            val container = DefaultMp4Builder().build(movie)
            // Sum of the top-level box sizes, raised to at least 1 so Counting never divides by
            // zero; boxes of 200 and 800 bytes give a total of 1000.
            val total = container.boxes.sumOf { it.size }.coerceAtLeast(1L)
            onProgress(0.0)
            FileOutputStream(out).channel.use { container.writeContainer(Counting(it, total, onProgress)) }
            onProgress(1.0)
        } catch (e: Exception) {
            out.delete() // 不留半截文件
            throw e
        } finally {
            // Closed in reverse order of opening; runCatching keeps one failed close from skipping
            // the rest or replacing the exception already being thrown.
            open.asReversed().forEach { runCatching { it.close() } }
        }
    }

    /** 打开一个分片 MP4，取第一条 handler 类型（vide/soun）的轨道。 */
    private fun track(path: String, handler: String, open: MutableList<Closeable>): Track {
        val fis = FileInputStream(path).also { open += it }
        val raf = RandomAccessFile(path, "r").also { open += it }
        val movie = MovieCreator.build(fis.channel, FileRandomAccessSourceImpl(raf), File(path).name)
        return movie.tracks.firstOrNull { it.handler == handler }
            ?: throw IOException("$path: 无 $handler 轨道")
    }

    /** 计数写出的字节，按顶层 box 总大小报告进度（单调，约每 1% 一次）。 */
    private class Counting(
        private val ch: WritableByteChannel,
        private val total: Long,
        private val onProgress: (Double) -> Unit,
    ) : WritableByteChannel by ch {
        private var written = 0L
        private var last = 0.0

        override fun write(src: ByteBuffer): Int {
            val n = ch.write(src)
            written += n
            val f = minOf(1.0, written.toDouble() / total)
            // A report needs a gain of 0.01 over the last reported fraction: with a total of 1000
            // and 4-byte writes, reports come at 12 bytes, then at 24 bytes.
            if (f - last >= 0.01) { last = f; onProgress(f) }
            return n
        }
    }
}
