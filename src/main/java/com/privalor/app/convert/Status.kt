package com.privalor.app.convert

/**
 * Task lifecycle; ConvertService counts Cancelled tasks as settled.
 */
enum class Status { Pending, Running, Done, SkipExisting, Unsupported, Failed, Cancelled }
