/*
 * A mutable record returned by previewName and planNames; video, audio and durationMs may be null,
 * and problems is a list of strings.
 */
package uniffi.privalor_android

// 转换前的命名预览；entryRoot 与 scan 给出的 root 是同一个字符串。
data class NamePreview (
    var `name`: kotlin.String, 
    var `entryRoot`: kotlin.String, 
    var `convertible`: kotlin.Boolean, 
    var `incomplete`: kotlin.Boolean, 
    var `problems`: List<kotlin.String>, 
    var `video`: kotlin.String?, 
    var `audio`: kotlin.String?, 
    var `isLegacy`: kotlin.Boolean, 
    var `durationMs`: kotlin.ULong?, 
    var `sizeBytes`: kotlin.ULong
)
{
    companion object
}
