/*
 * Serializes lists of strings, EntryInfo and NamePreview by writing the count as a signed Int,
 * then each item through its element converter.
 */
package uniffi.privalor_android

import java.nio.ByteBuffer

// A sequence is a 4-byte item count followed by the items.

internal object FfiConverterSequenceString : FfiConverterRustBuffer<List<kotlin.String>> {
    /**
     * The count is read first and the items follow in order; a negative count makes List throw.
     */
    override fun read(buf: ByteBuffer): List<kotlin.String> = List(buf.getInt()) { FfiConverterString.read(buf) }
    /**
     * 4 count bytes plus each element's size, so an empty list needs exactly 4 bytes.
     */
    override fun allocationSize(value: List<kotlin.String>): ULong = 4UL + value.map { FfiConverterString.allocationSize(it) }.sum()
    override fun write(value: List<kotlin.String>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { FfiConverterString.write(it, buf) }
    }
}

internal object FfiConverterSequenceTypeEntryInfo : FfiConverterRustBuffer<List<EntryInfo>> {
    /**
     * Each EntryInfo is read by FfiConverterTypeEntryInfo, which must consume exactly its own
     * bytes for the next item to line up.
     */
    override fun read(buf: ByteBuffer): List<EntryInfo> = List(buf.getInt()) { FfiConverterTypeEntryInfo.read(buf) }
    override fun allocationSize(value: List<EntryInfo>): ULong = 4UL + value.map { FfiConverterTypeEntryInfo.allocationSize(it) }.sum()
    override fun write(value: List<EntryInfo>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { FfiConverterTypeEntryInfo.write(it, buf) }
    }
}

internal object FfiConverterSequenceTypeNamePreview : FfiConverterRustBuffer<List<NamePreview>> {
    override fun read(buf: ByteBuffer): List<NamePreview> = List(buf.getInt()) { FfiConverterTypeNamePreview.read(buf) }
    override fun allocationSize(value: List<NamePreview>): ULong = 4UL + value.map { FfiConverterTypeNamePreview.allocationSize(it) }.sum()
    override fun write(value: List<NamePreview>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { FfiConverterTypeNamePreview.write(it, buf) }
    }
}
