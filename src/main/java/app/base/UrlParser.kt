package app.base

import java.net.URI
import java.net.URLDecoder

object UrlParser {

    /**
     * Puts the URL's query parameters, decoded, into queryPairs and returns the base
     * (scheme://authority) and the path.
     */
    fun parseUrl(url: String?, queryPairs: MutableMap<String, String>): Pair<String, String> {
        // A null or malformed URL throws here, and nothing in this method catches it.
        val uri = URI(url)
        uri.rawQuery?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            val name = it.substringBefore('=')
            // "a=&b" gives a to "" and b to ""; a repeated name keeps its last value.
            val value = if (it.contains('=')) it.substringAfter('=') else ""
            // URLDecoder also turns + into a space.
            queryPairs[URLDecoder.decode(name, "UTF-8")] = URLDecoder.decode(value, "UTF-8")
        }
        // Base and path stay raw, with percent-encoding kept.
        return Pair("${uri.scheme}://${uri.rawAuthority}", uri.rawPath ?: "")
    }
}
