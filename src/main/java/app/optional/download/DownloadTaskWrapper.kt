/*
 * Wraps one download, described by a DownloadConfig and keyed by the id given at construction,
 * around the socialbase Downloader. start either reuses the downloader's existing record for that
 * id or builds a new request whose main-thread listener is listenerImpl. A single
 * DownloadStatusInfo, statusInfo, is shared by every path: the callbacks, queryDownloadInfo and
 * reportNoFilePath overwrite its fields and hand that same object to the subscribed
 * IDownloadListener. Most methods first ask PatchProxy whether patchRedirect supplies a
 * replacement, and return at once when it does.
 */
package app.optional.download

import android.net.Uri
import android.text.TextUtils

import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadTask
import com.meituan.robust.ChangeQuickRedirect
import com.meituan.robust.PatchProxy
import com.ss.android.socialbase.downloader.depend.AbsDownloadListener
import com.ss.android.socialbase.downloader.downloader.Downloader
import com.ss.android.socialbase.downloader.exception.BaseException
import com.ss.android.socialbase.downloader.model.DownloadInfo
import com.ss.android.socialbase.downloader.setting.DownloadSetting

import org.json.JSONObject

import timber.log.Timber

class DownloadTaskWrapper(config: DownloadConfig, id: Int) : IDownloadTask {

    /**
     * Key for every Downloader lookup, pause, cancel, throttle change and listener swap this
     * wrapper makes.
     */
    private val taskId = id
    /**
     * Set by subscribe and cleared by unSubscribe; callbacks reach it through ?., so events that
     * arrive while it is null only update statusInfo.
     */
    private var listener: IDownloadListener? = null
    /**
     * Reused for every report rather than rebuilt, so fields a given path does not write keep
     * their previous values.
     */
    private val statusInfo = DownloadStatusInfo()
    /**
     * start and the other methods read config on each call, so a new value affects only later
     * calls, not a request already built.
     */
    var config = config
        set(value) {
            if (PatchProxy.proxy(arrayOf<Any?>(value), this, patchRedirect, false, "a0d2ddaa39c4daaba3b10b105a64cc0b").isSupported) {
                return
            }
            field = value
        }

    override fun getId(): Int {
        return taskId
    }

    override fun start() {
        if (PatchProxy.proxy(arrayOf<Any?>(), this, patchRedirect, false, "b7ce384910cb6b812d52893c3123dfa3").isSupported) {
            return
        }

        // The configured path wins; when it is null or empty the helper's default is tried, and if
        // that is empty too the task fails through reportNoFilePath without the downloader being
        // called.
        var savePath = config.filePath
        if (TextUtils.isEmpty(savePath)) {
            savePath = DownloadHelper.getDefaultSavePath(config.context)
        }
        if (TextUtils.isEmpty(savePath)) {
            reportNoFilePath(config, listener)
            return
        }

        // A record is reused unless the downloader reports it finished with its file gone. A
        // running record makes start do nothing; if it can resume, status -4 or -1 is restarted,
        // -2 is resumed and any other status returns with no action. A record that cannot resume
        // falls through to a new request.
        val downloadInfo = Downloader.getInstance(config.context).getDownloadInfo(taskId)
        if (downloadInfo != null && !Downloader.getInstance(config.context).isDownloadSuccessAndFileNotExist(downloadInfo)) {
            if (downloadInfo.isDownloadingStatus) {
                return
            }
            if (Downloader.getInstance(config.context).canResume(downloadInfo.id)) {
                when (downloadInfo.status) {
                    -4, -1 -> Downloader.getInstance(config.context).restart(downloadInfo.id)
                    -2 -> Downloader.getInstance(config.context).resume(downloadInfo.id)
                }
                return
            }
        }

        val downloadTask = Downloader.with(config.context)
        downloadTask.url(config.url)
        downloadTask.taskKey(config.taskKey)
        // An empty backup list is never passed on.
        if (!config.urlList.isNullOrEmpty()) {
            downloadTask.backUpUrls(config.urlList)
        }
        if (!config.fileName.isNullOrEmpty()) {
            downloadTask.name(config.fileName)
        } else {
            // Without a configured name the last URL path segment is used; a parse failure is only
            // logged and the request goes ahead without a name.
            try {
                downloadTask.name(Uri.parse(config.url).lastPathSegment)
            } catch (e: Throwable) {
                Timber.e("DownloadHelper: start failed, errorMsg is ${e.message}")
            }
        }
        downloadTask.savePath(savePath)

        if (!config.md5Value.isNullOrEmpty()) {
            downloadTask.md5(config.md5Value)
        }

        // Progress arrives at most every 1000 ms, with three retries, and listenerImpl receives
        // every event so each state change lands in statusInfo.
        downloadTask.minProgressTimeMsInterval(1000)
        downloadTask.retryCount(3)
        downloadTask.mainThreadListener(listenerImpl)
        downloadTask.monitorScene("GSDK")
        downloadTask.needSDKMonitor(true)
        downloadTask.expectFileLength(config.expectFileLength)
        downloadTask.onlyWifi(config.onlyWifi)
        downloadTask.throttleNetSpeed(config.throttleNetSpeed)

        val extraSettings = buildExtraSettings(config)
        DownloadSetting.addTaskDownloadSetting(taskId, extraSettings)
        downloadTask.downloadSetting(extraSettings)

        // download() returns the id the downloader assigned, and that id is the one passed to
        // forceDownloadIngoreRecommendSize.
        val downloadId = downloadTask.download()
        Downloader.getInstance(config.context).forceDownloadIngoreRecommendSize(downloadId)
    }

