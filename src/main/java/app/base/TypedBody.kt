package app.base

import java.io.InputStream

/**
 * A response body, read as a stream.
 */
fun interface TypedBody {

    /**
     * Backticks because in is a Kotlin keyword; Java callers see in().
     */
    fun `in`(): InputStream
}
