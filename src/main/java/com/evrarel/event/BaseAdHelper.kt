/*
 * Base type taking an EventDispatcher; FileEvent marks events the dispatcher can post.
 */
package com.evrarel.event

import com.evrarel.eventbus.EventDispatcher

abstract class BaseAdHelper protected constructor(private val dispatcher: EventDispatcher)  {

    interface FileEvent { }
}
