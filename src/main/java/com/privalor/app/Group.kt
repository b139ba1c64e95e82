/*
 * Groups for scanned entries, each with a Chinese display label.
 */
package com.privalor.app

enum class Group(val label: String) {
    ALL("全部"), BANGUMI("番剧"), VIDEO("稿件"), BAD("无法识别")
}
