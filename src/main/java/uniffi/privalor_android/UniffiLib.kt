/*
 * Binds the native library's functions through JNA and holds the shared cleaner. Each function
 * takes a UniffiRustCallStatus as its last argument; Rust writes the outcome into it, and
 * uniffiRustCall checks it.
 */
package uniffi.privalor_android

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

// JNA 接口：只声明用到的 C 函数，签名与 uniffi 0.28 为本 crate 生成的一致。
internal interface UniffiLib : Library {
    companion object {
        /**
         * The library is loaded on the first use of INSTANCE, so a missing or unloadable library
         * fails at that first call rather than when the class loads.
         */
        internal val INSTANCE: UniffiLib by lazy {
            Native.load("privalor_android", UniffiLib::class.java)
        }

        // Frees Rust objects whose Kotlin handle became unreachable (works on the JVM and Android).
        internal val CLEANER by lazy { com.sun.jna.internal.Cleaner.getCleaner() }
    }

    /**
     * Returns a new pointer to the same object; CacheCore passes such clones to its method calls,
     * which consume them.
     */
    fun uniffi_privalor_android_fn_clone_cachecore(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus): Pointer
    fun uniffi_privalor_android_fn_free_cachecore(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus): Unit
    fun uniffi_privalor_android_fn_constructor_cachecore_new(uniffi_out_err: UniffiRustCallStatus): Pointer
    fun uniffi_privalor_android_fn_method_cachecore_plan_names(ptr: Pointer, roots: RustBuffer.ByValue, normalTpl: RustBuffer.ByValue, bangumiTpl: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_privalor_android_fn_method_cachecore_preview_name(ptr: Pointer, entryRoot: RustBuffer.ByValue, normalTpl: RustBuffer.ByValue, bangumiTpl: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_privalor_android_fn_method_cachecore_scan(ptr: Pointer, roots: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun ffi_privalor_android_rustbuffer_alloc(size: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun ffi_privalor_android_rustbuffer_free(buf: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Unit
}
