package com.privalor.app.convert

/**
 * One queued task, starting Pending with zero progress and no error.
 */
data class TaskState(
    val name: String,
    val entryRoot: String,
    val status: Status = Status.Pending,
    val progress: Float = 0f,
    val error: String? = null,
)
