package app.optional.download

import android.content.Context
import android.os.Environment

import com.ss.android.socialbase.downloader.exception.BaseException

import timber.log.Timber

/**
 * The task's side of the downloader: where files go, what the downloader's statuses and errors mean
 * to a caller, and how a finished download is reported.
 */
object DownloadHelper {

    class ErrorInfo(val code: Int, val message: String)

    /**
     * The app's external files folder for downloads, or "" where the context or the folder is
     * missing.
     */
    fun getDefaultSavePath(context: Context?): String {
        /**
         * A null context or unavailable external storage gives "" instead of a path.
         */
        return context?.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath ?: ""
    }

    /**
     * Downloader status to task status: 1 downloading, 2 succeeded, 3 failed, 4 paused, 5 deleted,
     * 0 for anything else.
     */
    fun convertStatus(status: Int): Int {
        // Any positive downloader status counts as downloading; 0 and unlisted negatives such as
        // -5 give 0.
        return when {
            status == -3 -> 2
            status == -1 -> 3
            status == -2 -> 4
            status == -4 -> 5
            status > 0 -> 1
            else -> 0
        }
    }

    /**
     * The task's own error for a downloader error.
     */
    fun parseError(e: BaseException): ErrorInfo {
        // Three downloader codes collapse into 1101; any code not listed becomes 1199.
        return when (e.errorCode) {
            1001, 1002, 1004 -> ErrorInfo(1101, "error_network")
            1003 -> ErrorInfo(1102, "error_md5")
            1005 -> ErrorInfo(1103, "error_file_length")
            else -> ErrorInfo(1199, "error_unknown")
        }
    }

    /**
     * Reports how a download ended: result 0 for success, 1 for failure.
     */
    fun reportResult(result: Int, url: String?, errorCode: Int = 0, errorMsg: String? = "") {
        // This only logs; errorCode and errorMsg default to 0 and "" for a success.
        Timber.tag("DownloadHelper").i("reportResult result = $result, url = $url, errorCode = $errorCode, errorMsg = $errorMsg")
    }
}
