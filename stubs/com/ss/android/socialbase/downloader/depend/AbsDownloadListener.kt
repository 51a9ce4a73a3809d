// Stand-in for the downloader's listener: every event does nothing unless overridden.
package com.ss.android.socialbase.downloader.depend

import com.ss.android.socialbase.downloader.exception.BaseException
import com.ss.android.socialbase.downloader.model.DownloadInfo

abstract class AbsDownloadListener {

    open fun onStart(downloadInfo: DownloadInfo) {}

    open fun onProgress(downloadInfo: DownloadInfo) {}

    open fun onPause(downloadInfo: DownloadInfo?) {}

    open fun onCanceled(downloadInfo: DownloadInfo?) {}

    open fun onSuccessed(downloadInfo: DownloadInfo) {}

    open fun onFailed(downloadInfo: DownloadInfo, baseException: BaseException) {}
}
