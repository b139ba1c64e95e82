package com.privalor.app.output

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.IOException
import java.io.OutputStream

/**
 * 经 MediaStore 把转换结果写进相册：Movies/PrivaLor/<name>.mp4。
 * plan 先查重（同目录同名即跳过），否则插入一条 IS_PENDING 行；写完 publish，失败 fail。
 */
object MediaStoreWriter {
    private const val DIR = "PrivaLor"
    private const val MIME = "video/mp4"

    sealed class Decision {
        /** 目标目录里已有同名文件：不再写。 */
        object SkipExisting : Decision()

        /** 已插入待写（IS_PENDING=1）的行，往 uri 里写。 */
        data class Write(val uri: Uri) : Decision()
    }

    /** 设置页显示的输出目录（相对外部存储根）。 */
    fun dirHint(): String = "${Environment.DIRECTORY_MOVIES}/$DIR"

    private fun collection(): Uri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

    /** RELATIVE_PATH with the trailing slash, as a device stores it. */
    private fun relativePath(subDir: String?): String {
        val sub = subDir?.trim('/')?.takeIf { it.isNotEmpty() }
        return if (sub == null) "${dirHint()}/" else "${dirHint()}/$sub/"
    }

    fun plan(context: Context, name: String, subDir: String?): Decision {
        val resolver = context.contentResolver
        val displayName = "$name.mp4"
        val relPath = relativePath(subDir)
        val exists = resolver.query(
            collection(),
            arrayOf(MediaStore.Video.Media._ID),
            "${MediaStore.Video.Media.DISPLAY_NAME}=? AND ${MediaStore.Video.Media.RELATIVE_PATH}=?",
            arrayOf(displayName, relPath),
            null,
        )?.use { it.moveToFirst() } ?: false
        if (exists) return Decision.SkipExisting
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Video.Media.MIME_TYPE, MIME)
            put(MediaStore.Video.Media.RELATIVE_PATH, relPath)
            put(MediaStore.Video.Media.IS_PENDING, 1)
        }
        // An insert the provider refuses is an error of this task, not a skip.
        val uri = resolver.insert(collection(), values)
            ?: throw IOException("MediaStore insert failed: $relPath$displayName")
        return Decision.Write(uri)
    }

    /** 待写行的输出流（新插入的行，文件为空）。 */
    fun openPendingOutput(context: Context, uri: Uri): OutputStream? =
        context.contentResolver.openOutputStream(uri)

    /** 写完：清 IS_PENDING，文件对相册可见。 */
    fun publish(context: Context, uri: Uri) {
        val values = ContentValues().apply { put(MediaStore.Video.Media.IS_PENDING, 0) }
        context.contentResolver.update(uri, values, null, null)
    }

    /** 失败：删掉这一行（连同写了一半的文件）。 */
    fun fail(context: Context, uri: Uri) {
        // Best effort: the task is already failing, so a refused delete is not raised over it.
        runCatching { context.contentResolver.delete(uri, null, null) }
    }
}
