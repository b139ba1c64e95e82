/*
 * Serializes NamePreview records to and from a ByteBuffer by chaining per-type converters over ten
 * fields with no tags between them, so read, allocationSize and write must list the fields in the
 * same order.
 */
package uniffi.privalor_android

import java.nio.ByteBuffer

internal object FfiConverterTypeNamePreview: FfiConverterRustBuffer<NamePreview> {
    /**
     * Named arguments are evaluated as written, so this line order is the byte order taken from
     * buf.
     */
    override fun read(buf: ByteBuffer): NamePreview {
        return NamePreview(
            name = FfiConverterString.read(buf),
            entryRoot = FfiConverterString.read(buf),
            convertible = FfiConverterBoolean.read(buf),
            incomplete = FfiConverterBoolean.read(buf),
            problems = FfiConverterSequenceString.read(buf),
            video = FfiConverterOptionalString.read(buf),
            audio = FfiConverterOptionalString.read(buf),
            isLegacy = FfiConverterBoolean.read(buf),
            durationMs = FfiConverterOptionalULong.read(buf),
            sizeBytes = FfiConverterULong.read(buf),
        )
    }

    /**
     * Sums the fields' sizes; name and entryRoot use the string bound of 3 bytes per UTF-16 unit
     * plus 4, so a 10-character name counts 34 bytes however few it encodes to.
     */
    override fun allocationSize(value: NamePreview): ULong = (
            FfiConverterString.allocationSize(value.name)
            + FfiConverterString.allocationSize(value.entryRoot)
            + FfiConverterBoolean.allocationSize(value.convertible)
            + FfiConverterBoolean.allocationSize(value.incomplete)
            + FfiConverterSequenceString.allocationSize(value.problems)
            + FfiConverterOptionalString.allocationSize(value.video)
            + FfiConverterOptionalString.allocationSize(value.audio)
            + FfiConverterBoolean.allocationSize(value.isLegacy)
            + FfiConverterOptionalULong.allocationSize(value.durationMs)
            + FfiConverterULong.allocationSize(value.sizeBytes)
    )

    /**
     * Writes the same ten fields in read's order; sizeBytes, a plain ULong, comes last.
     */
    override fun write(value: NamePreview, buf: ByteBuffer) {
        FfiConverterString.write(value.name, buf)
        FfiConverterString.write(value.entryRoot, buf)
        FfiConverterBoolean.write(value.convertible, buf)
        FfiConverterBoolean.write(value.incomplete, buf)
        FfiConverterSequenceString.write(value.problems, buf)
        FfiConverterOptionalString.write(value.video, buf)
        FfiConverterOptionalString.write(value.audio, buf)
        FfiConverterBoolean.write(value.isLegacy, buf)
        FfiConverterOptionalULong.write(value.durationMs, buf)
        FfiConverterULong.write(value.sizeBytes, buf)
    }
}
