// Stand-in for Android's media provider (authority "media"), used by the tests and the start
// under Robolectric. Robolectric's own media provider keeps its rows in SQLite from Robolectric's
// native runtime, which the pinned nativeruntime-dist-compat 1.0.19 lacks for Linux on Arm; this
// one keeps rows in memory and files in a folder, with just what MediaStoreWriter reaches.
// Register it with Robolectric.setupContentProvider(MediaProviderStub::class.java, "media").
package com.privalor.app.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.BaseColumns
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

class MediaProviderStub : ContentProvider() {
    private val rows = LinkedHashMap<Long, ContentValues>()
    private var nextId = 1L
    private lateinit var dir: File

    override fun onCreate(): Boolean {
        dir = File(context!!.cacheDir, "media-stub").apply { mkdirs() }
        return true
    }

    /** Row id of an item uri (content://media/<volume>/video/media/<id>), else null. */
    private fun idOf(uri: Uri): Long? = uri.lastPathSegment?.toLongOrNull()

    /** The row's file: <dir>/<id>/<DISPLAY_NAME>. */
    private fun fileOf(id: Long, row: ContentValues): File =
        File(File(dir, id.toString()), row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "file")

    override fun insert(uri: Uri, values: ContentValues?): Uri = synchronized(this) {
        val id = nextId++
        val row = ContentValues(values ?: ContentValues())
        row.put(MediaStore.MediaColumns.DATA, fileOf(id, row).absolutePath)
        rows[id] = row
        ContentUris.withAppendedId(uri, id)
    }

    /** Parses only "col=? AND col=?" (any number of terms) against the selection args. */
    private fun matcher(selection: String?, args: Array<out String>?): (ContentValues) -> Boolean {
        if (selection.isNullOrBlank()) return { true }
        val cols = selection.split(Regex("\\s+AND\\s+", RegexOption.IGNORE_CASE)).map { term ->
            val m = Regex("\\s*(\\w+)\\s*=\\s*\\?\\s*").matchEntire(term)
                ?: throw IllegalArgumentException("unsupported selection: $selection")
            m.groupValues[1]
        }
        require(args != null && args.size == cols.size) { "selection args do not match: $selection" }
        return { row -> cols.indices.all { row.getAsString(cols[it]) == args[it] } }
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor = synchronized(this) {
        val match = matcher(selection, selectionArgs)
        val id = idOf(uri)
        val hits = rows.filter { (k, v) -> (id == null || k == id) && match(v) }
        // No projection: _id and every column that some row holds.
        val cols = projection?.toList()
            ?: (listOf(BaseColumns._ID) + rows.values.flatMap { it.keySet() }.distinct())
        val cursor = MatrixCursor(cols.toTypedArray())
        hits.forEach { (k, v) ->
            cursor.addRow(cols.map { c -> if (c == BaseColumns._ID) k else v.get(c) })
        }
        cursor
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        synchronized(this) {
            val row = idOf(uri)?.let { rows[it] } ?: return 0
            if (values != null) row.putAll(values)
            return 1
        }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        synchronized(this) {
            val id = idOf(uri) ?: return 0
            val row = rows.remove(id) ?: return 0
            fileOf(id, row).parentFile?.deleteRecursively()
            return 1
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = synchronized(this) {
            val id = idOf(uri) ?: throw FileNotFoundException("not an item: $uri")
            fileOf(id, rows[id] ?: throw FileNotFoundException("no row: $uri"))
        }
        file.parentFile?.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? {
        val id = idOf(uri) ?: return "vnd.android.cursor.dir/video"
        return synchronized(this) { rows[id]?.getAsString(MediaStore.MediaColumns.MIME_TYPE) }
    }
}
