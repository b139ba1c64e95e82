/*
 * Runs as a foreground service that mirrors ConvertEngine.ui into one notification. onStartCommand
 * first promotes the service to foreground, then collects the UI flow on the main thread. It
 * rewrites the notification only when the settled-task count changes. Once tasks exist and the
 * engine reports not running, it detaches the notification, posts a summary and stops itself.
 * onDestroy cancels the collector. The companion's start and stop are the entry points.
 */
package com.privalor.app.convert

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 前台服务：把 ConvertEngine 的进度写进通知，全部结束后发一条汇总并自停。
 */
class ConvertService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope; the scope is cancelled
     * in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Last settled count shown; -1 forces the first update.
     */
    private var notified = -1

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startAsForeground()
        scope.launch {
            ConvertEngine.ui.collect { ui ->
                val total = ui.tasks.size
                if (total > 0) {
                    // Counts every finished outcome; for example done 3, failed 1, skipped 0 and
                    // one cancelled gives 5 of total.
                    val settled = ui.done + ui.failed + ui.skipped + ui.tasks.count { it.status == Status.Cancelled }
                    if (settled != notified) {
                        notified = settled
                        notify("转换中 $settled/$total · ✓${ui.done} ✗${ui.failed}")
                    }
                    if (!ui.running) {
                        // Detached first, so stopping the service leaves the summary shown.
                        stopForeground(STOP_FOREGROUND_DETACH)
                        notify("转换结束：✓${ui.done} 跳过${ui.skipped} 失败${ui.failed}")
                        stopSelf()
                    }
                }
            }
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun startAsForeground() {
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created once and reused on later starts.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            // IMPORTANCE_LOW：可见但无声无震动。
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "转换任务", NotificationManager.IMPORTANCE_LOW))
        }
        val n = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("PrivaLor 转换中")
            .setOngoing(true)
            .build()
        // Android 10+ 显式传前台服务类型 dataSync。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIF_ID, n,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            startForeground(NOTIF_ID, n)
        }
    }

    private fun notify(text: String) {
        // Reusing NOTIF_ID replaces the foreground notification in place. Ongoing follows
        // ConvertEngine.isRunning, so the final summary can be swiped away.
        getSystemService(NotificationManager::class.java).notify(
            NOTIF_ID,
            NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("PrivaLor")
                .setContentText(text)
                .setOngoing(ConvertEngine.isRunning)
                .build(),
        )
    }

    companion object {
        private const val CHANNEL = "convert"
        private const val NOTIF_ID = 42

        /**
         * startForegroundService requires onStartCommand to call startForeground promptly, which
         * it does first.
         */
        fun start(context: Context) {
            context.startForegroundService(Intent(context, ConvertService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ConvertService::class.java))
        }
    }
}
