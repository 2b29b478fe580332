/*
 * Holds one shared key-to-value map, created on the first read of instance, so one screen can put
 * values that another later reads out.
 */
package com.evrarel.appcontext

/**
 * 参数存储，用来跨 Activity 传递参数
 */
open class ParamStore {
    val params = HashMap<String, Any?>()

    /**
     * Returns this so several put calls can be chained.
     */
    fun put(key: String, value: Any): ParamStore {
        params[key] = value
        return this
    }

    companion object {
        private var current: ParamStore? = null

        val instance: ParamStore
            get() {
                if (current == null) {
                    current = ParamStore()
                }
                return current!!
            }
    }
}
