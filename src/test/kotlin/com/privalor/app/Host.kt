package com.privalor.app

import android.app.AppOpsManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.privalor.app.convert.ConvertEngine
import com.privalor.app.stubs.MediaProviderStub
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** What the system and the user do around the app, for the tests and Launch. */
object Host {
    val app: Context get() = RuntimeEnvironment.getApplication()

    /** Registers the media-provider stand-in, sets all-files access and the custom roots. */
    fun setup(roots: List<String>, access: Boolean = true) {
        Robolectric.setupContentProvider(MediaProviderStub::class.java, "media")
        ShadowEnvironment.addExternalDir("emulated/0") // the device's shared storage
        setAccess(access)
        app.getSharedPreferences("privalor", Context.MODE_PRIVATE).edit()
            .putString("custom_roots", roots.joinToString("\n")).commit()
        // ConvertEngine outlives a test as it outlives an activity: an empty batch clears its queue.
        ConvertEngine.start(app, emptyList(), emptyList())
        while (ConvertEngine.ui.value.running) Thread.sleep(10)
    }

    /** The switch on the system's all-files access page. */
    fun setAccess(allowed: Boolean) {
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName,
            if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED,
        )
    }

    /** Waits until the top bar shows the scan's result. */
    fun waitForScan(rule: ComposeTestRule) =
        rule.waitUntil(10_000) { texts(rule).any { " 条目 · " in it || it.startsWith("扫描失败") } }

    /** Every text on the screen, in order. */
    fun texts(rule: ComposeTestRule): List<String> =
        rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
}
