package uniffi.privalor_android

import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteOrder

/**
 * A byte buffer owned by Rust: capacity, current length and data pointer. Every buffer that Kotlin
 * receives or allocates must be handed back to Rust (a call argument, or free).
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    // capacity and len are u64 on the Rust side; the JVM only has signed Long.
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    class ByValue : RustBuffer(), Structure.ByValue

    companion object {
        internal fun alloc(size: ULong = 0UL) = uniffiRustCall { status ->
            UniffiLib.INSTANCE.ffi_privalor_android_rustbuffer_alloc(size.toLong(), status)
        }.also {
            if (it.data == null) throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=$size)")
        }

        internal fun free(buf: RustBuffer.ByValue) = uniffiRustCall { status ->
            UniffiLib.INSTANCE.ffi_privalor_android_rustbuffer_free(buf, status)
        }
    }

    // 序列化格式一律大端。
    fun asByteBuffer() =
        this.data?.getByteBuffer(0, this.len)?.also { it.order(ByteOrder.BIG_ENDIAN) }
}
