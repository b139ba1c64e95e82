/*
 * Builds the list of directories to scan for cached downloads. It merges the app data download
 * paths (only with all-files access), the fixed fallback folder and user-entered roots from
 * preferences, and drops duplicates.
 */
package com.privalor.app

import android.content.SharedPreferences

/**
 * 可扫描的缓存根：
 *  - 直读根（B 站各版本的 Android/data 下载目录，需「所有文件访问权限」）
 *  - fallback 根（无 MANAGE 时它是唯一固定会扫的）
 *  - 自定义根（存在 prefs 的 custom_roots 里，每行一个）
 */
object BiliRoots {
    const val FALLBACK_DIR = "/storage/emulated/0/Download/bili_download"

    fun directRoots(): List<String> = listOf(
        "/storage/emulated/0/Android/data/tv.danmaku.bili/download",
        "/storage/emulated/0/Android/data/tv.danmaku.biliHD/download",
        "/storage/emulated/0/Android/data/com.bilibili.app.in/download",
    )

    /**
     * A missing or empty pref yields no roots; lines are not trimmed, so "a\n\n b" gives ["a", "
     * b"].
     */
    fun customRoots(prefs: SharedPreferences): List<String> =
        (prefs.getString("custom_roots", "") ?: "")
            .split("\n")
            .filter { it.isNotBlank() }

    /** 当前能扫到的全部根（无 MANAGE 时不包含直读根）。 */
    fun allRoots(prefs: SharedPreferences): List<String> {
        val r = mutableListOf<String>()
        if (Storage.hasAllFilesAccess()) r += directRoots()
        r += FALLBACK_DIR
        r += customRoots(prefs)
        return r.distinct()
    }
}
