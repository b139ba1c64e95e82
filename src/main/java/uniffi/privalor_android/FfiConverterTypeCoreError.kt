package uniffi.privalor_android

import java.nio.ByteBuffer

public object FfiConverterTypeCoreError : FfiConverterRustBuffer<CoreException> {
    override fun read(buf: ByteBuffer): CoreException {
        // The variant tag must match the numbering used in write; 1 is EntryNotFound, and any
        // other tag throws.
        return when(buf.getInt()) {
            1 -> CoreException.EntryNotFound(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }

    }

    override fun allocationSize(value: CoreException): ULong {
        // For example, path "a/b" reserves 4 + (3*3 + 4) = 17 bytes.
        return when(value) {
            is CoreException.EntryNotFound -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.`path`)
            )
        }
    }

    override fun write(value: CoreException, buf: ByteBuffer) {
        when(value) {
            is CoreException.EntryNotFound -> {
                // The tag is written before the fields, so read can choose the variant first.
                buf.putInt(1)
                FfiConverterString.write(value.`path`, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }

}
