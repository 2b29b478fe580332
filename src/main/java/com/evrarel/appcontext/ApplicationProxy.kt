package com.evrarel.appcontext

import android.app.Application
import android.content.Context
import android.graphics.Point
import android.view.WindowManager

/**
 * 应用程序代理
 */
class ApplicationProxy private constructor() {
    private var application: Application? = null
    /**
     * Created once and rethrown on every failure, so its stack trace points at construction, not
     * at the failing call.
     */
    private val initError = IllegalStateException("ApplicationProxy.init() must be called in Application.onCreate()")
    private val screenSize = Point()



    companion object {
        private val INSTANCE = ApplicationProxy()

        /**
         * Get top level application instance. It will throw an [IllegalStateException] if
         * ApplicationProxy.init() hasn't been called from [Application.onCreate].
         */
        @Throws(IllegalStateException::class)
        fun requireApplication(): Application {
            if (INSTANCE.application == null) {
                throw INSTANCE.initError
            }
            return INSTANCE.application!!
        }

        /**
         * This method must be called from [Application.onCreate].
         */
        fun init(app: Application) {
            INSTANCE.application = app
            val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // Screen size is captured once here and is never refreshed afterwards.
            wm.defaultDisplay.getSize(INSTANCE.screenSize)
        }
    }
}
