package com.privalor.app

import java.io.File

/**
 * Writes Bilibili offline-cache trees for tests: `<root>/<avid>/<part>/entry.json` and the stream
 * folder `<part>/<tag>/` (entry.json's type_tag) holding the stream files.
 */
object Fixtures {
    const val TAG = "64"

    /** DASH stream files: give real .m4s files to copy them in; null writes a small placeholder. */
    fun dash(video: File? = null, audio: File? = null, withAudio: Boolean = true): Map<String, File?> =
        buildMap { put("video.m4s", video); if (withAudio) put("audio.m4s", audio); put("index.json", null) }

    /** Writes one entry and returns its folder. streams: file name to the file to copy, or null. */
    fun entry(root: File, avid: String, part: String, json: String, streams: Map<String, File?> = dash(), tag: String = TAG): File {
        val dir = File(root, "$avid/$part").apply { mkdirs() }
        File(dir, "entry.json").writeText(json)
        File(dir, tag).mkdirs()
        streams.forEach { (name, src) ->
            val f = File(dir, "$tag/$name")
            if (src != null) src.copyTo(f, overwrite = true) else f.writeText(name)
        }
        return dir
    }

    /** entry.json of an ordinary video (稿件); mediaType 1 is the legacy blv format. */
    fun videoJson(
        title: String, part: String = "第一部分", page: Int = 1, avid: Long = 170001, cid: Long = 1001,
        completed: Boolean = true, mediaType: Int = 2, tag: String = TAG,
    ) = """{"media_type":$mediaType,"is_completed":$completed,"total_bytes":2048,"total_time_milli":125000,
        "type_tag":"$tag","quality_pithy_description":"720P","video_quality":64,"title":${str(title)},
        "avid":$avid,"bvid":"BV1xx411c7m$page","owner_name":"某UP","danmaku_count":42,
        "time_create_stamp":1700000000000,"cover":"http://i0.hdslb.com/c.jpg",
        "page_data":{"cid":$cid,"page":$page,"part":${str(part)},"width":1280,"height":720}}"""

    /** entry.json of a bangumi episode: the title is the season's. */
    fun bangumiJson(season: String, index: String, episode: String, epId: Long = 5000, completed: Boolean = true, tag: String = TAG) =
        """{"media_type":2,"is_completed":$completed,"total_bytes":4096,"total_time_milli":1440000,
        "type_tag":"$tag","quality_pithy_description":"1080P","prefered_video_quality":80,"title":${str(season)},
        "time_create_stamp":1700000000000,"cover":"",
        "ep":{"av_id":180001,"bvid":"BV1yy411c7mA","page":1,"episode_id":$epId,"index":${str(index)},
        "index_title":${str(episode)},"width":1920,"height":1080},"source":{"cid":2001}}"""

    // A JSON string literal: quotes, backslashes and control characters escaped.
    private fun str(s: String) = s.map { c ->
        when {
            c == '"' || c == '\\' -> "\\$c"
            c < ' ' -> "\\u%04x".format(c.code)
            else -> "$c"
        }
    }.joinToString("", "\"", "\"")
}
