package app.base

/**
 * One header of a request or a response; a name may repeat.
 */
class NetworkHeader(private val name: String?, private val value: String?) {

    /**
     * Name and value may both be null; callers must handle either.
     */
    fun getName(): String? {
        return name
    }

    fun getValue(): String? {
        return value
    }
}
