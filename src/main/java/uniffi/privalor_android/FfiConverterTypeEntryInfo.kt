/*
 * Serializes EntryInfo records into a ByteBuffer field by field and reads them back, handing each
 * field to the converter for its type: strings, optionals, unsigned numbers, booleans and the
 * string list problems. The format has no field names or tags, so read, allocationSize and write
 * must keep the same 28 fields in the same order, and any change to EntryInfo has to be made in
 * all three.
 */
package uniffi.privalor_android

import java.nio.ByteBuffer

internal object FfiConverterTypeEntryInfo: FfiConverterRustBuffer<EntryInfo> {
    /**
     * Kotlin evaluates named arguments in the order they are written, so the order of the lines
     * below, not EntryInfo's parameter order, is the order in which bytes are taken from buf; each
     * converter moves buf past its own field before the next one reads.
     */
    override fun read(buf: ByteBuffer): EntryInfo {
        return EntryInfo(
            root = FfiConverterString.read(buf),
            sourceRoot = FfiConverterString.read(buf),
            title = FfiConverterOptionalString.read(buf),
            part = FfiConverterOptionalString.read(buf),
            page = FfiConverterOptionalUInt.read(buf),
            avid = FfiConverterOptionalLong.read(buf),
            bvid = FfiConverterOptionalString.read(buf),
            cid = FfiConverterOptionalLong.read(buf),
            seasonTitle = FfiConverterOptionalString.read(buf),
            epIndex = FfiConverterOptionalString.read(buf),
            epTitle = FfiConverterOptionalString.read(buf),
            epId = FfiConverterOptionalLong.read(buf),
            quality = FfiConverterString.read(buf),
            qualityRank = FfiConverterOptionalUInt.read(buf),
            durationMs = FfiConverterOptionalULong.read(buf),
            bytesOnDisk = FfiConverterULong.read(buf),
            totalBytes = FfiConverterOptionalULong.read(buf),
            isCompleted = FfiConverterBoolean.read(buf),
            hasAudio = FfiConverterBoolean.read(buf),
            isBangumi = FfiConverterBoolean.read(buf),
            problems = FfiConverterSequenceString.read(buf),
            convertible = FfiConverterBoolean.read(buf),
            hasCover = FfiConverterBoolean.read(buf),
            ownerName = FfiConverterOptionalString.read(buf),
            danmakuCount = FfiConverterOptionalULong.read(buf),
            createStampMs = FfiConverterOptionalULong.read(buf),
            width = FfiConverterOptionalUInt.read(buf),
            height = FfiConverterOptionalUInt.read(buf),
        )
    }

    /**
     * Adds up each field's size from its converter; string parts use FfiConverterString's bound of
     * 3 bytes per UTF-16 unit plus a 4-byte length, so a root of "abc" counts 13 bytes while write
     * puts only 7, and the total can exceed the bytes actually written.
     */
    override fun allocationSize(value: EntryInfo): ULong = (
            FfiConverterString.allocationSize(value.root)
            + FfiConverterString.allocationSize(value.sourceRoot)
            + FfiConverterOptionalString.allocationSize(value.title)
            + FfiConverterOptionalString.allocationSize(value.part)
            + FfiConverterOptionalUInt.allocationSize(value.page)
            + FfiConverterOptionalLong.allocationSize(value.avid)
            + FfiConverterOptionalString.allocationSize(value.bvid)
            + FfiConverterOptionalLong.allocationSize(value.cid)
            + FfiConverterOptionalString.allocationSize(value.seasonTitle)
            + FfiConverterOptionalString.allocationSize(value.epIndex)
            + FfiConverterOptionalString.allocationSize(value.epTitle)
            + FfiConverterOptionalLong.allocationSize(value.epId)
            + FfiConverterString.allocationSize(value.quality)
            + FfiConverterOptionalUInt.allocationSize(value.qualityRank)
            + FfiConverterOptionalULong.allocationSize(value.durationMs)
            + FfiConverterULong.allocationSize(value.bytesOnDisk)
            + FfiConverterOptionalULong.allocationSize(value.totalBytes)
            + FfiConverterBoolean.allocationSize(value.isCompleted)
            + FfiConverterBoolean.allocationSize(value.hasAudio)
            + FfiConverterBoolean.allocationSize(value.isBangumi)
            + FfiConverterSequenceString.allocationSize(value.problems)
            + FfiConverterBoolean.allocationSize(value.convertible)
            + FfiConverterBoolean.allocationSize(value.hasCover)
            + FfiConverterOptionalString.allocationSize(value.ownerName)
            + FfiConverterOptionalULong.allocationSize(value.danmakuCount)
            + FfiConverterOptionalULong.allocationSize(value.createStampMs)
            + FfiConverterOptionalUInt.allocationSize(value.width)
            + FfiConverterOptionalUInt.allocationSize(value.height)
    )

    /**
     * Writes fields in exactly the order read takes them; buf must have room from its current
     * position, since a ByteBuffer put past its limit throws.
     */
    override fun write(value: EntryInfo, buf: ByteBuffer) {
        // root and sourceRoot are non-optional strings, each written as a 4-byte length followed
        // by its UTF-8 bytes.
        FfiConverterString.write(value.root, buf)
        FfiConverterString.write(value.sourceRoot, buf)
        FfiConverterOptionalString.write(value.title, buf)
        FfiConverterOptionalString.write(value.part, buf)
        FfiConverterOptionalUInt.write(value.page, buf)
        FfiConverterOptionalLong.write(value.avid, buf)
        FfiConverterOptionalString.write(value.bvid, buf)
        FfiConverterOptionalLong.write(value.cid, buf)
        FfiConverterOptionalString.write(value.seasonTitle, buf)
        FfiConverterOptionalString.write(value.epIndex, buf)
        FfiConverterOptionalString.write(value.epTitle, buf)
        FfiConverterOptionalLong.write(value.epId, buf)
        FfiConverterString.write(value.quality, buf)
        FfiConverterOptionalUInt.write(value.qualityRank, buf)
        FfiConverterOptionalULong.write(value.durationMs, buf)
        // bytesOnDisk, unlike totalBytes on the next line, is not optional, so a value is written
        // for every entry.
        FfiConverterULong.write(value.bytesOnDisk, buf)
        FfiConverterOptionalULong.write(value.totalBytes, buf)
        FfiConverterBoolean.write(value.isCompleted, buf)
        FfiConverterBoolean.write(value.hasAudio, buf)
        FfiConverterBoolean.write(value.isBangumi, buf)
        // problems is the only list field and sits between booleans, so its encoding must match
        // what read expects at this same spot for the flags after it to decode.
        FfiConverterSequenceString.write(value.problems, buf)
        FfiConverterBoolean.write(value.convertible, buf)
        FfiConverterBoolean.write(value.hasCover, buf)
        FfiConverterOptionalString.write(value.ownerName, buf)
        FfiConverterOptionalULong.write(value.danmakuCount, buf)
        FfiConverterOptionalULong.write(value.createStampMs, buf)
        FfiConverterOptionalUInt.write(value.width, buf)
        // height is last, so buf's position after this call marks the end of the record for
        // anything written after it.
        FfiConverterOptionalUInt.write(value.height, buf)
    }
}
