/*
 * A mutable record returned by scan and lifted by FfiConverterTypeScanReport.
 */
package uniffi.privalor_android

// 一次扫描的结果：识别出的条目，以及 entry.json 缺失或无法解析的文件夹。
data class ScanReport (
    var `entries`: List<EntryInfo>, 
    var `unrecognized`: List<kotlin.String>
)
{
    companion object
}
