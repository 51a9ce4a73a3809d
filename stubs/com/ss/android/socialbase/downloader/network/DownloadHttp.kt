// Stand-in for the downloader's HTTP layer: what it asks of the service that fetches for it.
package com.ss.android.socialbase.downloader.network

import com.ss.android.socialbase.downloader.model.HttpHeader
import java.io.InputStream

interface IDownloadHttpService {

    fun downloadWithConnection(maxBytes: Int, url: String?, extra_headers: MutableList<HttpHeader>?): IDownloadHttpConnection?
}

interface IDownloadHttpConnection {

    fun getInputStream(): InputStream

    fun getResponseCode(): Int

    fun getResponseHeaderField(name: String): String?

    fun setThrottleNetSpeedWhenRunning(limitSpeed: Long)

    fun cancel()

    fun end()
}

abstract class AbsDownloadHttpConnection : IDownloadHttpConnection
