/*
 * Encodes nullable UInt, ULong, Long and String values inside a RustBuffer by putting a flag byte
 * before the wrapped converter's own encoding. All four objects follow the same pattern, so read,
 * allocationSize and write must stay in step for each one.
 */
package uniffi.privalor_android

import java.nio.ByteBuffer

// An Option is a 1-byte flag (0 = null), followed by the value when the flag is 1.

internal object FfiConverterOptionalUInt : FfiConverterRustBuffer<kotlin.UInt?> {
    /**
     * Only a zero flag means null; any other flag byte counts as present, and the inner value is
     * read next.
     */
    override fun read(buf: ByteBuffer): kotlin.UInt? = if (buf.get().toInt() == 0) null else FfiConverterUInt.read(buf)
    /**
     * One flag byte plus the inner size: null needs 1 byte, and a UInt needs 1 + 4 = 5.
     */
    override fun allocationSize(value: kotlin.UInt?): ULong = if (value == null) 1UL else 1UL + FfiConverterUInt.allocationSize(value)
    override fun write(value: kotlin.UInt?, buf: ByteBuffer) {
        // The flag goes first so that read can decide before it touches the value bytes.
        if (value == null) buf.put(0) else { buf.put(1); FfiConverterUInt.write(value, buf) }
    }
}

internal object FfiConverterOptionalULong : FfiConverterRustBuffer<kotlin.ULong?> {
    override fun read(buf: ByteBuffer): kotlin.ULong? = if (buf.get().toInt() == 0) null else FfiConverterULong.read(buf)
    override fun allocationSize(value: kotlin.ULong?): ULong = if (value == null) 1UL else 1UL + FfiConverterULong.allocationSize(value)
    override fun write(value: kotlin.ULong?, buf: ByteBuffer) {
        if (value == null) buf.put(0) else { buf.put(1); FfiConverterULong.write(value, buf) }
    }
}

internal object FfiConverterOptionalLong : FfiConverterRustBuffer<kotlin.Long?> {
    override fun read(buf: ByteBuffer): kotlin.Long? = if (buf.get().toInt() == 0) null else FfiConverterLong.read(buf)
    override fun allocationSize(value: kotlin.Long?): ULong = if (value == null) 1UL else 1UL + FfiConverterLong.allocationSize(value)
    override fun write(value: kotlin.Long?, buf: ByteBuffer) {
        if (value == null) buf.put(0) else { buf.put(1); FfiConverterLong.write(value, buf) }
    }
}

internal object FfiConverterOptionalString : FfiConverterRustBuffer<kotlin.String?> {
    /**
     * The present case delegates to FfiConverterString, so the size and layout are whatever that
     * converter writes.
     */
    override fun read(buf: ByteBuffer): kotlin.String? = if (buf.get().toInt() == 0) null else FfiConverterString.read(buf)
    override fun allocationSize(value: kotlin.String?): ULong = if (value == null) 1UL else 1UL + FfiConverterString.allocationSize(value)
    override fun write(value: kotlin.String?, buf: ByteBuffer) {
        if (value == null) buf.put(0) else { buf.put(1); FfiConverterString.write(value, buf) }
    }
}
