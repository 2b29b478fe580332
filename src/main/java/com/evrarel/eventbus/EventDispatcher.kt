/*
 * Wraps an RxBus Bus behind register, post and unregister, and hands out one dispatcher that is
 * created on the first getDispatcher call using RxBus.get().
 */
package com.evrarel.eventbus

import com.evrarel.event.BaseAdHelper
import com.hwangjr.rxbus.Bus
import com.hwangjr.rxbus.RxBus

/**
 * 事件派分，把 com.hwangjr.rxbus.RxBus 封装一层
 */
class EventDispatcher private constructor(private val bus: Bus) {

    companion object {
        private var instance: EventDispatcher? = null

        fun getDispatcher() = obtainDispatcher(RxBus.get())

        /**
         * Once instance is set, later calls return it and ignore the bus argument.
         */
        private fun obtainDispatcher(bus: Bus) = instance ?: EventDispatcher(bus).apply {
            instance = this
        }
    }
    fun register(subscriber: Any) {
        bus.register(subscriber)
    }

    fun post(type: String, event: BaseAdHelper.FileEvent) {
        bus.post(type, event)
    }

    fun unregister(subscriber: Any) {
        bus.unregister(subscriber)
    }

}
