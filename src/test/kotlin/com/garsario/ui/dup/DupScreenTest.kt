/*
 * Runs the duplicate finder from the launched activity on a folder under Download, answering its
 * folder picker through the activity shadow. It checks the summary text, the cached result and the
 * session job, then deletes one folder of a pair. The After method clears every job, not only this
 * test's.
 */
package com.garsario.ui.dup

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Environment
import com.garsario.AppHarness
import com.garsario.GarsaRioApp
import com.garsario.core.ResultCache
import com.garsario.stubs.DocumentsStandIn
import com.garsario.ui.closeApp
import com.garsario.ui.tapOn
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DupScreenTest {
    private val app get() = RuntimeEnvironment.getApplication() as GarsaRioApp

    // The database outlives the test; other tests count the jobs in it.
    @After fun dropJobs() = runBlocking { app.graph.dao.observeJobs().first().forEach { app.jobs.deleteJob(it.id) } }

    /** From the home screen: two equal files and two equal folders are found, and deleting the second folder removes it. */
    @Test
    fun findsEqualFilesAndFoldersAndDeletesACopy() {
        val dir = File(Environment.getExternalStorageDirectory(), "Download/dup")
        // The counts 2, 1 and 0 come from two exact-content groups and one folder pair. The groups
        // are notes.txt with kept.txt, and the two a.txt files; the folder pair is one with two.
        mapOf("notes.txt" to "same words", "kept.txt" to "same words", "one/a.txt" to "A", "two/a.txt" to "A")
            .forEach { (path, text) -> File(dir, path).apply { parentFile!!.mkdirs() }.writeText(text) }
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        val controller = AppHarness.launch()
        val activity = controller.get()
        tapOn(activity, "Tools")
        tapOn(activity, "Find duplicates")
        tapOn(activity, "选择要扫描重复的文件夹")
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(DocumentsStandIn.treeUri(dir)))
        val summary = "完全相同 2 组 · 相同目录结构 1 组 · 名称相似 0 组"
        // The wait also needs the result saved under dup_last in ResultCache, since the next
        // assertions read it.
        AppHarness.idle(20_000) { summary in AppHarness.texts(activity) && ResultCache.load(app, "dup_last") != null }
        assertTrue(AppHarness.texts(activity).toString(), summary in AppHarness.texts(activity))
        assertEquals(2, ResultCache.load(app, "dup_last")!!.getJSONArray("fileGroups").length())
        // The session's completed count is 3, matching 2 file groups plus 1 folder group.
        assertEquals(3, runBlocking { app.graph.dao.observeJobs().first() }.first { it.type == "DUP_SESSION" }.completed)

        // The folder section comes first; its second entry is dup/two.
        tapOn(activity, "删除", index = 1)
        tapOn(activity, "确认删除")
        // The wait ends when the folder group count in the summary falls to 0.
        AppHarness.idle(5_000) { "完全相同 2 组 · 相同目录结构 0 组 · 名称相似 0 组" in AppHarness.texts(activity) }
        assertFalse(File(dir, "two").exists())
        // Only the chosen copy goes; dup/one keeps its file.
        assertTrue(File(dir, "one/a.txt").exists())
        // Runs what closing queues so it does not stall the next test.
        closeApp(controller)
    }
}