    override fun pause() {
        if (PatchProxy.proxy(arrayOf<Any?>(), this, patchRedirect, false, "606c2d344ccb5e9ac744e4693bc9fdd8").isSupported) {
            return
        }
        Downloader.getInstance(config.context).pause(taskId)
    }

    override fun delete(deleteFile: Boolean) {
        if (PatchProxy.proxy(arrayOf<Any?>((if (deleteFile) 1 else 0).toByte()), this, patchRedirect, false, "953464a78add653726025fdd1fa26ba5").isSupported) {
            return
        }
        Downloader.getInstance(config.context).cancel(taskId, deleteFile)
    }

    /**
     * Returns null when the downloader has no record for taskId. A converted status of 3, the code
     * onFailed stores, with an exception present fills the error fields from parseError plus the
     * raw code and message; any other status resets them to 0 and empty.
     */
    override fun queryDownloadInfo(): DownloadStatusInfo? {
        val patchProxyResult = PatchProxy.proxy(arrayOf<Any?>(), this, patchRedirect, false, "30cd865fbad57b6dae114712fcd845a8")
        if (patchProxyResult.isSupported) {
            return patchProxyResult.result as DownloadStatusInfo?
        }

        val downloadInfo = Downloader.getInstance(config.context).getDownloadInfo(taskId)
        downloadInfo?.let {
            val statusValue = DownloadHelper.convertStatus(it.status)
            val failedException = it.failedException
            if (statusValue == 3 && failedException != null) {
                DownloadHelper.parseError(failedException).let { errorInfo ->
                    updateStatusDetailed(statusValue, it, errorInfo.code, errorInfo.message, failedException.errorCode, failedException.errorMessage)
                }
            } else {
                updateStatus(statusValue, it)
            }
            return statusInfo
        }

        return null
    }

    override fun setThrottleNetSpeed(netSpeed: Long) {
        if (PatchProxy.proxy(arrayOf<Any?>(netSpeed), this, patchRedirect, false, "cf1deda72141d04a394592984c9a6554").isSupported) {
            return
        }
        Downloader.getInstance(config.context).setThrottleNetSpeed(taskId, netSpeed)
    }

    /**
     * Only when a record exists is the old main-thread listener removed and listenerImpl attached,
     * and not if the record is finished with its file gone; otherwise the subscriber is just
     * stored until start attaches listenerImpl.
     */
    override fun subscribe(listenerRef: IDownloadListener) {
        if (PatchProxy.proxy(arrayOf<Any?>(listenerRef), this, patchRedirect, false, "a4be0d4ab2675bb63c07dd59c487a233").isSupported) {
            return
        }
        val downloadInfo = Downloader.getInstance(config.context).getDownloadInfo(taskId)
        downloadInfo?.let {
            Downloader.getInstance(config.context).removeTaskMainListener(taskId)
            if (!Downloader.getInstance(config.context).isDownloadSuccessAndFileNotExist(it)) {
                Downloader.getInstance(config.context).setMainThreadListener(taskId, listenerImpl)
            }
        }
        listener = listenerRef
    }

