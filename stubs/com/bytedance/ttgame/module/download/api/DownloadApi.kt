// Stand-in for the caller-facing download API: what a caller fills in, gets back and implements.
package com.bytedance.ttgame.module.download.api

import android.content.Context

class DownloadConfig {
    var context: Context? = null
    var url: String? = null
    var taskKey: String? = null
    var urlList: List<String>? = null
    var fileName: String? = null
    var filePath: String? = null
    var md5Value: String? = null
    var expectFileLength: Long = 0
    var onlyWifi: Boolean = false
    var throttleNetSpeed: Long = 0
    var preCheckFileLength: Boolean = false
}

/**
 * A task's state: status 0 none, 1 downloading, 2 succeeded, 3 failed, 4 paused, 5 deleted.
 */
data class DownloadStatusInfo(
    var url: String? = null,
    var status: Int = 0,
    var progress: Float = 0f,
    var currentUrl: String? = null,
    var filePath: String? = null,
    var fileName: String? = null,
    var errorCode: Int = 0,
    var errorMsg: String? = null,
    var downloadedSize: Long = 0,
    var totalSize: Long = 0,
    var extraErrorCode: Int = 0,
    var extraErrorMsg: String? = null
)

interface IDownloadListener {

    fun onStart(info: DownloadStatusInfo)

    fun onProgress(info: DownloadStatusInfo)

    fun onPause(info: DownloadStatusInfo)

    fun onDelete(info: DownloadStatusInfo)

    fun onSuccess(info: DownloadStatusInfo)

    fun onFailed(info: DownloadStatusInfo)
}

interface IDownloadTask {

    fun getId(): Int

    fun start()

    fun pause()

    fun delete(deleteFile: Boolean)

    fun queryDownloadInfo(): DownloadStatusInfo?

    fun setThrottleNetSpeed(netSpeed: Long)

    fun subscribe(listenerRef: IDownloadListener)

    fun unSubscribe()
}
