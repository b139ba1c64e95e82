/*
 * Loads the native library the first time core is touched, then forwards scan and name-preview
 * calls to that single CacheCore instance.
 */
package com.privalor.app

import uniffi.privalor_android.CacheCore
import uniffi.privalor_android.CoreException
import uniffi.privalor_android.NamePreview
import uniffi.privalor_android.ScanReport

object Core {
    // 首次使用时才加载本地库。
    val core: CacheCore by lazy {
        System.loadLibrary("privalor_android")
        CacheCore()
    }

    fun scan(roots: List<String>): ScanReport = core.scan(roots)

    /**
     * Callers must handle CoreException raised by the native preview.
     */
    @Throws(CoreException::class)
    fun previewName(entryRoot: String, normalTpl: String, bangumiTpl: String): NamePreview =
        core.previewName(entryRoot, normalTpl, bangumiTpl)

}
