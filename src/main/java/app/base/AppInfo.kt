package app.base

/**
 * Facts about the running app that requests carry.
 */
object AppInfo {

    /**
     * The platform's HTTP agent, or "" where the platform names none.
     */
    fun getUserAgent(): String {
        // The property is unset on some platforms, so callers get "" rather than null.
        return System.getProperty("http.agent") ?: ""
    }
}
