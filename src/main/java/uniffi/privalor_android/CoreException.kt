package uniffi.privalor_android

// 核心返回的错误；Rust 端为 CoreError。
sealed class CoreException : kotlin.Exception() {
    // The entry folder has no readable entry.json.
    class EntryNotFound(val `path`: kotlin.String) : CoreException() {
        override val message
            get() = "path=${`path`}"
    }

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<CoreException> {
        override fun lift(error_buf: RustBuffer.ByValue): CoreException = FfiConverterTypeCoreError.lift(error_buf)
    }
}
