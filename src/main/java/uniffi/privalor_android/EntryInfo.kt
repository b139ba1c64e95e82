/*
 * Holds one cached entry's summary as a data class: root paths, titles, episode and video
 * identifiers, quality, byte counts, status flags, a problem list and dimensions. Equality,
 * hashCode and copy cover all constructor properties, and all are var, so changing one changes the
 * hash; avoid mutating an instance while it is a hash-map key or set member.
 */
package uniffi.privalor_android

// 一条缓存条目的完整摘要。
data class EntryInfo (
    var `root`: kotlin.String, 
    var `sourceRoot`: kotlin.String, 
    var `title`: kotlin.String?, 
    var `part`: kotlin.String?, 
    var `page`: kotlin.UInt?, 
    var `avid`: kotlin.Long?, 
    var `bvid`: kotlin.String?, 
    var `cid`: kotlin.Long?, 
    var `seasonTitle`: kotlin.String?, 
    var `epIndex`: kotlin.String?, 
    var `epTitle`: kotlin.String?, 
    var `epId`: kotlin.Long?, 
    var `quality`: kotlin.String, 
    var `qualityRank`: kotlin.UInt?, 
    var `durationMs`: kotlin.ULong?, 
    var `bytesOnDisk`: kotlin.ULong, 
    var `totalBytes`: kotlin.ULong?, 
    var `isCompleted`: kotlin.Boolean, 
    var `hasAudio`: kotlin.Boolean, 
    var `isBangumi`: kotlin.Boolean, 
    var `problems`: List<kotlin.String>, 
    var `convertible`: kotlin.Boolean, 
    var `hasCover`: kotlin.Boolean, 
    var `ownerName`: kotlin.String?, 
    var `danmakuCount`: kotlin.ULong?, 
    var `createStampMs`: kotlin.ULong?, 
    var `width`: kotlin.UInt?, 
    var `height`: kotlin.UInt?
)
{
    /**
     * Has no members; it still lets code write EntryInfo.Companion and declare extension functions
     * on it.
     */
    companion object
}
