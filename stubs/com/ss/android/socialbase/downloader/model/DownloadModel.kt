// Stand-in for the downloader's records.
package com.ss.android.socialbase.downloader.model

import com.ss.android.socialbase.downloader.exception.BaseException

class HttpHeader(val name: String?, val value: String?)

/**
 * One task's record. Status above 0 running; -1 failed, -2 paused, -3 succeeded, -4 canceled.
 */
class DownloadInfo(val id: Int, val url: String?, val name: String?, val savePath: String?) {
    var connectionUrl: String? = null
    @Volatile
    var status = 0
    var curBytes = 0L
    var totalBytes = 0L
    var failedException: BaseException? = null

    val isDownloadingStatus: Boolean
        get() = status > 0
}
