// Stand-in for the downloader engine: records kept in memory, each transfer run on the calling
// thread through the IDownloadHttpService given to init(). No database, notification, size limit
// or network type.
package com.ss.android.socialbase.downloader.downloader

import android.content.Context
import com.ss.android.socialbase.downloader.depend.AbsDownloadListener
import com.ss.android.socialbase.downloader.exception.BaseException
import com.ss.android.socialbase.downloader.model.DownloadInfo
import com.ss.android.socialbase.downloader.model.HttpHeader
import com.ss.android.socialbase.downloader.network.IDownloadHttpConnection
import com.ss.android.socialbase.downloader.network.IDownloadHttpService
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

object Downloader {
    private val tasks = ConcurrentHashMap<Int, DownloadTask>()
    private var httpService: IDownloadHttpService? = null

    /**
     * Registers the service that every transfer goes through.
     */
    fun init(service: IDownloadHttpService) {
        httpService = service
    }

    fun getInstance(context: Context?): Downloader {
        return this
    }

    fun with(context: Context?): DownloadTask {
        return DownloadTask()
    }

    /**
     * The id of the task for url and savePath, the same that DownloadTask.download() returns.
     */
    fun getDownloadId(url: String?, savePath: String?): Int {
        return "$url|$savePath".hashCode()
    }

    fun getDownloadInfo(id: Int): DownloadInfo? {
        return tasks[id]?.info
    }

    fun isDownloadSuccessAndFileNotExist(info: DownloadInfo): Boolean {
        return info.status == -3 && !info.file.exists()
    }

    fun canResume(id: Int): Boolean {
        return tasks[id]?.info?.status in setOf(-1, -2, -4)
    }

    /**
     * Continues from the bytes already written.
     */
    fun resume(id: Int) {
        tasks[id]?.let { run(it) }
    }

    fun restart(id: Int) {
        tasks[id]?.let {
            it.info.curBytes = 0
            run(it)
        }
    }

    /**
     * Stops a running transfer after its current chunk.
     */
    fun pause(id: Int) {
        tasks[id]?.takeIf { it.info.isDownloadingStatus }?.stopStatus = -2
    }

    /**
     * Stops a running transfer after its current chunk, or cancels at once one that is not running.
     */
    fun cancel(id: Int, deleteFile: Boolean) {
        val task = tasks[id] ?: return
        task.deleteFile = deleteFile
        if (task.info.isDownloadingStatus) {
            task.stopStatus = -4
        } else {
            finish(task, -4, null)
        }
    }

    /**
     * Kept for the task's later tries and passed on to a running connection.
     */
    fun setThrottleNetSpeed(id: Int, speed: Long) {
        tasks[id]?.let {
            it.throttleNetSpeed = speed
            it.connection?.setThrottleNetSpeedWhenRunning(speed)
        }
    }

    fun setMainThreadListener(id: Int, listener: AbsDownloadListener?) {
        tasks[id]?.listener = listener
    }

    fun removeTaskMainListener(id: Int) {
        tasks[id]?.listener = null
    }

    /**
     * Nothing to do: no recommended size is set here.
     */
    fun forceDownloadIngoreRecommendSize(id: Int) {}

    internal fun download(task: DownloadTask): Int {
        val id = getDownloadId(task.url, task.savePath)
        task.info = DownloadInfo(id, task.url, task.name, task.savePath)
        tasks[id] = task
        run(task)
        return id
    }

    /**
     * Tries the url, then each backup, the whole list again for each retry, until one try finishes.
     */
    private fun run(task: DownloadTask) {
        val info = task.info
        task.stopStatus = 0
        info.status = 1
        task.listener?.onStart(info)
        val urls = listOfNotNull(task.url) + task.backUpUrls.orEmpty()
        var error: BaseException? =
            when {
                info.name.isNullOrEmpty() -> BaseException(1006, "no file name: ${task.url}")
                urls.isEmpty() -> BaseException(1001, "no url")
                else -> null
            }
        if (error == null) {
            tries@ for (attempt in 0..task.retryCount) {
                for (url in urls) {
                    error = transfer(task, url)
                    if (error == null) {
                        break@tries
                    }
                }
            }
        }
        val md5 = task.md5
        if (error == null && task.stopStatus == 0 && !md5.isNullOrEmpty() && !md5.equals(md5Of(info.file), true)) {
            error = BaseException(1003, "md5 mismatch: ${info.connectionUrl}")
        }
        finish(task, if (task.stopStatus != 0) task.stopStatus else if (error != null) -1 else -3, error)
    }

    private fun finish(task: DownloadTask, status: Int, error: BaseException?) {
        val info = task.info
        info.status = status
        info.failedException = error
        val listener = task.listener
        when {
            status == -2 -> listener?.onPause(info)
            status == -4 -> {
                if (task.deleteFile) {
                    info.file.delete()
                }
                listener?.onCanceled(info)
            }
            error != null -> listener?.onFailed(info, error)
            else -> listener?.onSuccessed(info)
        }
    }

