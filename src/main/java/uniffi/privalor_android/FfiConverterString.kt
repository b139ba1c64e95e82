package uniffi.privalor_android

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

// FFI converter for String.

internal object FfiConverterString : FfiConverter<String, RustBuffer.ByValue> {
    /**
     * The buffer is freed in finally, so it is released even if copying its bytes throws; it must
     * not be used after lift returns.
     */
    override fun lift(value: RustBuffer.ByValue): String {
        try {
            val byteArr = ByteArray(value.len.toInt())
            value.asByteBuffer()!!.get(byteArr)
            return byteArr.toString(Charsets.UTF_8)
        } finally {
            RustBuffer.free(value)
        }
    }

    override fun read(buf: ByteBuffer): String {
        // The layout is a 4-byte length prefix followed by that many UTF-8 bytes, the same layout
        // write produces.
        val len = buf.int
        val byteArr = ByteArray(len)
        buf.get(byteArr)
        return byteArr.toString(Charsets.UTF_8)
    }

    fun toUtf8(value: String): ByteBuffer =
        // Make sure we don't have invalid UTF-16, check for lone surrogates.
        Charsets.UTF_8.newEncoder().run {
            // With REPORT, encode throws on lone surrogates instead of silently substituting a
            // replacement character.
            onMalformedInput(CodingErrorAction.REPORT)
            encode(CharBuffer.wrap(value))
        }

    override fun lower(value: String): RustBuffer.ByValue =
        toUtf8(value)
            .let { byteBuf ->
                RustBuffer.alloc(byteBuf.limit().toULong()).apply {
                    asByteBuffer()!!.put(byteBuf)
                }
            }

    // Upper bound: 3 bytes per UTF-16 code unit once encoded, plus 4 bytes for the length prefix.
    override fun allocationSize(value: String): ULong = value.length.toULong() * 3UL + 4UL

    override fun write(value: String, buf: ByteBuffer) {
        toUtf8(value).let {
            // The prefix is the encoded byte count, not value.length: "é" writes 2.
            buf.putInt(it.limit())
            buf.put(it)
        }
    }
}
