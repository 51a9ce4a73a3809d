/*
 * Runs one download by hand under Robolectric and prints every listener event. Logs go to stdout,
 * NetworkDownloadHttpService is registered with the Downloader, and a DownloadConfig is filled
 * from the url and dir system properties, then wrapped in a DownloadTaskWrapper and started. The
 * closing query prints the state that start() leaves behind.
 */
package app.optional.download

import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.ss.android.socialbase.downloader.downloader.Downloader

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

import timber.log.Timber

/**
 * A caller's download, run under Robolectric:
 * mvn -q test -Dtest=DownloadExample -Durl=URL [-Ddir=FOLDER]
 */
@RunWith(RobolectricTestRunner::class)
class DownloadExample {

    @Test
    fun download() {
        ShadowLog.stream = System.out
        Timber.plant(Timber.DebugTree())
        // This call has to come before start(), because every Downloader transfer goes through the
        // service registered here.
        Downloader.init(NetworkDownloadHttpService())

        val config = DownloadConfig().apply {
            context = RuntimeEnvironment.getApplication()
            url = System.getProperty("url")
            filePath = System.getProperty("dir")
        }
        // Without -Ddir the path is the app's external downloads folder, or "" when there is none.
        // The task's id is Downloader.getDownloadId of the url and this path.
        val savePath = config.filePath ?: DownloadHelper.getDefaultSavePath(config.context)
        val task = DownloadTaskWrapper(config, Downloader.getDownloadId(config.url, savePath))
        task.subscribe(object : IDownloadListener {
            override fun onStart(info: DownloadStatusInfo) = println("start: $info")

            override fun onProgress(info: DownloadStatusInfo) = println("progress: $info")

            override fun onPause(info: DownloadStatusInfo) = println("pause: $info")

            override fun onDelete(info: DownloadStatusInfo) = println("delete: $info")

            override fun onSuccess(info: DownloadStatusInfo) = println("success: $info")

            override fun onFailed(info: DownloadStatusInfo) = println("failed: $info")
        })
        task.start()
        println("query: ${task.queryDownloadInfo()}")
    }
}
