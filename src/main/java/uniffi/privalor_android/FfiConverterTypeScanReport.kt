/*
 * Serializes a ScanReport as its entries list followed directly by its unrecognized list, with no
 * extra framing.
 */
package uniffi.privalor_android

import java.nio.ByteBuffer

internal object FfiConverterTypeScanReport: FfiConverterRustBuffer<ScanReport> {
    override fun read(buf: ByteBuffer): ScanReport {
        return ScanReport(
            entries = FfiConverterSequenceTypeEntryInfo.read(buf),
            unrecognized = FfiConverterSequenceString.read(buf),
        )
    }

    override fun allocationSize(value: ScanReport): ULong = (
            FfiConverterSequenceTypeEntryInfo.allocationSize(value.entries)
            + FfiConverterSequenceString.allocationSize(value.unrecognized)
    )

    /**
     * Writing must keep read's order, entries first and then unrecognized, because the fields
     * carry no tags.
     */
    override fun write(value: ScanReport, buf: ByteBuffer) {
        FfiConverterSequenceTypeEntryInfo.write(value.entries, buf)
        FfiConverterSequenceString.write(value.unrecognized, buf)
    }
}
