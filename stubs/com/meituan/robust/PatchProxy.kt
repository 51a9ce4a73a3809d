// Stand-in for the hot-patch runtime. No patch is ever loaded here, so every patched body runs.
package com.meituan.robust

/**
 * A loaded patch: it says which methods it handles and answers for them.
 */
interface ChangeQuickRedirect {

    fun isSupport(methodId: String, params: Array<Any?>): Boolean

    fun accessDispatch(methodId: String, params: Array<Any?>): Any?
}

class PatchProxyResult(val isSupported: Boolean, val result: Any?)

object PatchProxy {

    /**
     * Supported only when a redirect is set and handles methodId; its answer is then the result.
     */
    fun proxy(params: Array<Any?>, current: Any?, redirect: ChangeQuickRedirect?, isStatic: Boolean, methodId: String): PatchProxyResult {
        if (redirect != null && redirect.isSupport(methodId, params)) {
            return PatchProxyResult(true, redirect.accessDispatch(methodId, params))
        }
        return PatchProxyResult(false, null)
    }
}
