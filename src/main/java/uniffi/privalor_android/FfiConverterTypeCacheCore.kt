/*
 * Carries CacheCore objects across the native boundary as pointers: lower returns the pointer from
 * uniffiClonePointer, lift wraps a pointer in a new CacheCore, and read and write store it in a
 * ByteBuffer as a long.
 */
package uniffi.privalor_android

import com.sun.jna.Pointer
import java.nio.ByteBuffer

internal object FfiConverterTypeCacheCore : FfiConverter<CacheCore, Pointer> {
    override fun lower(value: CacheCore): Pointer {
        return value.uniffiClonePointer()
    }

    override fun lift(value: Pointer): CacheCore {
        return CacheCore(value)
    }

    override fun read(buf: ByteBuffer): CacheCore {
        // Pointers are passed as 8-byte values.
        return lift(Pointer(buf.getLong()))
    }

    /**
     * Always 8, the width of that long.
     */
    override fun allocationSize(value: CacheCore): ULong = 8UL

    override fun write(value: CacheCore, buf: ByteBuffer) {
        // Pointers are passed as 8-byte values.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
