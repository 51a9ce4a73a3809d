/*
 * Supplies the downloader with HTTP connections made through an INetworkApi service.
 * downloadWithConnection checks the URL, builds the headers, splits the URL into base, path and
 * query map, runs the call synchronously and wraps the response in an AbsDownloadHttpConnection.
 * That wrapper keeps the call, response and body stream, so throttling, cancel and end all act on
 * the same live request and the stream it feeds.
 */
package app.optional.download

import android.text.TextUtils

import com.bytedance.common.utility.reflect.Reflect
import com.bytedance.ttnet.INetworkApi
import com.bytedance.ttnet.http.RequestContext
import com.meituan.robust.ChangeQuickRedirect
import com.meituan.robust.PatchProxy
import com.ss.android.socialbase.downloader.model.HttpHeader
import com.ss.android.socialbase.downloader.network.AbsDownloadHttpConnection
import com.ss.android.socialbase.downloader.network.IDownloadHttpConnection
import com.ss.android.socialbase.downloader.network.IDownloadHttpService

import app.base.AppInfo
import app.base.NetworkHeader
import app.base.RetrofitFactory
import app.base.TypedBody
import app.base.UrlChecker
import app.base.UrlParser

import java.io.InputStream

class NetworkDownloadHttpService : IDownloadHttpService {

    /**
     * Returns null for an invalid URL or when RetrofitFactory yields no service for the base URL.
     */
    override fun downloadWithConnection(maxBytes: Int, url: String?, extra_headers: MutableList<HttpHeader>?): IDownloadHttpConnection? {
        val patchProxyResult = PatchProxy.proxy(arrayOf<Any?>(maxBytes, url, extra_headers), this, patchRedirect, false, "8b08a422853ae9baea2bf5f3a967de3f")
        if (patchProxyResult.isSupported) {
            return patchProxyResult.result as IDownloadHttpConnection?
        }

        if (UrlChecker.isInvalid(url)) {
            return null
        }

        // Taken from the extra_throttle_net_speed header and set on RequestContext before the call
        // runs; a non-numeric value makes toLong throw out of this method.
        var throttleNetSpeed: Long = 0
        val headers =
            mutableListOf<NetworkHeader>().apply {
                val userAgent = AppInfo.getUserAgent()
                add(
                    NetworkHeader(
                        "User-Agent",
                        if (TextUtils.isEmpty(userAgent))
                            userAgent + "User-Agent"
                        else
                            userAgent
                    )
                )
                extra_headers?.forEach {
                    // The speed limit travels as a pseudo header and is also forwarded
                    if ("extra_throttle_net_speed" == it.name && it.value != null) {
                        throttleNetSpeed = it.value.toLong()
                    }
                    add(NetworkHeader(it.name, it.value))
                }
                // identity asks the server not to compress the body, so its bytes are the file's
                // bytes and Content-Length counts them.
                add(NetworkHeader("Accept-Encoding", "identity"))
            }

        val queryPairs = mutableMapOf<String, String>()
        // Fills queryPairs in place and returns the base URL and the path.
        val (baseUrl, path) = UrlParser.parseUrl(url, queryPairs)

        // A service is made per request for the parsed base URL; a null one skips to the final
        // return null.
        val downloadService = RetrofitFactory.createService(baseUrl, INetworkApi::class.java) as INetworkApi?
        downloadService?.apply {
            val requestContext =
                RequestContext().apply {
                    this.throttle_net_speed = throttleNetSpeed
                }

            // A null call or a missing body ends in a null connection; a failed execute throws its
            // cause on to the downloader.
            val call = downloadFile(false, maxBytes, path, queryPairs, headers, requestContext) ?: return null
            val response =
                try {
                    call.execute()
                } catch (e: Exception) {
                    e.printStackTrace()
                    throw e
                }

            val body = response.body() as TypedBody?
            if (body != null) {
                // The stream is taken once; getInputStream returns it unchanged on every call and
                // end closes it.
                val stream = body.`in`()
                return object : AbsDownloadHttpConnection() {
                    // Changes the limit on the live call by invoking its setThrottleNetSpeed
                    // through Reflect, naming the primitive long type so the lookup matches that
                    // signature.
                    override fun setThrottleNetSpeedWhenRunning(limitSpeed: Long) {
                        if (PatchProxy.proxy(arrayOf<Any?>(limitSpeed), this, patchRedirect, false, "9430ca2a309aebe73474296392d60dee").isSupported) {
                            return
                        }
                        Reflect.on(call)
                            .call(
                                "setThrottleNetSpeed",
                                arrayOf<Class<*>>(java.lang.Long.TYPE),
                                arrayOf<Any>(limitSpeed)
                            )
                    }

                    override fun getInputStream(): InputStream {
                        val patchProxyResult = PatchProxy.proxy(arrayOf<Any?>(), this, patchRedirect, false, "64ce75b9b6ed6ba20f095fca1aff1684")
                        if (patchProxyResult.isSupported) {
                            return patchProxyResult.result as InputStream
                        }
                        return stream
                    }

                    // Looks the name up case-insensitively among the response headers through
                    // findHeaderValue.
                    override fun getResponseHeaderField(name: String): String? {
                        val patchProxyResult = PatchProxy.proxy(arrayOf<Any?>(name), this, patchRedirect, false, "ae3efda5a48c49b322f845d81fb55827")
                        if (patchProxyResult.isSupported) {
                            return patchProxyResult.result as String?
                        }
                        return findHeaderValue(response.headers(), name)
                    }

                    override fun getResponseCode(): Int {
                        val patchProxyResult = PatchProxy.proxy(arrayOf<Any?>(), this, patchRedirect, false, "d20e9917b6b02fd7a6b914aea0248478")
                        if (patchProxyResult.isSupported) {
                            return patchProxyResult.result as Int
                        }
                        return response.code()
                    }

                    // Any error from cancelling is printed and swallowed, so cancel never throws
                    // to the downloader.
                    override fun cancel() {
                        if (PatchProxy.proxy(arrayOf<Any?>(), this, patchRedirect, false, "65290b8e6689825468be16e582094e6b").isSupported) {
                            return
                        }
                        try {
                            call.cancel()
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }

                    // Cancels the call unless already cancelled, then closes the stream; each step
                    // has its own try, so a failure in the first still lets the stream close.
                    override fun end() {
                        if (PatchProxy.proxy(arrayOf<Any?>(), this, patchRedirect, false, "36f57cb628de9c33ec64c9123b200c92").isSupported) {
                            return
                        }
                        try {
                            if (!call.isCanceled) {
                                call.cancel()
                            }
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                        try {
                            stream.close()
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Linear, case-insensitive scan that returns the first matching header's value, so a later
     * header with the same name is ignored; a null list or a null or empty key gives null.
     */
    private fun findHeaderValue(headers: List<NetworkHeader>?, key: String?): String? {
        val patchProxyResult = PatchProxy.proxy(arrayOf<Any?>(headers, key), this, patchRedirect, false, "23a0981013588042f5d8b7c1accb5f12")
        if (patchProxyResult.isSupported) {
            return patchProxyResult.result as String?
        }
        if (headers == null || key.isNullOrEmpty()) {
            return null
        }
        headers.forEach {
            if (key.equals(it.getName(), true)) {
                return it.getValue()
            }
        }
        return null
    }

    companion object {
        // Robust hot-patch hook
        @JvmField
        var patchRedirect: ChangeQuickRedirect? = null
    }
}
