package com.privalor.app.convert

/**
 * Queue snapshot read by ConvertService: running flag, task states and outcome counters.
 */
data class QueueUi(
    val running: Boolean = false,
    val tasks: List<TaskState> = emptyList(),
    val done: Int = 0,
    val failed: Int = 0,
    val skipped: Int = 0,
)
