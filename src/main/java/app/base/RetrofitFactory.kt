package app.base

import com.bytedance.ttnet.INetworkApi
import com.bytedance.ttnet.NetworkApi

/**
 * Only INetworkApi is served; any other service type yields null, so callers must check.
 */
object RetrofitFactory {

    /**
     * The network client's implementation of the given service type for baseUrl; null for a type
     * the client does not serve.
     */
    fun createService(baseUrl: String?, service: Class<*>): Any? {
        if (service == INetworkApi::class.java) {
            return NetworkApi(baseUrl)
        }
        return null
    }
}
