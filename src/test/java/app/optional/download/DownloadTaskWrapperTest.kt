package app.optional.download

import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.ss.android.socialbase.downloader.downloader.Downloader

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import java.io.File
import java.security.MessageDigest
import kotlin.random.Random

/**
 * Each job of the task, through NetworkDownloadHttpService and a local server, as a caller joins
 * them.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadTaskWrapperTest {

    @get:Rule
    val folder = TemporaryFolder()
    /**
     * The seed makes the body the same on every run. At 100,000 bytes the transfer needs many
     * 8192-byte reads, so stopping at the first progress leaves the file short.
     */
    private val body = Random(7).nextBytes(100_000)
    private val server = TestServer(body)

    @Before
    fun registerService() {
        // Downloader is one process-wide object, and each transfer uses the service set last, so
        // it is set again before every test.
        Downloader.init(NetworkDownloadHttpService())
    }

    @After
    fun stopServer() {
        server.close()
    }

    /** A task for path on the server, saved as file.bin in a folder of its own. */
    private fun task(path: String = "/file.bin", setUp: DownloadConfig.() -> Unit = {}): DownloadTaskWrapper {
        val config = DownloadConfig().apply {
            context = RuntimeEnvironment.getApplication()
            url = server.url(path)
            // Each task gets a fresh folder. Tasks that share a url in one test therefore still
            // get different ids, since the id hashes url and folder together.
            filePath = folder.newFolder().path
            fileName = "file.bin"
            // setUp runs last, so a test can override any default, down to setting context and
            // filePath to null.
            setUp()
        }
        return DownloadTaskWrapper(config, Downloader.getDownloadId(config.url, config.filePath))
    }

    private fun fileOf(task: DownloadTaskWrapper) = File(task.config.filePath, "file.bin")

    private fun started(task: DownloadTaskWrapper, recorder: Recorder = Recorder()): Recorder {
        task.subscribe(recorder)
        task.start()
        return recorder
    }

    @Test
    fun downloadSavesTheServedBytes() {
        val task = task()
        val recorder = started(task)
        // distinct() folds the repeated progress events into one, so the assertion checks only the
        // order start, progress, success.
        assertEquals(listOf("start", "progress", "success"), recorder.events.distinct())
        assertEquals(2, recorder.last.status)
        assertEquals(1f, recorder.last.progress)
        assertArrayEquals(body, fileOf(task).readBytes())
        assertEquals(2, task.queryDownloadInfo()?.status)
    }

    @Test
    fun noFilePathFailsAtOnce() {
        // With no folder and no context there is no save path at all. The task is expected to fail
        // before any start event, and the downloader is expected to keep no record of it.
        val task = task {
            context = null
            filePath = null
        }
        val recorder = started(task)
        assertEquals(listOf("failed"), recorder.events)
        assertEquals(3, recorder.last.status)
        assertEquals(1100, recorder.last.errorCode)
        assertEquals("error_no_file_path", recorder.last.errorMsg)
        assertNull(task.queryDownloadInfo())
    }

    @Test
    fun notFoundFailsUnlessABackupServes() {
        // "/missing" answers 404. The Downloader reports that as 1002, parseError maps it to 1101
        // "error_network", and the 1002 is expected to survive as extraErrorCode.
        val task = task("/missing")
        val recorder = started(task)
        assertEquals("failed", recorder.events.last())
        for (info in listOf(recorder.last, task.queryDownloadInfo()!!)) {
            assertEquals(3, info.status)
            assertEquals(1101, info.errorCode)
            assertEquals("error_network", info.errorMsg)
            assertEquals(1002, info.extraErrorCode)
        }

        // The 404 url is tried first and the backup next, so the success names the backup as
        // currentUrl.
        val backup = started(task("/missing") { urlList = listOf(server.url("/file.bin")) }).last
        assertEquals(2, backup.status)
        assertEquals(server.url("/file.bin"), backup.currentUrl)
    }

    @Test
    fun pauseThenStartResumes() {
        val task = task()
        // The pause happens inside the first onProgress. Downloader.pause sets stopStatus to -2,
        // and the read loop stops before its next chunk, so the file keeps only the bytes written
        // so far.
        val recorder = started(task, Recorder { task.pause() })
        assertEquals("pause", recorder.events.last())
        assertEquals(4, recorder.last.status)
        val paused = fileOf(task).length()
        assertTrue(paused < body.size)

        // Starting again is expected to resume rather than restart. paused equals the bytes
        // already written, so if 8192 were written the request carries "Range: bytes=8192-".
        // TestServer then answers 206 from that byte and the file is appended to.
        task.start()
        assertEquals("bytes=$paused-", server.lastHeaders?.getFirst("Range"))
        assertEquals("success", recorder.events.last())
        assertArrayEquals(body, fileOf(task).readBytes())
    }

    @Test
    fun deleteCancelsAndStartRestarts() {
        val task = task()
        // delete(true) at the first progress stops the running transfer with -4, and the file it
        // wrote is removed.
        val recorder = started(task, Recorder { task.delete(true) })
        assertEquals("delete", recorder.events.last())
        assertEquals(5, recorder.last.status)
        assertFalse(fileOf(task).exists())

        // The whole body is expected again after a delete, not an append to a file that is gone.
        task.start()
        assertArrayEquals(body, fileOf(task).readBytes())
        // The task is no longer running, so Downloader.cancel finishes it at once with -4;
        // deleteFile false keeps the finished file.
        task.delete(false)
        assertEquals("delete", recorder.events.last())
        assertEquals(5, recorder.last.status)
        assertTrue(fileOf(task).exists())
    }

    @Test
    fun speedLimitHoldsTheTransfer() {
        val task = task()
        val begin = System.nanoTime()
        // The limit is set only after the first chunk has already arrived at full speed, which is
        // why the bound subtracts 8192. Worked: (100,000 - 8,192) / 50,000 = 1.84 s, and with 0.9
        // slack the run must take over about 1.65 s.
        started(task, Recorder { task.setThrottleNetSpeed(50_000) })
        val seconds = (System.nanoTime() - begin) / 1e9
        assertTrue("took $seconds s", seconds > (body.size - 8192) / 50_000.0 * 0.9)
        assertArrayEquals(body, fileOf(task).readBytes())
    }

    @Test
    fun unsubscribedListenerHearsNothingUntilSubscribedAgain() {
        val task = task()
        val recorder = Recorder()
        task.subscribe(recorder)
        // Unsubscribing before start() means this run's events reach no listener, so the list
        // stays empty.
        task.unSubscribe()
        task.start()
        assertTrue(recorder.events.isEmpty())

        started(task, recorder)
        assertEquals("success", recorder.events.last())
    }

    @Test
    fun md5AndLengthAreChecked() {
        // This is the body's lowercase hex MD5. The Downloader compares it ignoring case.
        val md5 = MessageDigest.getInstance("MD5").digest(body).joinToString("") { "%02x".format(it) }
        assertEquals(2, started(task { md5Value = md5 }).last.status)
        // A digest that differs from the body's fails with downloader code 1003, which maps to
        // task code 1102.
        val wrongMd5 = started(task { md5Value = "0".repeat(32) }).last
        assertEquals(listOf(3, 1102, 1003), listOf(wrongMd5.status, wrongMd5.errorCode, wrongMd5.extraErrorCode))

        // Without preCheckFileLength the expected length goes unchecked, so a wrong one still
        // succeeds. With it, Content-Length 100,000 against 100,001 fails with 1005, which maps to
        // 1103.
        assertEquals(2, started(task { expectFileLength = body.size + 1L }).last.status)
        val wrongLength = started(task {
            preCheckFileLength = true
            expectFileLength = body.size + 1L
        }).last
        assertEquals(listOf(3, 1103, 1005), listOf(wrongLength.status, wrongLength.errorCode, wrongLength.extraErrorCode))
    }
}

/**
 * Records each event with a copy of its status info; runs onFirstProgress at the first progress.
 */
private class Recorder(private val onFirstProgress: () -> Unit = {}) : IDownloadListener {
    val events = mutableListOf<String>()
    // Reading this before any event throws UninitializedPropertyAccessException.
    lateinit var last: DownloadStatusInfo

    private fun record(event: String, info: DownloadStatusInfo) {
        events.add(event)
        // A copy holds the values as of this event, even if the object passed in is changed
        // afterwards.
        last = info.copy()
    }

    override fun onStart(info: DownloadStatusInfo) = record("start", info)

    override fun onProgress(info: DownloadStatusInfo) {
        record("progress", info)
        // Comparing with 1 runs the hook once only, although a resumed or throttled transfer sends
        // many more progress events.
        if (events.count { it == "progress" } == 1) {
            onFirstProgress()
        }
    }

    override fun onPause(info: DownloadStatusInfo) = record("pause", info)

    override fun onDelete(info: DownloadStatusInfo) = record("delete", info)

    override fun onSuccess(info: DownloadStatusInfo) = record("success", info)

    override fun onFailed(info: DownloadStatusInfo) = record("failed", info)
}
