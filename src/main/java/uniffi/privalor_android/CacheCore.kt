package uniffi.privalor_android

import com.sun.jna.Pointer
import java.lang.ref.Reference

/**
 * Handle to the Rust CacheCore (an Arc). Each call passes a fresh clone of the pointer, which the
 * Rust side consumes; the handle's own reference is freed by the cleaner once it is unreachable.
 */
class CacheCore(private val pointer: Pointer) {
    constructor() : this(
        uniffiRustCall { status -> UniffiLib.INSTANCE.uniffi_privalor_android_fn_constructor_cachecore_new(status) },
    )

    init {
        UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    // A nested class, so the clean action does not capture this.
    private class UniffiCleanAction(private val pointer: Pointer) : Runnable {
        override fun run() {
            uniffiRustCall { status -> UniffiLib.INSTANCE.uniffi_privalor_android_fn_free_cachecore(pointer, status) }
        }
    }

    fun uniffiClonePointer(): Pointer = uniffiRustCall { status ->
        UniffiLib.INSTANCE.uniffi_privalor_android_fn_clone_cachecore(pointer, status)
    }

    // Keeps this reachable until the call returns, so the cleaner cannot free the pointer mid-call.
    private inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R =
        try { block(uniffiClonePointer()) } finally { Reference.reachabilityFence(this) }

    fun scan(roots: List<String>): ScanReport = FfiConverterTypeScanReport.lift(
        callWithPointer {
            uniffiRustCall { status ->
                UniffiLib.INSTANCE.uniffi_privalor_android_fn_method_cachecore_scan(it, FfiConverterSequenceString.lower(roots), status)
            }
        },
    )

    @Throws(CoreException::class)
    fun previewName(entryRoot: String, normalTpl: String, bangumiTpl: String): NamePreview = FfiConverterTypeNamePreview.lift(
        callWithPointer {
            uniffiRustCallWithError(CoreException) { status ->
                UniffiLib.INSTANCE.uniffi_privalor_android_fn_method_cachecore_preview_name(
                    it, FfiConverterString.lower(entryRoot), FfiConverterString.lower(normalTpl), FfiConverterString.lower(bangumiTpl), status,
                )
            }
        },
    )

    fun planNames(roots: List<String>, normalTpl: String, bangumiTpl: String): List<NamePreview> = FfiConverterSequenceTypeNamePreview.lift(
        callWithPointer {
            uniffiRustCall { status ->
                UniffiLib.INSTANCE.uniffi_privalor_android_fn_method_cachecore_plan_names(
                    it, FfiConverterSequenceString.lower(roots), FfiConverterString.lower(normalTpl), FfiConverterString.lower(bangumiTpl), status,
                )
            }
        },
    )
}