    override fun unSubscribe() {
        if (PatchProxy.proxy(arrayOf<Any?>(), this, patchRedirect, false, "7bc8b6b4380e53c123c9b0235d163914").isSupported) {
            return
        }
        Downloader.getInstance(config.context).removeTaskMainListener(taskId)
        listener = null
    }

    /**
     * Each callback writes statusInfo and passes that same object on: 1 on start and progress, 4
     * on pause, 5 on cancel (reported as onDelete), 2 on success, 3 on failure.
     */
    private val listenerImpl = object : AbsDownloadListener() {
        override fun onStart(downloadInfo: DownloadInfo) {
            if (PatchProxy.proxy(arrayOf<Any?>(downloadInfo), this, patchRedirect, false, "6269fb7650eeb98f50be990621ecf640").isSupported) {
                return
            }
            super.onStart(downloadInfo)
            updateStatus(1, downloadInfo)
            listener?.onStart(statusInfo)
        }

        // Writes sizes, URL and progress directly instead of calling updateStatus, so error fields
        // stay as they were. Example: 250 of 1000 bytes gives 0.25; a total of 0 leaves the last
        // progress.
        override fun onProgress(downloadInfo: DownloadInfo) {
            if (PatchProxy.proxy(arrayOf<Any?>(downloadInfo), this, patchRedirect, false, "dc38dba6f8d202149ed083100d43b8ec").isSupported) {
                return
            }
            super.onProgress(downloadInfo)
            downloadInfo.let {
                statusInfo.status = 1
                statusInfo.currentUrl = it.connectionUrl
                statusInfo.downloadedSize = it.curBytes
                statusInfo.totalSize = it.totalBytes
                if (it.totalBytes != 0L) {
                    statusInfo.progress = (it.curBytes * 1.0 / it.totalBytes * 1.0).toFloat()
                }
            }
            listener?.onProgress(statusInfo)
        }

        override fun onPause(downloadInfo: DownloadInfo?) {
            if (PatchProxy.proxy(arrayOf<Any?>(downloadInfo), this, patchRedirect, false, "8f1dd3972eaaa9e0d1960ce500b24cc4").isSupported) {
                return
            }
            super.onPause(downloadInfo)
            updateStatus(4, downloadInfo)
            listener?.onPause(statusInfo)
        }

        override fun onCanceled(downloadInfo: DownloadInfo?) {
            if (PatchProxy.proxy(arrayOf<Any?>(downloadInfo), this, patchRedirect, false, "8f71dbd19a2b0d33dc7dfde9e584220b").isSupported) {
                return
            }
            super.onCanceled(downloadInfo)
            updateStatus(5, downloadInfo)
            listener?.onDelete(statusInfo)
        }

        override fun onSuccessed(downloadInfo: DownloadInfo) {
            if (PatchProxy.proxy(arrayOf<Any?>(downloadInfo), this, patchRedirect, false, "cbece8e9c7e33b13b5d2aefb7fe96b03").isSupported) {
                return
            }
            super.onSuccessed(downloadInfo)
            Timber.tag("DownloadHelper").i("DownloadListenerImpl onSucceed, url = ${downloadInfo.url}, curBytes = ${downloadInfo.curBytes}, totalBytes = ${downloadInfo.totalBytes}")
            updateStatus(2, downloadInfo)
            // Forced to 1 after updateStatus, so success reads as complete even when totalBytes is
            // 0.
            statusInfo.progress = 1f
            listener?.onSuccess(statusInfo)
            DownloadHelper.reportResult(0, downloadInfo.connectionUrl)
        }

        override fun onFailed(downloadInfo: DownloadInfo, baseException: BaseException) {
            if (PatchProxy.proxy(arrayOf<Any?>(downloadInfo, baseException), this, patchRedirect, false, "631d456a8b48a6487a5bdd1a10cbbd30").isSupported) {
                return
            }
            Timber.tag("DownloadHelper").e("DownloadListenerImpl onFailed, url = ${downloadInfo.url}, errorCode = ${baseException.errorCode}, errorMsg = ${baseException.errorMessage}, curBytes = ${downloadInfo.curBytes}, totalBytes = ${downloadInfo.totalBytes}")
            super.onFailed(downloadInfo, baseException)
            // The raw error goes to reportResult, while statusInfo gets parseError's code and
            // message, keeping the raw ones in the extra fields.
            DownloadHelper.reportResult(1, downloadInfo.connectionUrl, baseException.errorCode, baseException.errorMessage)
            DownloadHelper.parseError(baseException).let {
                updateStatusDetailed(3, downloadInfo, it.code, it.message, baseException.errorCode, baseException.errorMessage)
            }
            listener?.onFailed(statusInfo)
        }
    }

