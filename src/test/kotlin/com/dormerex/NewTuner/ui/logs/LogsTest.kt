/*
 * Exercises the debug log files end to end. Turning file logging on is stored, a line is awaited
 * in an app- file, and the latest logs are zipped into a bundle that carries a Userinformation.log
 * entry. Clearing raw logs keeps the bundle, and clearing all removes it. The second test uploads
 * a bundle to the `standIn` server and matches it by the id the upload logs, then has an empty zip
 * refused. The main dispatcher is swapped for an UnconfinedTestDispatcher before each test and
 * reset after.
 */
package com.dormerex.NewTuner.ui.logs

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.logging.LogBundle
import com.dormerex.NewTuner.logging.LogFilesRepository
import com.dormerex.NewTuner.ui.settings.standIn
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class LogsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * With an unconfined Main, work the code launches on Dispatchers.Main starts at once on the
     * calling thread.
     */
    @Before fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())
    @After fun tearDown() = Dispatchers.resetMain()

    @Test
    fun switchOnLogPackAndClear() = runTest {
        applyFileLogging(ctx, true)
        assertEquals(true, ctx.appDataStore.data.first()[PrefKeys.DEBUG_FILE_LOG_ENABLED])

        val repo = LogFilesRepository(ctx)
        // The log line is not assumed to be on disk when AppLog.info returns. This polls every 20
        // ms for up to 5 s until some app- file contains it. listFiles() is asserted non-null, so
        // the logs root must already exist.
        fun awaitLogged(line: String) {
            val deadline = System.currentTimeMillis() + 5000
            while (repo.logsRootDir().listFiles()!!.none { it.name.startsWith("app-") && line in it.readText() }) {
                assertTrue("log line not written", System.currentTimeMillis() < deadline)
                Thread.sleep(20)
            }
        }
        AppLog.info("LogsTest") { "tuner log line 42" }
        awaitLogged("tuner log line 42")

        // getOrThrow makes a failed bundle fail the test; the null second argument leaves out the
        // optional text the other test passes.
        val zip = repo.copyLatestLogsIntoPersistentAndZip("me@example.com", null).getOrThrow()
        // Maps every zip entry's name to its full text, so content can be looked up by file name.
        val texts = ZipFile(zip).use { z -> z.entries().toList().associate { it.name to z.getInputStream(it).reader().readText() } }
        assertTrue(texts.values.any { "tuner log line 42" in it })
        assertTrue("contact=me@example.com" in texts.getValue("Userinformation.log"))
        // The new zip must be the only bundle listed.
        assertEquals(listOf(zip), repo.listBundles().map { it.file })

        // Clearing raw logs keeps the bundle; clearing all removes it and empties the list.
        val message = mutableStateOf<String?>(null)
        clearLogFilesAndNotify(repo, message)
        // Only regular .log files in the logs root itself are checked; directories such as the
        // bundle store are skipped.
        assertTrue(repo.logsRootDir().listFiles()!!.none { it.isFile && it.extension == "log" })
        // The sink held the deleted file open; a line logged after clearing lands in a new file.
        AppLog.info("LogsTest.afterClear") { "tuner log line 43" }
        awaitLogged("tuner log line 43")
        // The bundle made above must still be the one bundle after the raw clear.
        assertEquals(1, repo.listBundles().size)
        val bundles = mutableStateOf<List<LogBundle>>(repo.listBundles())
        // The clear runs in the test's scope, so advanceUntilIdle is needed before its message and
        // the empty list can be checked.
        clearAllLogFilesAndRefresh(repo, message, this, bundles)
        testScheduler.advanceUntilIdle()
        assertEquals("已清空所有日志及压缩包。", message.value)
        assertTrue(repo.listBundles().isEmpty())
    }

    /** Uploads [bundle] as the page's upload button does; returns the message shown after it. */
    private fun upload(bundle: LogBundle): String? {
        val message = mutableStateOf<String?>(null)
        val uploading = mutableStateOf(false)
        uploadBundle(kotlinx.coroutines.CoroutineScope(Dispatchers.IO), message, uploading, mutableStateOf(null), bundle)
        val deadline = System.currentTimeMillis() + 10_000
        while (uploading.value) {
            assertTrue("upload did not finish", System.currentTimeMillis() < deadline)
            org.robolectric.shadows.ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        return message.value
    }

    @Test
    fun uploadedBundleArrivesWholeUnderTheLoggedIdAndEmptyOneIsRefused() = runTest {
        // Uploads sent during the test are recorded in this server's logUploads map, keyed by id.
        val server = standIn
        val repo = LogFilesRepository(ctx)
        val zip = repo.copyLatestLogsIntoPersistentAndZip("me@example.com", "no pitch").getOrThrow()
        assertEquals("上传成功。", upload(repo.listBundles().single { it.file == zip }))
        val logged = ShadowLog.getLogs().map { "${it.tag}: ${it.msg}" }
        // The server id is taken from the first log message containing "success: id=" followed by
        // non-space text and a comma.
        val id = logged.firstNotNullOfOrNull { Regex("success: id=(\\S+),").find(it)?.groupValues?.get(1) }
        // On failure the last 30 log lines are shown as the message.
        assertTrue(logged.takeLast(30).joinToString("\n"), id != null)
        // getValue throws if nothing was recorded under that id; each record pairs the file name
        // with the uploaded bytes.
        val (name, bytes) = server.logUploads.getValue(id!!)
        assertEquals(zip.name, name)
        // The upload must match the zip on disk byte for byte.
        assertTrue(zip.readBytes().contentEquals(bytes))

        val empty = File(ctx.cacheDir, "empty.zip").apply { writeBytes(ByteArray(0)) }
        // A zero-byte file must produce the failure message.
        assertEquals("上传失败，请稍后重试。", upload(LogBundle(empty, 0L, 0L)))
        // The count stays at 1, so the refused upload left nothing on the server.
        assertEquals(1, server.logUploads.size)
    }
}
