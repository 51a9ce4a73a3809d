package app.base

import java.net.URI
import java.net.URISyntaxException

object UrlChecker {

    /**
     * True for a null or empty URL, and for anything but an http or https URL with a host.
     */
    fun isInvalid(url: String?): Boolean {
        if (url.isNullOrEmpty()) {
            return true
        }
        val uri =
            try {
                URI(url)
            } catch (e: URISyntaxException) {
                // Malformed input counts as invalid instead of throwing.
                return true
            }
        // Case is folded so HTTPS passes; a relative URL has a null scheme and fails.
        val scheme = uri.scheme?.lowercase()
        return (scheme != "http" && scheme != "https") || uri.host.isNullOrEmpty()
    }
}