    private fun buildExtraSettings(config: DownloadConfig): JSONObject {
        val patchProxyResult = PatchProxy.proxy(arrayOf<Any?>(config), this, patchRedirect, false, "34df24d1d63aa21f264aea66644d7f86")
        if (patchProxyResult.isSupported) {
            return patchProxyResult.result as JSONObject
        }

        val settings = JSONObject()
        settings.put("force_check_file_length", if (config.preCheckFileLength) 1 else 0)
        return settings
    }

    private fun updateStatus(statusCode: Int, downloadInfo: DownloadInfo?) {
        if (PatchProxy.proxy(arrayOf<Any?>(statusCode, downloadInfo), this, patchRedirect, false, "8accedb527983f72a2775b8f753a1e93").isSupported) {
            return
        }
        updateStatusDetailed(statusCode, downloadInfo, 0, "", 0, "")
    }

    /**
     * Status and the four error fields are always written; file details and sizes are copied only
     * for a non-null downloadInfo, which onPause and onCanceled may lack. A zero total skips
     * progress, so it never becomes NaN or infinity.
     */
    private fun updateStatusDetailed(statusCode: Int, downloadInfo: DownloadInfo?, errorCode: Int, errorMsg: String?, extraErrorCode: Int, extraErrorMsg: String?) {
        if (PatchProxy.proxy(arrayOf<Any?>(statusCode, downloadInfo, errorCode, errorMsg, extraErrorCode, extraErrorMsg), this, patchRedirect, false, "f314b7eb02663f4fb1d639b19b8f5cc5").isSupported) {
            return
        }

        statusInfo.status = statusCode
        downloadInfo?.let {
            statusInfo.url = it.url
            statusInfo.currentUrl = it.connectionUrl
            statusInfo.filePath = it.savePath
            statusInfo.fileName = it.name
            statusInfo.downloadedSize = it.curBytes
            statusInfo.totalSize = it.totalBytes
            if (it.totalBytes != 0L) {
                statusInfo.progress = (it.curBytes * 1.0 / it.totalBytes * 1.0).toFloat()
            }
        }
        statusInfo.errorCode = errorCode
        statusInfo.errorMsg = errorMsg
        statusInfo.extraErrorCode = extraErrorCode
        statusInfo.extraErrorMsg = extraErrorMsg
    }

    /**
     * Resets every field to a failure with status 3, code 1100 and a fixed message, then copies
     * url, fileName and filePath back from config, with url also filling currentUrl, before
     * notifying the given listener.
     */
    private fun reportNoFilePath(config: DownloadConfig?, listener: IDownloadListener?) {
        if (PatchProxy.proxy(arrayOf<Any?>(config, listener), this, patchRedirect, false, "a9127ec89fe4fd12413d584fb9a1f1ec").isSupported) {
            return
        }
        statusInfo.url = ""
        statusInfo.status = 3
        statusInfo.progress = 0f
        statusInfo.currentUrl = ""
        statusInfo.filePath = ""
        statusInfo.fileName = ""
        statusInfo.errorCode = 1100
        statusInfo.errorMsg = "error_no_file_path"
        statusInfo.downloadedSize = 0
        statusInfo.totalSize = 0
        statusInfo.extraErrorCode = 0
        statusInfo.extraErrorMsg = ""

        config?.let {
            statusInfo.url = it.url
            statusInfo.fileName = it.fileName
            statusInfo.filePath = it.filePath
            statusInfo.currentUrl = it.url
        }

        listener?.onFailed(statusInfo)
    }

    companion object {
        // Robust hot-patch hook
        @JvmField
        var patchRedirect: ChangeQuickRedirect? = null
    }

}
