/*
 * Runs a batch of conversions, one task per entry root, and publishes all of their progress as a
 * single QueueUi state flow. start builds the task list from name previews, then launches every
 * task on an IO scope behind a semaphore, so at most concurrency tasks convert at once. Each task
 * looks up its preview and rejects entries that cannot be converted. It then asks MediaStoreWriter
 * whether to skip or write, remuxes into a cache file and streams that file into the MediaStore
 * entry. cancel sets a shared flag and cancels the batch job.
 */
package com.privalor.app.convert

import android.content.Context
import com.privalor.app.Core
import com.privalor.app.output.MediaStoreWriter
import com.privalor.app.remux.DashRemuxer
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import uniffi.privalor_android.NamePreview

/**
 * 批量转换调度（单例）。持有 SupervisorJob + Semaphore(concurrency)；
 * cancel 取消 Job 并标记未完成为已取消。
 */
object ConvertEngine {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    /**
     * start resets this and cancel sets it; runOne checks it first, so a task that begins after
     * cancel marks itself Cancelled instead of converting.
     */
    private val cancelled = AtomicBoolean(false)
    private val _ui = MutableStateFlow(QueueUi())
    val ui: StateFlow<QueueUi> = _ui

    /** 入队时由 planNames 得到的预览，按 entryRoot 索引。 */
    private var previews: Map<String, NamePreview> = emptyMap()

    var concurrency: Int = 2
    /**
     * runOne reads both templates again for any entry that is missing from the preview map.
     */
    var tplNormal: String = "{title} - P{page} {part}"
    var tplBangumi: String = "{season} - {index:2} {episode}"

    val isRunning: Boolean get() = job?.isActive == true

    fun start(context: Context, entryRoots: List<String>, scanRoots: List<String>) {
        // A second start during an active batch is ignored, so previews and the task list are
        // never replaced under running tasks.
        if (isRunning) return
        cancelled.set(false)
        val app = context.applicationContext
        // 入队时用 planNames 预置最终名，供 UI 行名显示；失败时退回目录名。
        previews = runCatching { Core.core.planNames(scanRoots, tplNormal, tplBangumi) }
            .getOrDefault(emptyList())
            .associateBy { it.entryRoot }
        // Task positions match entryRoots, and setTask indexes by that position. Without a preview
        // the name is the last path segment, e.g. "/x/y/123" shows as "123".
        val states = entryRoots.map { r ->
            TaskState(name = previews[r]?.name ?: r.substringAfterLast('/'), entryRoot = r)
        }
        _ui.value = QueueUi(running = true, tasks = states)
        job = scope.launch {
            // The limit is read once per batch; 0 or negative becomes 1.
            val sem = Semaphore(concurrency.coerceAtLeast(1))
            // coroutineScope waits for every child task, so running is cleared and the service
            // stopped only after all tasks end.
            coroutineScope {
                entryRoots.forEachIndexed { i, root ->
                    launch {
                        sem.withPermit { runOne(app, i, root) }
                    }
                }
            }
            _ui.update { it.copy(running = false) }
            ConvertService.stop(app) // 批次结束：停止服务
        }
    }

    fun cancel() {
        cancelled.set(true)
        job?.cancel()
        // Once the job is cancelled, the end-of-batch code in start does not run, so running is
        // cleared here directly.
        _ui.update { it.copy(running = false) }
        _ui.update { ui ->
            ui.copy(
                tasks = ui.tasks.map {
                    // Tasks already Done, Failed or skipped keep their final status.
                    if (it.status == Status.Pending || it.status == Status.Running)
                        it.copy(status = Status.Cancelled) else it
                },
            )
        }
    }

    private fun setTask(i: Int, transform: (TaskState) -> TaskState) = _ui.update { ui ->
        val list = ui.tasks.toMutableList()
        // The index follows the entryRoots order used to build the task list. Totals are recounted
        // from the whole list on each update, which is applied atomically, so concurrent tasks lose
        // none of each other's updates.
        list[i] = transform(list[i])
        ui.copy(
            tasks = list,
            done = list.count { it.status == Status.Done },
            failed = list.count { it.status == Status.Failed },
            skipped = list.count {
                it.status == Status.SkipExisting || it.status == Status.Unsupported
            },
        )
    }

    private suspend fun runOne(context: Context, index: Int, entryRoot: String) = withContext(Dispatchers.IO) {
        if (cancelled.get()) { setTask(index) { it.copy(status = Status.Cancelled) }; return@withContext }
        // If planNames had no entry for this root, the name is computed per entry; an exception
        // fails only this task.
        val preview = previews[entryRoot] ?: try {
            Core.previewName(entryRoot, tplNormal, tplBangumi)
        } catch (e: Exception) { setTask(index) { it.copy(status = Status.Failed, error = e.message) }; return@withContext }
        setTask(index) { it.copy(name = preview.name) }
        // 不可转、旧格式、未下完均标为不支持；否则转。
        if (!preview.convertible) { setTask(index) { it.copy(status = Status.Unsupported, error = "无可播放视频流") }; return@withContext }
        if (preview.isLegacy) { setTask(index) { it.copy(status = Status.Unsupported, error = "老格式暂不支持") }; return@withContext }
        if (preview.incomplete) { setTask(index) { it.copy(status = Status.Unsupported, error = "未下完") }; return@withContext }
        // plan decides from the final name alone whether an existing output is kept or a new one
        // is written.
        when (val decision = MediaStoreWriter.plan(context, preview.name, null)) {
            is MediaStoreWriter.Decision.SkipExisting -> setTask(index) { it.copy(status = Status.SkipExisting) }
            is MediaStoreWriter.Decision.Write -> {
                setTask(index) { it.copy(status = Status.Running) }
                // remux 写入应用缓存，再流式拷入 MediaStore；临时文件无论成败都删除
                val tmp = File(context.cacheDir, "convert").apply { mkdirs() }.resolve("task-$index-${System.nanoTime()}.mp4")
                try {
                    DashRemuxer.remux(preview.video, preview.audio, tmp.absolutePath) { f ->
                        setTask(index) { it.copy(progress = f.toFloat()) }
                    }
                    (MediaStoreWriter.openPendingOutput(context, decision.uri) as OutputStream).use { out ->
                        FileInputStream(tmp).use { it.copyTo(out) }
                    }
                    MediaStoreWriter.publish(context, decision.uri)
                    setTask(index) { it.copy(status = Status.Done, progress = 1f) }
                } catch (e: Exception) {
                    // Coroutine cancellation uses this same exception type, so a cancelled batch
                    // ends here without calling fail.
                    if (e is CancellationException) {
                        // 取消：只标记已取消，不调用 fail
                        setTask(index) { it.copy(status = Status.Cancelled) }
                    } else {
                        // 失败：交给 MediaStoreWriter.fail 处理本次输出
                        MediaStoreWriter.fail(context, decision.uri)
                        setTask(index) { it.copy(status = Status.Failed, error = e.message ?: e.toString()) }
                    }
                } finally {
                    // Runs after success, failure and cancellation alike.
                    tmp.delete()
                }
            }
        }
    }
}
