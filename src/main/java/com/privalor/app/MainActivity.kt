/*
 * Runs the app's Compose screens: a permission gate, then a list of scanned cache entries the user
 * can filter, select and send to conversion. MainActivity loads concurrency and naming templates
 * from SharedPreferences into ConvertEngine, then shows PermissionScreen or AppRoot depending on a
 * flag it recomputes on every onResume. AppRoot scans the roots from BiliRoots through Core.scan,
 * tracks the selection as a set of entry roots, and passes that set to ConvertEngine.start before
 * starting ConvertService. Progress comes back through the ConvertEngine.ui StateFlow and is drawn
 * by QueuePanel. SettingsPane writes each edit straight into ConvertEngine and persists it through
 * callbacks.
 */
package com.privalor.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privalor.app.convert.ConvertEngine
import com.privalor.app.convert.ConvertService
import com.privalor.app.convert.QueueUi
import com.privalor.app.convert.Status
import com.privalor.app.output.MediaStoreWriter
import kotlinx.coroutines.launch
import uniffi.privalor_android.EntryInfo
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds no conversion state itself: settings live in ConvertEngine statics, and the UI is only
 * swapped between the permission screen and AppRoot.
 */
class MainActivity : ComponentActivity() {
    // 有权限或兜底目录存在时显示主界面；onResume 时重读。
    private var ready by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Settings are copied into ConvertEngine before setContent, so SettingsPane's first read
        // already sees the stored values; a missing key keeps ConvertEngine's current default.
        val prefs = getSharedPreferences("privalor", MODE_PRIVATE)
        ConvertEngine.concurrency = prefs.getInt("concurrency", ConvertEngine.concurrency)
        ConvertEngine.tplNormal = prefs.getString("tpl_normal", null) ?: ConvertEngine.tplNormal
        ConvertEngine.tplBangumi = prefs.getString("tpl_bangumi", null) ?: ConvertEngine.tplBangumi
        setContent {
            MaterialTheme {
                if (ready) {
                    // The two callbacks re-read ConvertEngine when they run, so callers must
                    // update ConvertEngine before invoking them.
                    AppRoot(
                        prefs,
                        onConcurrency = { prefs.edit().putInt("concurrency", ConvertEngine.concurrency).apply() },
                        onTemplates = {
                            prefs.edit().putString("tpl_normal", ConvertEngine.tplNormal)
                                .putString("tpl_bangumi", ConvertEngine.tplBangumi).apply()
                        },
                    )
                } else {
                    // The granting screen is opened without waiting for a result; the change is
                    // picked up only when onResume recomputes ready after the user returns.
                    PermissionScreen(onGrant = { startActivity(Storage.manageAccessIntent(this)) })
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Either full storage access or an existing fallback directory is enough, so a user who
        // copied the cache there by hand never needs the permission.
        ready = Storage.hasAllFilesAccess() || File(BiliRoots.FALLBACK_DIR).isDirectory
    }
}

@Composable
fun PermissionScreen(onGrant: () -> Unit) {
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text("PrivaLor", fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(
                "B站缓存 → 规范命名的 MP4\n纯本地 · 零联网 · 无损混流",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(28.dp))
            // Shares the same notice card text as the settings hint, including the output location
            // from MediaStoreWriter.dirHint().
            Card { ConvertEngineNoticeCard() }
            Spacer(Modifier.height(20.dp))
            Button(onClick = onGrant) { Text("授予权限") }
            Spacer(Modifier.height(8.dp))
            Text(
                "不想授权？把手机上的 B 站缓存 download 目录复制/移动到\n" +
                    "Download/bili_download/ 后重开应用即可（兜底方式）。",
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
fun ConvertEngineNoticeCard() {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("转换引擎", fontWeight = FontWeight.SemiBold)
        Text("DASH 缓存（video.m4s + audio.m4s）无损混流为 MP4，存入相册 ${MediaStoreWriter.dirHint()}。", fontSize = 12.sp)
        Text("老格式 blv/flv 缓存暂不支持。", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
fun AppRoot(
    prefs: SharedPreferences,
    onConcurrency: () -> Unit,
    onTemplates: () -> Unit,
) {
    // Selection is keyed by entry root strings rather than list positions, so it survives
    // re-filtering by tab.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var entries by remember { mutableStateOf<List<EntryInfo>>(emptyList()) }
    var unknown by remember { mutableStateOf<List<String>>(emptyList()) }
    var scanning by remember { mutableStateOf(false) }
    var scanMsg by remember { mutableStateOf("扫描中…") }
    var group by remember { mutableStateOf(Group.ALL) }
    var selected by remember { mutableStateOf(setOf<String>()) }
    var showSettings by remember { mutableStateOf(false) }
    val ui by ConvertEngine.ui.collectAsState()

    // Clears the selection before rescanning because the old roots may no longer exist in the new
    // result. Sets scanning on entry to disable the rescan button, and clears it after both
    // success and failure. On failure, entries and unknown keep their previous values and only the
    // status text changes.
    fun doScan() {
        scanning = true
        selected = emptySet()
        scope.launch {
            runCatching { Core.scan(BiliRoots.allRoots(prefs)) }
                .onSuccess {
                    entries = it.entries
                    unknown = it.unrecognized
                    scanMsg = "${it.entries.size} 条目 · ${it.unrecognized.size} 未识别"
                }
                .onFailure {
                    scanMsg = "扫描失败：${it.message}"
                }
            scanning = false
        }
    }
    // Keyed on Unit, so the automatic scan runs once when AppRoot enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { doScan() }

    // Recomputed only when entries or the selected group change. The counts on the tabs are
    // recomputed on every recomposition.
    val shown = remember(entries, group) {
        entries.filter {
            when (group) {
                Group.ALL -> true
                Group.BANGUMI -> it.isBangumi
                Group.VIDEO -> !it.isBangumi
                // The BAD list holds only non-convertible entries; the unrecognized paths are
                // appended separately below the list.
                Group.BAD -> !it.convertible
            }
        }
    }

    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // 顶栏
            Row(
                Modifier.fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("PrivaLor", fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(10.dp))
                Text(
                    scanMsg,
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.weight(1f))
                if (!showSettings) {
                    TextButton(onClick = { showSettings = true }) { Text("设置") }
                    TextButton(onClick = { doScan() }, enabled = !scanning) { Text("重新扫描") }
                } else {
                    TextButton(onClick = { onTemplates(); showSettings = false }) { Text("返回") }
                }
            }

            if (showSettings) {
                SettingsPane(onConcurrency, onTemplates)
            } else {
                // tabs
                Row(
                    Modifier.padding(horizontal = 12.dp, vertical = 0.dp)
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Group.entries.forEach { g ->
                        val count = when (g) {
                            Group.ALL -> entries.size
                            Group.BANGUMI -> entries.count { it.isBangumi }
                            Group.VIDEO -> entries.count { !it.isBangumi }
                            // The BAD count adds unrecognized paths to the non-convertible
                            // entries, matching what the BAD tab displays. For example, 2
                            // non-convertible entries and 3 unrecognized paths show 5.
                            Group.BAD -> entries.count { !it.convertible } + unknown.size
                        }
                        FilterChip(
                            selected = group == g,
                            onClick = { group = g },
                            label = { Text("${g.label} $count") },
                        )
                    }
                }

                LazyColumn(Modifier.weight(1f).padding(top = 4.dp)) {
                    // Each root must be unique, because LazyColumn rejects duplicate keys. The
                    // open button is shown only when bilibiliUrlOf yields a URL.
                    items(shown, key = { it.root }) { e ->
                        EntryRow(
                            e = e,
                            checked = selected.contains(e.root),
                            onToggle = {
                                selected = if (selected.contains(e.root)) selected - e.root else selected + e.root
                            },
                            onOpen = bilibiliUrlOf(e)?.let { url -> { openInBrowser(ctx, url) } },
                        )
                    }
                    // Unrecognized paths are shown as plain text rows with index keys; they cannot
                    // be selected.
                    if (group == Group.BAD) {
                        items(unknown.size) { i -> Text(unknown[i]) }
                    }
                }

                // The panel stays visible after the queue stops while tasks remain, so the final
                // counts can still be read.
                if (ui.running || ui.tasks.isNotEmpty()) {
                    QueuePanel(ui)
                }

                // 底部操作条（无分隔线）
                Column(
                    Modifier.fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            if (selected.isEmpty()) "未选择" else "已选 ${selected.size} 项",
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.weight(1f))
                        // Replaces the whole selection with the visible roots, dropping any
                        // selection made under another tab.
                        TextButton(
                            onClick = { selected = shown.map { it.root }.toSet() },
                            enabled = shown.isNotEmpty(),
                        ) { Text("全选") }
                        // Inverts only the roots visible in the current tab and leaves selections
                        // from other tabs untouched. For example, with {a, x} selected and shown =
                        // [a, b], the result is {x, b}.
                        TextButton(
                            onClick = {
                                selected = selected.toMutableSet().also { s ->
                                    shown.map { it.root }.forEach { if (s.contains(it)) s.remove(it) else s.add(it) }
                                }
                            },
                            enabled = shown.isNotEmpty(),
                        ) { Text("反选") }
                        TextButton(onClick = { selected = emptySet() }, enabled = selected.isNotEmpty()) { Text("清空") }
                    }
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.End) {
                        // Queues the selected roots with the current scan roots first, then starts
                        // the service. The button stays disabled while a run is in progress, so a
                        // second start cannot overlap it.
                        Button(
                            onClick = {
                                ConvertEngine.start(ctx, selected.toList(), BiliRoots.allRoots(prefs))
                                ConvertService.start(ctx)
                            },
                            enabled = selected.isNotEmpty() && !ui.running,
                        ) { Text("开始转换") }
                    }
                }
            }
        }
    }
}

@Composable
fun EntryRow(e: EntryInfo, checked: Boolean, onToggle: () -> Unit, onOpen: (() -> Unit)? = null) {
    // Clicking anywhere on the row and clicking the checkbox both call onToggle, so the two stay
    // in sync through the caller's selection set.
    Row(
        Modifier.fillMaxWidth().clickable { onToggle() }.padding(start = 6.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = { onToggle() })
        Column(Modifier.weight(1f)) {
            // The part is appended only when it is present and differs from the title. Title "A"
            // with part "B" gives "A · B"; part "A" gives just "A".
            Text(
                (e.title ?: "(元数据缺失)") +
                    if (e.part != null && e.part != e.title) " · ${e.part}" else "",
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.height(3.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // An empty quality string draws nothing, because Badge returns early on empty
                // text.
                Badge(e.quality, Color(0x336C7BFF))
                if (e.isBangumi) Badge("番剧", Color(0x33FB7299))
                Text(
                    fmtDur(e.durationMs?.toLong()),
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    fmtSize(e.bytesOnDisk.toLong()),
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                e.ownerName?.let {
                    Text(
                        "UP $it",
                        fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.widthIn(max = 100.dp),
                    )
                }
                // A zero or missing danmaku count hides the label instead of showing 0.
                e.danmakuCount?.takeIf { it.toLong() > 0 }?.let {
                    Text("💬${it.toLong()}", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Text(
                    fmtDate(e.createStampMs?.toLong()),
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The status badges sit below the metadata row, one per failed condition, so an entry
            // can show all three.
            if (!e.isCompleted) Badge("未完成", Color(0x33E5B45B))
            if (!e.hasAudio) Badge("无音频", Color(0x33E5B45B))
            if (!e.convertible) Badge("无法转换", Color(0x33E5534B))
        }
        // 打开 B 站页
        if (onOpen != null) {
            // Shown only for entries that produced a URL; the click delegates to openInBrowser.
            IconButton(onClick = onOpen, modifier = Modifier.size(36.dp)) {
                Text("↗")
            }
        }
    }
}

@Composable
fun Badge(text: String, color: Color) {
    // Skips composing anything for empty text, so callers can pass optional labels without
    // checking them first.
    if (text.isEmpty()) return
    Text(
        text,
        fontSize = 10.sp,
        modifier = Modifier
            .background(color, RoundedCornerShape(20))
            .padding(horizontal = 6.dp, vertical = 1.dp),
    )
}

@Composable
fun QueuePanel(q: QueueUi) {
    Column(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (q.running) "转换中…" else "队列完成",
                fontWeight = FontWeight.SemiBold,
                fontSize = 13.sp,
            )
            Spacer(Modifier.weight(1f))
            if (q.running) TextButton(onClick = { ConvertEngine.cancel() }) { Text("取消") }
        }
        Text(
            "✓${q.done} 跳过${q.skipped} 失败${q.failed}",
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Lists at most three tasks that are running or failed, in queue order. Running tasks get
        // a progress bar; failed tasks show their error.
        q.tasks.filter { it.status == Status.Running || it.status == Status.Failed }.take(3).forEach { t ->
            Column(Modifier.padding(vertical = 2.dp)) {
                Text(t.name, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (t.status == Status.Running) {
                    LinearProgressIndicator(
                        progress = { t.progress },
                        modifier = Modifier.fillMaxWidth().height(3.dp),
                    )
                } else {
                    Text("✗ ${t.error}", fontSize = 11.sp, color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}

@Composable
fun SettingsPane(onConcurrency: () -> Unit, onTemplates: () -> Unit) {
    // Each field is seeded once from ConvertEngine when the pane is composed, then kept in local
    // state while the user types.
    var conc by remember { mutableStateOf(ConvertEngine.concurrency.toString()) }
    var tplN by remember { mutableStateOf(ConvertEngine.tplNormal) }
    var tplB by remember { mutableStateOf(ConvertEngine.tplBangumi) }
    Column(
        Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("并发数", modifier = Modifier.width(90.dp))
            // Keeps only the first digit typed, so "a12" becomes "1" and sets concurrency to 1. An
            // empty field falls back to 2. Every keystroke is written through and persisted
            // immediately.
            OutlinedTextField(
                value = conc,
                onValueChange = { v ->
                    conc = v.filter { it.isDigit() }.take(1)
                    ConvertEngine.concurrency = conc.toIntOrNull() ?: 2
                    onConcurrency()
                },
                modifier = Modifier.width(110.dp),
            )
        }
        // Each template edit is written to ConvertEngine and persisted on every change, not only
        // when the pane is closed.
        OutlinedTextField(
            value = tplN,
            onValueChange = { tplN = it; ConvertEngine.tplNormal = it; onTemplates() },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("普通模板") },
        )
        OutlinedTextField(
            value = tplB,
            onValueChange = { tplB = it; ConvertEngine.tplBangumi = it; onTemplates() },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("番剧模板") },
        )
        Text(
            "可用变量：{title} {part} {page} {season} {episode} {index} {quality} {avid} {bvid} {date}；\n" +
                "输出到相册 ${MediaStoreWriter.dirHint()}；\n" +
                "老格式 blv/flv 暂不支持（后续版本接入 ffmpeg-kit）。",
            fontSize = 11.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Bangumi entries that have an episode id link to the episode page without a page suffix. Other
 * entries use bvid, then avid, and return null if neither is set. The page suffix is added only
 * above 1: page 3 gives "?p=3", while page 1 or null gives none.
 */
private fun bilibiliUrlOf(e: EntryInfo): String? {
    // 仅在分 P 大于 1 时附带 ?p=
    val p = e.page?.takeIf { it > 1u }?.let { "?p=$it" } ?: ""
    return when {
        e.isBangumi && e.epId != null -> "https://www.bilibili.com/bangumi/play/ep${e.epId}"
        e.bvid != null -> "https://www.bilibili.com/video/${e.bvid}$p"
        e.avid != null -> "https://www.bilibili.com/video/av${e.avid}$p"
        else -> null
    }
}

private fun fmtDur(ms: Long?): String {
    // Null, zero and negative durations all render as a dash.
    if (ms == null || ms <= 0) return "—"
    val s = ms / 1000
    // Minutes are not rolled into hours: 125000 ms gives 125 s, shown as "2m05"; 3725 s gives
    // "62m05"; 45 s gives "45s".
    return if (s < 60) "${s}s" else "${s / 60}m${(s % 60).toString().padStart(2, '0')}"
}

private fun fmtSize(b: Long): String {
    if (b <= 0) return "—"
    // TB is the largest unit; the loop stops there, so larger sizes stay in TB.
    val u = arrayOf("B", "KB", "MB", "GB", "TB")
    var v = b.toDouble()
    var i = 0
    // Divides by 1024 until the value is below 1024 or the units run out. For example, 1536 goes
    // to 1.5 at index 1, giving "1.5KB".
    while (v >= 1024 && i < u.lastIndex) { v /= 1024; i++ }
    // Sizes below 1024 print the exact byte count without a decimal, such as "500B". Locale.US
    // keeps the decimal point a dot on every device.
    return if (i == 0) "${b}B" else String.format(Locale.US, "%.1f%s", v, u[i])
}

private fun fmtDate(ms: Long?): String {
    // A missing or non-positive timestamp gives an empty string, so the date slot takes no text.
    if (ms == null || ms <= 0) return ""
    // SimpleDateFormat uses the device's default time zone here, so the shown day can differ
    // across zones for the same timestamp.
    return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(ms))
}

private fun openInBrowser(ctx: Context, url: String) {
    // Any exception from startActivity, such as no app handling the VIEW intent, is discarded, so
    // the tap then does nothing.
    runCatching {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
