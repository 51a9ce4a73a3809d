// Stand-in for the app's network library: a plain GET over the JDK's HttpURLConnection, with a
// speed limit on the response body.
package com.bytedance.ttnet

import app.base.NetworkHeader
import app.base.TypedBody
import com.bytedance.ttnet.http.RequestContext
import java.io.ByteArrayInputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

interface INetworkApi {

    fun downloadFile(addCommonParams: Boolean, maxLength: Int, url: String?, queryMap: Map<String, String>?, headers: List<NetworkHeader>?, extraInfo: Any?): NetworkCall?
}

/**
 * The client for one base URL: url is a path resolved against it, extraInfo a RequestContext.
 */
class NetworkApi(private val baseUrl: String?) : INetworkApi {

    override fun downloadFile(addCommonParams: Boolean, maxLength: Int, url: String?, queryMap: Map<String, String>?, headers: List<NetworkHeader>?, extraInfo: Any?): NetworkCall? {
        var target = URL(URL(baseUrl), url ?: "").toString()
        if (!queryMap.isNullOrEmpty()) {
            target += "?" + queryMap.entries.joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8") }
        }
        return NetworkCall(target, headers, (extraInfo as? RequestContext)?.throttle_net_speed ?: 0)
    }
}

class NetworkResponse(private val code: Int, private val headers: List<NetworkHeader>, private val body: TypedBody) {

    fun code(): Int {
        return code
    }

    fun headers(): List<NetworkHeader> {
        return headers
    }

    fun body(): TypedBody {
        return body
    }
}

/**
 * One GET request. Its body holds reads to at most speedLimit bytes a second while the limit is
 * above 0; setThrottleNetSpeed changes the limit during the transfer.
 */
class NetworkCall(private val url: String, private val headers: List<NetworkHeader>?, @Volatile private var speedLimit: Long) {

    @Volatile
    var isCanceled = false
        private set

    @Volatile
    private var connection: HttpURLConnection? = null

    fun setThrottleNetSpeed(speed: Long) {
        speedLimit = speed
    }

    /**
     * Sends the request with every header, repeated names kept. The body is the error stream for
     * 4xx and 5xx.
     */
    fun execute(): NetworkResponse {
        val conn = URL(url).openConnection() as HttpURLConnection
        connection = conn
        headers?.forEach { conn.addRequestProperty(it.getName(), it.getValue()) }
        val code = conn.responseCode
        val stream = (if (code >= 400) conn.errorStream else conn.inputStream) ?: ByteArrayInputStream(ByteArray(0))
        val responseHeaders = conn.headerFields.filterKeys { it != null }.flatMap { (name, values) -> values.map { NetworkHeader(name, it) } }
        val body = ThrottledStream(stream)
        return NetworkResponse(code, responseHeaders, TypedBody { body })
    }

    fun cancel() {
        isCanceled = true
        connection?.disconnect()
    }

    private inner class ThrottledStream(input: InputStream) : FilterInputStream(input) {
        private var windowLimit = 0L
        private var windowStart = 0L
        private var windowBytes = 0L

        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) > 0) one[0].toInt() and 0xff else -1
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val limit = speedLimit
            if (limit != windowLimit) {
                windowLimit = limit
                windowStart = System.nanoTime()
                windowBytes = 0
            }
            val count = super.read(b, off, if (limit > 0) minOf(len.toLong(), limit).toInt() else len)
            if (count > 0 && limit > 0) {
                windowBytes += count
                val waitNanos = windowBytes * 1_000_000_000 / limit - (System.nanoTime() - windowStart)
                if (waitNanos > 0) {
                    Thread.sleep(waitNanos / 1_000_000)
                }
            }
            return count
        }
    }
}