    /**
     * One try at url; null once the file is written or the task is stopped.
     */
    private fun transfer(task: DownloadTask, url: String): BaseException? {
        if (task.stopStatus != 0) {
            return null
        }
        val info = task.info
        info.connectionUrl = url
        val headers = mutableListOf<HttpHeader>()
        if (info.curBytes > 0) {
            headers.add(HttpHeader("Range", "bytes=${info.curBytes}-"))
        }
        if (task.throttleNetSpeed > 0) {
            headers.add(HttpHeader("extra_throttle_net_speed", task.throttleNetSpeed.toString()))
        }
        val connection =
            try {
                httpService?.downloadWithConnection(0, url, headers)
            } catch (e: Exception) {
                return BaseException(1004, "${e.message}: $url")
            } ?: return BaseException(1001, "no connection: $url")
        task.connection = connection
        try {
            val code = connection.getResponseCode()
            if (code !in 200..299) {
                return BaseException(1002, "http status $code: $url")
            }
            val append = code == 206
            if (!append) {
                info.curBytes = 0
            }
            val length = connection.getResponseHeaderField("Content-Length")?.toLongOrNull()
            info.totalBytes = if (length == null) 0 else info.curBytes + length
            val expected = task.expectFileLength
            if (task.settings?.optInt("force_check_file_length") == 1 && expected > 0 && info.totalBytes != expected) {
                return BaseException(1005, "length ${info.totalBytes} is not $expected: $url")
            }
            info.file.parentFile?.mkdirs()
            FileOutputStream(info.file, append).use { output ->
                val input = connection.getInputStream()
                val buffer = ByteArray(8192)
                var lastProgress = 0L
                while (task.stopStatus == 0) {
                    val count = input.read(buffer)
                    if (count < 0) {
                        break
                    }
                    output.write(buffer, 0, count)
                    info.curBytes += count
                    val now = System.currentTimeMillis()
                    if (now - lastProgress >= task.minProgressTimeMsInterval) {
                        lastProgress = now
                        task.listener?.onProgress(info)
                    }
                }
            }
            return null
        } catch (e: IOException) {
            return BaseException(1004, "${e.message}: $url")
        } finally {
            task.connection = null
            connection.end()
        }
    }

    private fun md5Of(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        DigestInputStream(file.inputStream(), digest).use { it.copyTo(OutputStream.nullOutputStream()) }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private val DownloadInfo.file: File
        get() = File(savePath, name.orEmpty())
}

/**
 * The builder that Downloader.with() returns; it becomes the task's record once download() is
 * called.
 */
class DownloadTask internal constructor() {
    internal var url: String? = null
    internal var backUpUrls: List<String>? = null
    internal var name: String? = null
    internal var savePath: String? = null
    internal var md5: String? = null
    internal var minProgressTimeMsInterval = 0
    internal var retryCount = 0
    internal var listener: AbsDownloadListener? = null
    internal var expectFileLength = 0L
    @Volatile
    internal var throttleNetSpeed = 0L
    internal var settings: JSONObject? = null
    internal lateinit var info: DownloadInfo
    @Volatile
    internal var stopStatus = 0
    internal var deleteFile = false
    @Volatile
    internal var connection: IDownloadHttpConnection? = null

    fun url(url: String?) = apply { this.url = url }

    fun taskKey(taskKey: String?) = this

    fun backUpUrls(backUpUrls: List<String>?) = apply { this.backUpUrls = backUpUrls }

    fun name(name: String?) = apply { this.name = name }

    fun savePath(savePath: String?) = apply { this.savePath = savePath }

    fun md5(md5: String?) = apply { this.md5 = md5 }

    fun minProgressTimeMsInterval(interval: Int) = apply { minProgressTimeMsInterval = interval }

    fun retryCount(retryCount: Int) = apply { this.retryCount = retryCount }

    fun mainThreadListener(listener: AbsDownloadListener?) = apply { this.listener = listener }

    fun monitorScene(scene: String?) = this

    fun needSDKMonitor(needSDKMonitor: Boolean) = this

    fun expectFileLength(expectFileLength: Long) = apply { this.expectFileLength = expectFileLength }

    fun onlyWifi(onlyWifi: Boolean) = this

    fun throttleNetSpeed(throttleNetSpeed: Long) = apply { this.throttleNetSpeed = throttleNetSpeed }

    fun downloadSetting(settings: JSONObject?) = apply { this.settings = settings }

    /**
     * Creates the task's record, runs the transfer and returns the task's id.
     */
    fun download(): Int {
        return Downloader.download(this)
    }
}
