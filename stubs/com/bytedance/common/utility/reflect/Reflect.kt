// Stand-in for the reflection helper of the maker's utility library.
package com.bytedance.common.utility.reflect

class Reflect private constructor(private val target: Any) {

    /**
     * Invokes the target's public method of that name and parameter types.
     */
    fun call(name: String, types: Array<Class<*>>, args: Array<Any>): Any? {
        return target.javaClass.getMethod(name, *types).invoke(target, *args)
    }

    companion object {
        fun on(target: Any): Reflect {
            return Reflect(target)
        }
    }
}
