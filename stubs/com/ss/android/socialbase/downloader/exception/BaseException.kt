// Stand-in for the downloader's error. Codes here: 1001 no connection or no URL, 1002 HTTP status
// outside 2xx, 1003 md5 mismatch, 1004 I/O error, 1005 length check failed, 1006 no file name.
package com.ss.android.socialbase.downloader.exception

class BaseException(val errorCode: Int, val errorMessage: String?) : Exception(errorMessage)
